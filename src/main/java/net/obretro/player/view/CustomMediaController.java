package net.obretro.player.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.MediaController;
import android.widget.SeekBar;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import net.obretro.player.components.R;
import net.obretro.player.utils.AdvertProgressDrawableHolder;
import net.obretro.player.utils.PlayerUtils;

/**
 * Playback controls for the VOD player, modelled on android.widget.MediaController: play/pause,
 * optional rewind/fast-forward and previous/next buttons, a seek bar with position and duration
 * (ad breaks marked on it), or a live label for live streams. It adds a lock button that hides
 * everything else, a scale type toggle and, in debug mode, a button that ends playback at once.
 * <p>
 * The controller lays itself over the anchor view and hides after a timeout; while playback is
 * paused and the controls are unlocked it stays up, so the play button remains in reach.
 */
public class CustomMediaController extends FrameLayout {

    private static final int DEFAULT_TIMEOUT = 3000;
    /**
     * Effectively "until released" while the seek bar is dragged.
     */
    private static final int DRAGGING_TIMEOUT = 3600000;
    /**
     * Steps are in milliseconds: 5 s back and 15 s forward.
     */
    private static final int REWIND_STEP = 5000;
    private static final int FAST_FORWARD_STEP = 15000;
    /**
     * Progress runs from 0 to 1000, so one step is a thousandth of the duration; for a one-hour
     * video that is 3.6 s.
     */
    private static final int PROGRESS_MAX = 1000;

    private static final int MSG_FADE_OUT = 1;
    private static final int MSG_SHOW_PROGRESS = 2;

    /**
     * No-op listener so visibility changes never have to null-check mListener.
     */
    private static final OnMediaControllerVisibilityChangeListener sDummyListener =
            new OnMediaControllerVisibilityChangeListener() {
                @Override
                public void onShown(boolean isControlsLocked) {
                    // do nothing
                }

                @Override
                public void onHidden(boolean isTimeout) {
                    // do nothing
                }

                @Override
                public void onLock() {
                    // do nothing
                }

                @Override
                public void onUnlock() {
                    // do nothing
                }
            };

    private final boolean mUseFastForward;

    private CustomMediaPlayerControl mPlayer;
    private ViewGroup mAnchor;
    /**
     * Never null, so callbacks are made without checks.
     */
    private OnMediaControllerVisibilityChangeListener mListener = sDummyListener;

    private View mBar;
    private View mSeekRow;
    private View mTransport;
    private TextView mLiveView;
    private SeekBar mProgress;
    private TextView mCurrentTime;
    private TextView mEndTime;
    private ImageButton mPauseButton;
    private ImageButton mRewButton;
    private ImageButton mFfwdButton;
    private ImageButton mPrevButton;
    private ImageButton mNextButton;
    private ImageButton mLockButton;
    private ImageButton mScaleButton;
    private ImageButton mCompletionButton;
    private AdvertProgressDrawableHolder mProgressDrawableHolder;

    private OnClickListener mPrevListener;
    private OnClickListener mNextListener;
    private boolean mListenersSet;

    private boolean mShowing;
    private boolean mDragging;
    private boolean mIsLocked;
    private boolean mIsLive;
    private boolean mIsDebug;
    private boolean mIsCompatibilityMode;

    /**
     * This handler uses the looper of the constructing thread, so the controller has to be built
     * on the UI thread.
     */
    private final Handler mHandler = new MessageHandler(this);

    /**
     * @param useFastForward whether the rewind and fast-forward buttons are shown
     */
    public CustomMediaController(Context context, boolean useFastForward) {
        super(context);
        mUseFastForward = useFastForward;
        init();
    }

    private void init() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.player_components__media_controller, this, true);

        // Starts hidden, matching mShowing being false.
        setVisibility(GONE);

        mBar = findViewById(R.id.controller_bar);
        mBar.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Stays up while the finger is on the bar; lifting restarts the timeout.
                        show(0);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        show(DEFAULT_TIMEOUT);
                        break;
                }
                // Touches on the bar never reach the player surface underneath.
                return true;
            }
        });

        mSeekRow = findViewById(R.id.seek_row);
        mTransport = findViewById(R.id.transport);
        mLiveView = (TextView) findViewById(R.id.live);
        mCurrentTime = (TextView) findViewById(R.id.time_current);
        mEndTime = (TextView) findViewById(R.id.time);

        mProgressDrawableHolder = new AdvertProgressDrawableHolder(getContext());
        mProgress = (SeekBar) findViewById(R.id.mediacontroller_progress);
        mProgress.setProgressDrawable(mProgressDrawableHolder.getProgressDrawable());
        mProgress.setMax(PROGRESS_MAX);
        mProgress.setOnSeekBarChangeListener(mSeekListener);

        OnClickListener clickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                int id = v.getId();
                if (id == R.id.pause) {
                    doPauseResume();
                } else if (id == R.id.rew) {
                    seekBy(-REWIND_STEP);
                } else if (id == R.id.ffwd) {
                    seekBy(FAST_FORWARD_STEP);
                } else if (id == R.id.lock) {
                    if (mIsLocked) {
                        unlock();
                    } else {
                        lock();
                    }
                } else if (id == R.id.scale) {
                    toggleScaleType();
                } else if (id == R.id.force_completion) {
                    if (mPlayer != null) {
                        mPlayer.onForcefulCompletion();
                    }
                }
                // Any press, including lock and unlock, counts as activity and restarts the
                // default timeout.
                show(DEFAULT_TIMEOUT);
            }
        };

        mPauseButton = (ImageButton) findViewById(R.id.pause);
        mPauseButton.setOnClickListener(clickListener);
        mRewButton = (ImageButton) findViewById(R.id.rew);
        mRewButton.setOnClickListener(clickListener);
        mFfwdButton = (ImageButton) findViewById(R.id.ffwd);
        mFfwdButton.setOnClickListener(clickListener);
        mLockButton = (ImageButton) findViewById(R.id.lock);
        mLockButton.setOnClickListener(clickListener);
        mScaleButton = (ImageButton) findViewById(R.id.scale);
        mScaleButton.setOnClickListener(clickListener);
        mCompletionButton = (ImageButton) findViewById(R.id.force_completion);
        mCompletionButton.setOnClickListener(clickListener);

        // Previous and next stay hidden until listeners are set.
        mPrevButton = (ImageButton) findViewById(R.id.prev);
        mNextButton = (ImageButton) findViewById(R.id.next);

        int fastForwardVisibility = mUseFastForward ? VISIBLE : GONE;
        mRewButton.setVisibility(fastForwardVisibility);
        mFfwdButton.setVisibility(fastForwardVisibility);

        // Brings backgrounds and visibilities in line with the initial unlocked state.
        applyLockState();
    }

    /**
     * Lays the controller over the given view, which covers the player.
     */
    public void setAnchorView(ViewGroup view) {
        // A view can have only one parent, so it leaves the old anchor before it joins the new
        // one.
        if (mAnchor != null) {
            mAnchor.removeView(this);
        }
        mAnchor = view;
        mAnchor.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setMediaPlayer(CustomMediaPlayerControl player) {
        mPlayer = player;
        // With a null player the icon is left as it is.
        updatePausePlay();
    }

    /**
     * Null restores the no-op listener.
     */
    public void setOnVisibilityChangeListener(OnMediaControllerVisibilityChangeListener listener) {
        mListener = listener != null ? listener : sDummyListener;
    }

    /**
     * A null listener leaves its button disabled. Both buttons are shown once this is called.
     */
    public void setPrevNextListeners(OnClickListener prev, OnClickListener next) {
        mPrevListener = prev;
        mNextListener = next;
        mListenersSet = true;

        mPrevButton.setOnClickListener(mPrevListener);
        // A button without a listener stays disabled; setEnabled keeps to the same rule.
        mPrevButton.setEnabled(mPrevListener != null);
        mPrevButton.setVisibility(VISIBLE);

        mNextButton.setOnClickListener(mNextListener);
        mNextButton.setEnabled(mNextListener != null);
        mNextButton.setVisibility(VISIBLE);
    }

    /**
     * Ad break positions in percent of the duration, or null for none.
     */
    public void setAdvertPositions(double[] positions) {
        mProgressDrawableHolder.setPositions(positions);
    }

    /**
     * A live stream has no position to seek: the seek row gives way to a live label.
     */
    public void setLive(boolean isLive) {
        mIsLive = isLive;
        updateViewsVisibility();
    }

    /**
     * Debug mode shows a button that completes playback at once.
     */
    public void setDebug(boolean isDebug) {
        mIsDebug = isDebug;
        updateViewsVisibility();
    }

    /**
     * The compatibility player buffers on every seek, so a dragged seek bar seeks only when it is
     * released rather than all along the way.
     */
    public void setCompatibilityMode(boolean isCompatibilityMode) {
        mIsCompatibilityMode = isCompatibilityMode;
    }

    public boolean isShowing() {
        return mShowing;
    }

    public void show() {
        show(DEFAULT_TIMEOUT);
    }

    /**
     * A timeout of 0 keeps the controls up until hide() is called. Showing again while shown only
     * restarts the timeout.
     */
    private void show(int timeout) {
        if (!mShowing) {
            // The position is filled in before the controls become visible, so they never show
            // stale times.
            setProgress();
            setVisibility(VISIBLE);
            mShowing = true;
            // The listener hears onShown only on the change from hidden to shown.
            mListener.onShown(mIsLocked);
        }
        updatePausePlay();

        // The position is refreshed while the controls are up.
        mHandler.removeMessages(MSG_SHOW_PROGRESS);
        // Removing first keeps a single refresh chain; otherwise each show() would start another
        // loop.
        mHandler.sendEmptyMessage(MSG_SHOW_PROGRESS);

        mHandler.removeMessages(MSG_FADE_OUT);
        // A pending fade-out was removed above, so a timeout of 0 leaves none.
        if (timeout != 0) {
            mHandler.sendEmptyMessageDelayed(MSG_FADE_OUT, timeout);
        }
    }

    public void hide() {
        hide(false);
    }

    private void hide(boolean isTimeout) {
        if (mShowing) {
            // Both messages are removed, so no refresh or timeout runs against hidden controls.
            mHandler.removeMessages(MSG_SHOW_PROGRESS);
            mHandler.removeMessages(MSG_FADE_OUT);
            setVisibility(GONE);
            mShowing = false;
            mListener.onHidden(isTimeout);
        }
    }

    private void onTimeout() {
        // Paused unlocked controls keep the play button on screen.
        if (!mIsLocked && mPlayer != null && !mPlayer.isPlaying()) {
            return;
        }
        hide(true);
    }

    public boolean isLocked() {
        return mIsLocked;
    }

    /**
     * Sets the lock state without notifying the listener, e.g. to restore it.
     */
    public void setLocked(boolean isLocked) {
        // Only the views change; the controller is neither shown nor hidden, so this also works
        // while it is hidden.
        mIsLocked = isLocked;
        applyLockState();
    }

    /**
     * Leaves only the lock button on screen and tells the listener.
     */
    public void lock() {
        // Locking or unlocking in the state already held does nothing, so the listener hears only
        // real changes.
        if (!mIsLocked) {
            setLocked(true);
            mListener.onLock();
        }
    }

    public void unlock() {
        if (mIsLocked) {
            setLocked(false);
            mListener.onUnlock();
        }
    }

    /**
     * Shows play or pause, whichever the player's state calls for.
     */
    public void updatePausePlay() {
        if (mPlayer == null) {
            return;
        }

        if (mPlayer.isPlaying()) {
            mPauseButton.setImageResource(android.R.drawable.ic_media_pause);
        } else {
            mPauseButton.setImageResource(android.R.drawable.ic_media_play);
        }
    }

    /**
     * The lock button is left out, so locked controls can always be unlocked.
     */
    @Override
    public void setEnabled(boolean enabled) {
        mPauseButton.setEnabled(enabled);
        mRewButton.setEnabled(enabled);
        mFfwdButton.setEnabled(enabled);
        mPrevButton.setEnabled(enabled && mPrevListener != null);
        mNextButton.setEnabled(enabled && mNextListener != null);
        mScaleButton.setEnabled(enabled);
        mCompletionButton.setEnabled(enabled);
        mProgress.setEnabled(enabled);

        super.setEnabled(enabled);
    }

    /**
     * Takes the controller off its anchor and drops the player and listener; the controller is not
     * used afterwards.
     */
    public void clean() {
        // A null token removes every pending message, so neither a fade-out nor a refresh runs
        // after clean().
        mHandler.removeCallbacksAndMessages(null);
        if (mAnchor != null) {
            mAnchor.removeView(this);
            mAnchor = null;
        }
        // The controller is marked hidden without calling onHidden.
        mShowing = false;
        mPlayer = null;
        mListener = sDummyListener;
    }

    private void applyLockState() {
        if (mIsLocked) {
            // When locked only the lock button remains, on its own gradient, so the bar
            // background is cleared.
            mBar.setBackgroundResource(R.color.transparent);
            mLockButton.setImageResource(R.drawable.player_components__ic_lock_enabled);
            mLockButton.setBackgroundResource(R.drawable.player_components__lock_gradient_background);
        } else {
            mBar.setBackgroundResource(R.drawable.player_components__content_controller_gradient_background);
            mLockButton.setImageResource(R.drawable.player_components__ic_lock_disabled);
            mLockButton.setBackgroundResource(R.color.transparent);
        }
        updateViewsVisibility();
    }

    private void updateViewsVisibility() {
        // When unlocked, exactly one of the seek row and the live label is shown; when locked,
        // neither is.
        mSeekRow.setVisibility(!mIsLocked && !mIsLive ? VISIBLE : GONE);
        mLiveView.setVisibility(!mIsLocked && mIsLive ? VISIBLE : GONE);
        mTransport.setVisibility(!mIsLocked ? VISIBLE : GONE);
        mScaleButton.setVisibility(!mIsLocked ? VISIBLE : GONE);
        mCompletionButton.setVisibility(!mIsLocked && mIsDebug ? VISIBLE : GONE);
    }

    private int setProgress() {
        // Returns 0 and leaves the views alone when there is no player or the thumb is being
        // dragged.
        if (mPlayer == null || mDragging) {
            return 0;
        }

        int position = mPlayer.getCurrentPosition();
        int duration = mPlayer.getDuration();
        // An unknown duration of 0 or less leaves the thumb where it is and avoids dividing by
        // zero.
        if (duration > 0) {
            // use long to avoid overflow
            long pos = (long) PROGRESS_MAX * position / duration;
            mProgress.setProgress((int) pos);
        }
        int percent = mPlayer.getBufferPercentage();
        // The buffer percentage of 0 to 100 maps onto 0 to 1000; for example 42 gives 420.
        mProgress.setSecondaryProgress(percent * PROGRESS_MAX / 100);

        mEndTime.setText(PlayerUtils.formatPlaybackTime(duration));
        mCurrentTime.setText(PlayerUtils.formatPlaybackTime(position));

        // MessageHandler uses the returned position to time the next refresh.
        return position;
    }

    private void doPauseResume() {
        if (mPlayer == null) {
            return;
        }

        if (mPlayer.isPlaying()) {
            mPlayer.pause();
        } else {
            mPlayer.start();
        }
        // The icon changes at once instead of at the next show().
        updatePausePlay();
    }

    private void seekBy(int delta) {
        if (mPlayer == null) {
            return;
        }

        mPlayer.seekTo(mPlayer.getCurrentPosition() + delta);
        // The display shows the new position before the next scheduled refresh.
        setProgress();
    }

    private void toggleScaleType() {
        if (mPlayer == null) {
            return;
        }

        // Any scale type other than CENTER_CROP switches to CENTER_CROP.
        int scaleType = mPlayer.getScaleType() == VideoSurfaceView.CENTER_CROP
                ? VideoSurfaceView.FIT_CENTER
                : VideoSurfaceView.CENTER_CROP;
        mPlayer.setScaleType(scaleType);
    }

    private final SeekBar.OnSeekBarChangeListener mSeekListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onStartTrackingTouch(SeekBar bar) {
            // show() posts a refresh of its own, so the removal below has to come after it.
            show(DRAGGING_TIMEOUT);

            mDragging = true;
            // The position updates are stopped, so they cannot move the thumb under the finger.
            mHandler.removeMessages(MSG_SHOW_PROGRESS);
        }

        @Override
        public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
            if (!fromUser || mPlayer == null) {
                // Only changes made by the user are applied to the player.
                return;
            }

            long duration = mPlayer.getDuration();
            // Example: progress 250 of a 7,200,000 ms duration gives 1,800,000 ms; long keeps the
            // product from overflowing.
            long newPosition = (duration * progress) / PROGRESS_MAX;
            // Changes that come from outside a drag, such as key presses, seek at once in either
            // mode.
            if (!mIsCompatibilityMode || !mDragging) {
                mPlayer.seekTo((int) newPosition);
            }
            // The time label follows the thumb even when the seek waits for release.
            mCurrentTime.setText(PlayerUtils.formatPlaybackTime((int) newPosition));
        }

        @Override
        public void onStopTrackingTouch(SeekBar bar) {
            // This is cleared before setProgress(), which does nothing while dragging.
            mDragging = false;
            if (mIsCompatibilityMode && mPlayer != null) {
                // One seek to where the thumb was released.
                long newPosition = ((long) mPlayer.getDuration() * bar.getProgress()) / PROGRESS_MAX;
                mPlayer.seekTo((int) newPosition);
            }
            setProgress();
            updatePausePlay();
            // Restarts the refresh chain and replaces the long drag timeout with the default one.
            show(DEFAULT_TIMEOUT);
        }
    };

    /**
     * The player side of the controller: MediaController's control plus the scale type of the
     * video surface and a way to end playback at once.
     */
    public interface CustomMediaPlayerControl extends MediaController.MediaPlayerControl {
        /**
         * One of VideoSurfaceView.FIT_CENTER and VideoSurfaceView.CENTER_CROP.
         */
        int getScaleType();
        void setScaleType(int scaleType);
        void onForcefulCompletion();
    }

    public interface OnMediaControllerVisibilityChangeListener {
        void onShown(boolean isControlsLocked);
        /**
         * isTimeout is true when the controls hid themselves after the timeout, false when hide()
         * was called.
         */
        void onHidden(boolean isTimeout);
        void onLock();
        void onUnlock();
    }

    /**
     * Holds the controller weakly so queued messages do not keep it alive; messages for a
     * collected controller are dropped.
     */
    private static class MessageHandler extends Handler {
        private final WeakReference<CustomMediaController> mController;

        private MessageHandler(CustomMediaController controller) {
            mController = new WeakReference<>(controller);
        }

        @Override
        public void handleMessage(Message msg) {
            CustomMediaController controller = mController.get();
            if (controller != null) {
                switch (msg.what) {
                    case MSG_FADE_OUT:
                        // onTimeout() may keep the controls up while playback is paused.
                        controller.onTimeout();
                        break;

                    case MSG_SHOW_PROGRESS:
                        int position = controller.setProgress();
                        // Refreshed at the next whole second while shown and playing.
                        if (!controller.mDragging && controller.mShowing
                                && controller.mPlayer != null && controller.mPlayer.isPlaying()) {
                            // The delay lands on the next whole second; at 12,340 ms it is 660 ms,
                            // so the refresh runs at 13,000. The chain stops when the controls are
                            // hidden, dragged or paused, and show() starts it again.
                            sendEmptyMessageDelayed(MSG_SHOW_PROGRESS, 1000 - (position % 1000));
                        }
                        break;
                }
            }
        }
    }
}
