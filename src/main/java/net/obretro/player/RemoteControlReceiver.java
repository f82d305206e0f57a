package net.obretro.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import de.greenrobot.event.EventBus;

import net.obretro.player.events.PlaybackStateEvent;

/**
 * Media button receiver registered by MediaFragment while it is resumed. It hands each key press
 * to the resumed fragment as a PlaybackStateEvent on the event bus.
 */
public class RemoteControlReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Other actions are ignored.
        if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
            // An intent without a key event is dropped.
            KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            // Every press arrives as a down and an up event; only the down is passed on, so one
            // press toggles playback once.
            if (event != null && event.getAction() == KeyEvent.ACTION_DOWN) {
                EventBus.getDefault().post(PlaybackStateEvent.createKeyEvent(event));
            }
        }
    }
}
