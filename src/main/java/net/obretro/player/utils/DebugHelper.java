/*
 * Drives an on-screen debug TextView that shows the player state and the time since playback
 * started. The factories return a real subclass when debugging is allowed, and otherwise a variant
 * whose public hooks do nothing. onPlaybackStarted records the start time and begins a one-second
 * tick on the Handler. Each tick refreshes the text and queues the next, until detach removes
 * every message and hides the view. The handler reaches the helper through a weak reference, so
 * queued ticks do not keep it alive.
 */
package net.obretro.player.utils;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.Formatter;
import java.util.Locale;

public class DebugHelper {

    private static final long UPDATE_INTERVAL = 1 * 1000;
    private static final int MESSAGE_TICK = 1;

    private final StringBuilder mBuilder = new StringBuilder();
    /**
     * The formatter writes into mBuilder, so stringForTime must clear mBuilder before each format
     * call.
     */
    private final Formatter mFormatter = new Formatter(mBuilder, Locale.getDefault());
    /**
     * Created with no Looper argument, so ticks run on the looper of the thread that built the
     * helper.
     */
    private Handler mHandler = new MessageHandler(this);

    private int mPlayerState;
    private long mStartTime;
    private TextView mText;

    public static DebugHelper newExoInstance(boolean canDebug) {
        return canDebug ? new ExoDebugHelper() : new DummyDebugHelper();
    }

    public static DebugHelper newCompatInstance(boolean canDebug) {
        return canDebug ? new CompatDebugHelper() : new DummyDebugHelper();
    }

    protected DebugHelper() {
    }

    public void attach(TextView textView) {
        mText = textView;
    }

    public void detach() {
        mHandler.removeCallbacksAndMessages(null);
        if (mText != null) {
            mText.setVisibility(View.GONE);
            mText = null;
        }
    }

    public void onPlaybackStateChanged(int playbackState) {
        mPlayerState = playbackState;
        updateText();
    }

    public void onPlaybackStarted() {
        mStartTime = System.currentTimeMillis();

        Message message = mHandler.obtainMessage(MESSAGE_TICK);
        // Drops any queued tick, so calling this again restarts the chain instead of doubling the
        // tick rate.
        mHandler.removeMessages(MESSAGE_TICK);
        mHandler.sendMessage(message);

        if (mText != null) {
            mText.setVisibility(View.VISIBLE);
        }
    }

    protected String formatPlayerState(int playbackState) {
        return "State = " + playbackState;
    }

    private void updateText() {
        if (mText != null) {
            String elapsed = formatPlayerState(mPlayerState);
            // mStartTime stays 0 until playback starts, so the elapsed-time line is left out until
            // then.
            if (mStartTime > 0) {
                elapsed += "\n" + stringForTime(System.currentTimeMillis() - mStartTime);
            }
            mText.setText(elapsed);
        }
    }

    private void update() {
        updateText();

        Message message = mHandler.obtainMessage(MESSAGE_TICK);
        mHandler.sendMessageDelayed(message, UPDATE_INTERVAL);
    }

    private String stringForTime(long millis) {
        // 3 725 000 ms is 3725 s, shown as "1:02:05"; 125 000 ms is shown as "02:05" because the
        // hours are 0.
        int totalSeconds = (int) (millis / 1000);
        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;

        mBuilder.setLength(0);
        return hours > 0 ? mFormatter.format("%d:%02d:%02d", hours, minutes, seconds).toString()
                : mFormatter.format("%02d:%02d", minutes, seconds).toString();
    }

    /**
     * Overrides every public hook, so no ticks are queued and the view is never touched.
     */
    private static class DummyDebugHelper extends DebugHelper {
        @Override
        public void attach(TextView view) {}
        @Override
        public void detach() {}
        @Override
        public void onPlaybackStateChanged(int playbackState) {}
        @Override
        public void onPlaybackStarted() {}
    }

    private static class MessageHandler extends Handler {
        private final WeakReference<DebugHelper> mHelper;

        private MessageHandler(DebugHelper helper) {
            mHelper = new WeakReference<>(helper);
        }

        @Override
        public void handleMessage(Message msg) {
            DebugHelper helper = mHelper.get();
            if (helper != null) {
                switch (msg.what) {
                    case MESSAGE_TICK:
                        helper.update();
                        break;
                }
            }
        }
    }
}
