/*
 * Shows a countdown in a TextView until a pending action's trigger time and refreshes it about
 * once per second through a self-rescheduling Handler message. create() returns a no-op subclass
 * for a null view, so callers never need a null check. setup() stores the action and posts the
 * first tick. Each tick calls setProgress(), which writes the remaining time (or "executing...")
 * and returns the milliseconds left. The handler posts another tick only while that value is above
 * zero. clean() hides the view and drops any queued ticks.
 */
package net.obretro.player.utils;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.Formatter;
import java.util.Locale;

import net.obretro.player.tv.PlayerPendingAction;

public class PendingTimerHelper {

    public static PendingTimerHelper create(TextView text) {
        if (text == null) {
            return new DummyPendingTimerHelper();
        }
        return new PendingTimerHelper(text);
    }

    /**
     * This is the only message code the handler acts on; any other code is ignored.
     */
    private static final int SHOW_PROGRESS = 2;

    private final TextView mText;
    /**
     * mFormatter writes into this builder, so stringForTime must reset its length before each
     * format, or the outputs would pile up.
     */
    private StringBuilder mFormatBuilder;
    private Formatter mFormatter;
    private PlayerPendingAction mPendingAction;
    private Handler mHandler;

    private PendingTimerHelper(TextView text) {
        mText = text;
        mFormatBuilder = new StringBuilder();
        mFormatter = new Formatter(mFormatBuilder, Locale.getDefault());
        // The handler holds the helper only through a WeakReference, so queued ticks do not keep
        // the helper alive. The no-argument Handler constructor binds to the calling thread's
        // Looper.
        mHandler = new MessageHandler(this);
    }

    public void setup(PlayerPendingAction pendingAction) {
        mPendingAction = pendingAction;

        if (mPendingAction != null && mText != null) {
            mText.setText("");
            mText.setVisibility(View.VISIBLE);
            // The first tick runs right away rather than after a delay, so the text gets filled on
            // the next loop pass.
            mHandler.sendEmptyMessage(SHOW_PROGRESS);
        } else {
            if (mText != null) {
                mText.setVisibility(View.GONE);
            }
        }
    }

    public void clean() {
        // This assumes a non-null mText. The null-view case never reaches here because
        // DummyPendingTimerHelper overrides clean().
        mText.setVisibility(View.GONE);
        mHandler.removeCallbacksAndMessages(null);
        mPendingAction = null;
    }

    private long setProgress() {
        if (mPendingAction == null) {
            // Returning 0 also stops the handler loop, since the handler reschedules only for
            // positive values.
            return 0;
        }

        long position = 0;
        long currentTime = System.currentTimeMillis();
        // The remaining time is the trigger time minus the wall-clock now, clamped to 0 once the
        // trigger has passed.
        position = mPendingAction.getTriggerTime() - currentTime;
        if (position < 0) {
            position = 0;
        }
        if (mText != null) {
            if (position > 0) {
                String time = stringForTime(position);
                mText.setText(time);
            } else {
                // At zero the text switches to "executing..." and no further tick is scheduled.
                mText.setText("executing...");
            }
        }

        return position;
    }

    /**
     * Fractions of a second are truncated. For example, 3725000 ms gives 3725 s, which formats as
     * "1:02:05", and 65999 ms gives 65 s, which formats as "01:05". The hours field appears only
     * when it is above zero.
     */
    private String stringForTime(long timeMs) {
        long totalSeconds = timeMs / 1000;

        long seconds = totalSeconds % 60;
        long minutes = (totalSeconds / 60) % 60;
        long hours = totalSeconds / 3600;

        mFormatBuilder.setLength(0);
        return hours > 0 ? mFormatter.format("%d:%02d:%02d", hours, minutes, seconds).toString()
                : mFormatter.format("%02d:%02d", minutes, seconds).toString();
    }

    private static class MessageHandler extends Handler {
        private final WeakReference<PendingTimerHelper> mHelper;

        private MessageHandler(PendingTimerHelper helper) {
            mHelper = new WeakReference<>(helper);
        }

        @Override
        public void handleMessage(Message msg) {
            // If the helper has been collected, the message is dropped and the loop ends.
            final PendingTimerHelper helper = mHelper.get();

            if (helper != null) {
                long pos;
                switch (msg.what) {
                    case SHOW_PROGRESS:
                        pos = helper.setProgress();
                        // A remaining time of 0 ends the loop here, after setProgress has already
                        // shown "executing...".
                        if (pos > 0) {
                            // Schedule the next update at the next whole second
                            sendEmptyMessageDelayed(SHOW_PROGRESS, 1000 - pos % 1000);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Passes a null view to the private constructor. Because setup() is a no-op, no tick is ever
     * posted, so setProgress is never reached on a null view.
     */
    private static class DummyPendingTimerHelper extends PendingTimerHelper {

        private DummyPendingTimerHelper() {
            super(null);
        }

        @Override
        public void setup(PlayerPendingAction pendingAction) {}

        @Override
        public void clean() {}
    }
}
