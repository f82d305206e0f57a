/*
 * Wraps a KeyEvent as a playback event. The private constructor leaves createKeyEvent as the only
 * way to build one.
 */
package net.obretro.player.events;

import android.view.KeyEvent;

public class PlaybackStateEvent {
    
    public static PlaybackStateEvent createKeyEvent(KeyEvent keyEvent) {
        return new PlaybackStateEvent(keyEvent);
    }

    public final KeyEvent keyEvent;

    private PlaybackStateEvent(KeyEvent keyEvent) {
        this.keyEvent = keyEvent;
    }

    /**
     * False only when createKeyEvent was given null.
     */
    public boolean isKeyEvent() {
        return keyEvent != null;
    }
}
