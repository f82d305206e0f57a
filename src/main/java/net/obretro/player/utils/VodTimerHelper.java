/*
 * Shows playback time for on-demand video in a TextView, or a live label for live streams. setup
 * attaches a player and starts a Handler loop that redraws the current position once per second,
 * and clean hides the view and stops that loop. create returns a helper whose setup and clean do
 * nothing when no view is given.
 */
package net.obretro.player.utils;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.Formatter;
import java.util.Locale;

import net.obretro.player.PlayerWrapper;
import net.obretro.player.core.R;

public class VodTimerHelper {

    private static final int SHOW_PROGRESS = 2;

    private final TextView mText;

    private StringBuilder mFormatBuilder;
    /**
     * The formatter writes into mFormatBuilder, so the builder has to be reset before each format
     * call.
     */
    private Formatter mFormatter;
    private Handler mHandler;
    private PlayerWrapper mPlayer;

    public static VodTimerHelper create(TextView text) {
        return text == null ? new DummyVodTimerHelper() : new VodTimerHelper(text);
    }

    private VodTimerHelper(TextView text) {
        mText = text;

        // According to docs, the Formatter objects are not thread-safe,
        // but if all access is done on one thread, then it's fine.
        mFormatBuilder = new StringBuilder();
        mFormatter = new Formatter(mFormatBuilder, Locale.getDefault());
        // The Handler binds to the Looper of the thread that builds the helper, so the progress
        // updates run on that thread.
        mHandler = new MessageHandler(this);
    }

    public void setup(PlayerWrapper player, boolean isLive) {
        mPlayer = player;
        if (mPlayer == null || mText == null) {
            if (mText != null) {
                mText.setVisibility(View.GONE);
            }
            return;
        }

        if (isLive) {
            mText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.player_components__live_circle, 0, 0, 0);
            mText.setText(R.string.player_components__live);
        } else {
            mText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.player_core__vod_circle, 0, 0, 0);
            mText.setText("");
            // Starts the update loop; each SHOW_PROGRESS handled by MessageHandler schedules the
            // next one.
            mHandler.sendEmptyMessage(SHOW_PROGRESS);
        }
        mText.setVisibility(View.VISIBLE);
    }

    public void clean() {
        mText.setVisibility(View.GONE);
        // Dropping every pending message ends the update loop, because each tick schedules the
        // next one.
        mHandler.removeCallbacksAndMessages(null);
        mPlayer = null;
    }

    private long setProgress() {
        if (mPlayer == null) {
            return 0;
        }

        long position = mPlayer.getCurrentPosition();
        if (mText != null) {
            String progress = stringForTime(position);
            mText.setText(progress);
        }

        return position;
    }

    private String stringForTime(long timeMs) {
        // For example, 3,725,000 ms becomes "1:02:05" and 65,000 ms becomes "01:05"; the hours
        // field is shown only when it is non-zero.
        long totalSeconds = timeMs / 1000;
        long seconds = totalSeconds % 60;
        long minutes = (totalSeconds / 60) % 60;
        long hours = totalSeconds / 3600;
        mFormatBuilder.setLength(0);

        return hours > 0
                ? mFormatter.format("%d:%02d:%02d", hours, minutes, seconds).toString()
                : mFormatter.format("%02d:%02d", minutes, seconds).toString();

    }

    private static class DummyVodTimerHelper extends VodTimerHelper {

        private DummyVodTimerHelper() {
            super(null);
        }

        @Override
        public void setup(PlayerWrapper vodPlayer, boolean isLive) {
            // do nothing
        }

        @Override
        public void clean() {
            // do nothing
        }
    }

    private static class MessageHandler extends Handler {
        /**
         * The weak reference lets a pending delayed message outlive the helper without keeping it
         * reachable; once the helper is collected, handling stops.
         */
        private final WeakReference<VodTimerHelper> mHelper;

        private MessageHandler(VodTimerHelper helper) {
            mHelper = new WeakReference<>(helper);
        }

        @Override
        public void handleMessage(Message msg) {
            final VodTimerHelper helper = mHelper.get();
            if (helper == null) {
                return;
            }

            switch (msg.what) {
                case SHOW_PROGRESS:
                    long pos = helper.setProgress();
                    // The delay lands the next tick on the following whole second of playback; for
                    // example, position 12,300 gives a delay of 700.
                    sendEmptyMessageDelayed(SHOW_PROGRESS, 1000 - (pos % 1000));
                    break;
            }
        }
    }
}
