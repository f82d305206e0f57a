/*
 * Plays a VAST video advert on the host MediaActivity's shared surface, reports playback events to
 * a tracker and tells an AdvertListener when the advert ends or fails. The arguments carry either
 * an AdvertBlock, whose advert supplies the Vast, or a bare Vast. Each onResume builds a new
 * MediaPlayer and prepares it asynchronously, and onPause releases it while keeping the position.
 * Playback starts only when preparation is done and a valid surface exists, whichever of the two
 * comes second. A weakly referenced Handler drives the 50 ms controller refresh and two timeouts,
 * both of which end in an error report.
 */
package net.obretro.player.advert;

import android.app.Activity;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import java.lang.ref.WeakReference;

import net.obretro.api.player.Vast;
import net.obretro.player.MediaActivity;
import net.obretro.player.MediaFragment;
import net.obretro.player.utils.AdPlaybackTimeCounter;
import net.obretro.player.utils.AdPlayerEventTracker;
import net.obretro.player.utils.AdvertController;
import net.obretro.player.utils.PlayerShutter;
import net.obretro.player.utils.external.SystemUiHelper;
import net.obretro.player.view.VideoSurfaceView;

public class VideoAdvertFragment extends MediaFragment
                        implements MediaPlayer.OnBufferingUpdateListener,
                        MediaPlayer.OnCompletionListener,
                        MediaPlayer.OnPreparedListener,
                        MediaPlayer.OnVideoSizeChangedListener,
                        MediaPlayer.OnInfoListener,
                        MediaPlayer.OnErrorListener {

    /**
     * Default for the debug argument stored by the one-argument newInstance overloads.
     */
    private static final boolean DEBUG = false;
    private static final String TAG = VideoAdvertFragment.class.getName();

    /**
     * Argument and saved-state keys; onCreate tells the two newInstance forms apart by whether
     * EXTRA_ROLLBLOCK is present.
     */
    private static final String EXTRA_VAST = "extra_vast";
    private static final String EXTRA_ROLLBLOCK = "extra_roll_block";
    private static final String EXTRA_POSITION = "extra_position";

    private static final String EXTRA_DEBUG = "extra_debug";

    /**
     * Message codes for MessageHandler; the prepare timeout and the total timeout both end in
     * mediaTimeout.
     */
    private static final int MSG_CONTROLLER_UPDATE = 1;
    private static final int MSG_PREPARED_TIMEOUT_CHECK = 2;
    private static final int MSG_TOTAL_TIMEOUT_CHECK = 3;

    /**
     * No-op listener used while no AdvertListenerProvider is attached, so callbacks can call
     * mListener without null checks.
     */
    private static final AdvertListener sDummyListener = new SimpleAdvertListener();

    private AdvertListener mListener = sDummyListener;

    /**
     * 50 ms gives about 20 progress refreshes a second.
     */
    private static final long CONTROLLER_UPDATE_REPEAT_INTERVAL_IN_MILLIS = 50;

    /**
     * Time allowed from prepareAsync until playback starts before the advert is reported as an
     * error.
     */
    private static final long PREPARED_TIMEOUT_IN_MILLIS = 5000;

    /**
     * Groups the top bar, bottom bar and progress view so they change visibility together; setup
     * must run before show or hide.
     */
    static class Controls {

        private View top;
        private View bottom;
        private View progress;

        public void setup(View root) {
            top = root.findViewById(R.id.top_controls);
            bottom = root.findViewById(R.id.bottom_controls);
            progress = root.findViewById(R.id.ad_progress);
        }

        public void show() {
            top.setVisibility(View.VISIBLE);
            bottom.setVisibility(View.VISIBLE);
            progress.setVisibility(View.VISIBLE);
        }

        /**
         * INVISIBLE rather than GONE keeps their layout space, so showing them again does not
         * reflow the screen.
         */
        public void hide() {
            top.setVisibility(View.INVISIBLE);
            bottom.setVisibility(View.INVISIBLE);
            progress.setVisibility(View.INVISIBLE);
        }

    }

    private SystemUiHelper mSystemUiHelper;
    private View mProgressView;
    private PlayerShutter mShutter;
    private ImageButton mPlayButton;
    private ImageButton mSoundButton;
    private VideoSurfaceView mSurfaceView;
    private Controls mControls;

    private MediaPlayer mPlayer;
    /**
     * Set in onPrepared and cleared in onPause; startPlayback and pausePlayback act only while it
     * is true.
     */
    private boolean mIsPlayerPrepared;
    /**
     * Last known position in ms, kept across player release and saved state, and used to seek
     * after a restart.
     */
    private int mPlayerPosition;
    private boolean mIsPlayerMuted;

    /**
     * Accumulates playing time; startPlayback subtracts it from the total time budget.
     */
    private AdPlaybackTimeCounter mCounter;
    private AdPlayerEventTracker mTracker;

    /**
     * Null when the fragment was built from a bare Vast; it is passed to the listener as it is.
     */
    private AdvertBlock mBlock;
    private Vast mVast;

    private AdvertController mController;

    private Handler mHandler;

    /**
     * Holds the fragment weakly, so delayed messages still queued do not keep it alive; a message
     * that arrives after the fragment is collected is dropped.
     */
    private static class MessageHandler extends Handler {

        private final WeakReference<VideoAdvertFragment> mFragment;

        private MessageHandler(VideoAdvertFragment fragment) {
            mFragment = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            VideoAdvertFragment fragment = mFragment.get();
            if (fragment == null) {
                return;
            }

            switch (msg.what) {
                case MSG_CONTROLLER_UPDATE:
                    fragment.updateController();
                    break;
                case MSG_PREPARED_TIMEOUT_CHECK:
                    fragment.mediaTimeout();
                    break;
                case MSG_TOTAL_TIMEOUT_CHECK:
                    fragment.mediaTimeout();
                    break;
            }
        }
    }


    public static VideoAdvertFragment newInstance(AdvertBlock block) {
        return newInstance(block, DEBUG);
    }

    /**
     * The block is parcelled into the arguments, so it survives fragment recreation.
     */
    public static VideoAdvertFragment newInstance(AdvertBlock block, boolean debug) {
        Bundle args = new Bundle();
        args.putParcelable(EXTRA_ROLLBLOCK, block);
        args.putBoolean(EXTRA_DEBUG, debug);

        VideoAdvertFragment fragment = new VideoAdvertFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public static VideoAdvertFragment newInstance(Vast vast) {
        return newInstance(vast, DEBUG);
    }

    public static VideoAdvertFragment newInstance(Vast vast, boolean debug) {
        Bundle args = new Bundle();
        args.putParcelable(EXTRA_VAST, vast);
        args.putBoolean(EXTRA_DEBUG, debug);

        VideoAdvertFragment fragment = new VideoAdvertFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Otherwise mListener keeps the dummy listener.
        if (activity instanceof AdvertListener.AdvertListenerProvider) {
            mListener = ((AdvertListener.AdvertListenerProvider) activity).getAdvertListener();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Resets to the dummy so that callbacks arriving after detach go nowhere.
        mListener = sDummyListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Block form: the Vast comes from the block's advert.
        if (getArguments().containsKey(EXTRA_ROLLBLOCK)) {
            mBlock = getArguments().getParcelable(EXTRA_ROLLBLOCK);
            mVast = mBlock.getAdvert().getVast();
        } else {
            mVast = getArguments().getParcelable(EXTRA_VAST);
        }

        // Tracker, handler and counter are rebuilt on each creation; the tracker and counter then
        // take back saved state, so the advert's time and events carry over.
        mTracker = new AdPlayerEventTracker(mVast);
        mHandler = new MessageHandler(this);
        mCounter = new AdPlaybackTimeCounter();

        if (savedInstanceState != null) {
            mPlayerPosition = savedInstanceState.getInt(EXTRA_POSITION);
            mCounter.restoreState(savedInstanceState);
            mTracker.restoreState(savedInstanceState);
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Activity activity = getActivity();
        // Makes the hardware volume keys control the music stream that the player uses.
        if (activity.getVolumeControlStream() != AudioManager.STREAM_MUSIC) {
            activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Lets a recreated fragment seek back to where the advert was.
        outState.putInt(EXTRA_POSITION, mPlayerPosition);

        mCounter.stop();
        mCounter.saveState(outState);
        mTracker.saveState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.player_core__fragment_video_advert, container, false);

        mSoundButton = (ImageButton) root.findViewById(R.id.sound);
        mSoundButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleSound();
            }
        });

        mPlayButton = (ImageButton) root.findViewById(R.id.resume_play);
        mPlayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startPlayback();
            }
        });

        // The controller's close, skip and visit callbacks are wired to the tracker and the
        // listener below.
        mController = new AdvertController();
        mController.setup(root, mVast, mBlock);
        mController.setListener(new AdvertControllerListener() {
            @Override
            public void onAdvertClosed() {
                mTracker.onClosed();

                // Closing and skipping both end the advert for the listener; only the tracked
                // event differs.
                mListener.onAdvertEnded(mBlock);
            }

            @Override
            public void onAdvertSkipped() {
                mTracker.onSkipped();

                mListener.onAdvertEnded(mBlock);
            }

            @Override
            public void onVisitAdvertiser() {
                mPlayButton.setVisibility(View.GONE);

                mTracker.onAdvertiserVisited();

                String url = mVast.getAdvertiserUri();
                // An empty or missing advertiser URL reaches the listener as a null Uri.
                Uri uri = TextUtils.isEmpty(url) ? null : Uri.parse(url);

                mListener.onVisitAdvertiser(mBlock, uri);
            }
        });

        // The host must be a MediaActivity, or this cast throws ClassCastException. The progress
        // view, shutter and surface belong to the activity and are shared.
        MediaActivity activity = ((MediaActivity) getActivity());
        if (activity.hasToolbar()) {
            activity.getToolbar().setVisibility(View.GONE);
        }

        mProgressView = activity.getProgressView();
        mShutter = activity.getShutter();
        mSurfaceView = activity.getSurfaceView();
        // surfaceCreated and surfaceDestroyed then attach and detach the player's display.
        mSurfaceView.getHolder().addCallback(this);

        setupSystemUiHelper();

        mControls = new Controls();
        mControls.setup(root);
        // Kept hidden until onPlaybackStarted.
        mControls.hide();

        return root;
    }

    private void setupSystemUiHelper() {
        mSystemUiHelper = new SystemUiHelper(getActivity(), SystemUiHelper.LEVEL_LEAN_BACK, 0);
        mSystemUiHelper.show();
    }

    /**
     * Does nothing without a player. onPrepared calls it, so the mute state is carried over to
     * each new player after a pause and resume.
     */
    private void updateSound() {
        if (mPlayer != null) {
            if (mIsPlayerMuted) {
                mPlayer.setVolume(0, 0);
            } else {
                mPlayer.setVolume(1, 1);
            }

            mSoundButton.setImageResource(mIsPlayerMuted
                    ? R.drawable.player_core__ic_sound_off
                    : R.drawable.player_core__ic_sound_on);
        }
    }

    private void toggleSound() {
        mIsPlayerMuted = !mIsPlayerMuted;

        mTracker.onVolumeChanged(mIsPlayerMuted);

        updateSound();
    }

    /**
     * Schedules the total timeout for the remaining budget of twice the duration. For example, a
     * 30000 ms advert with 20000 ms already counted gets 60000 - 20000 = 40000 ms.
     */
    private void startPlayback() {
        if (mPlayer != null && mIsPlayerPrepared) {
            mPlayButton.setVisibility(View.GONE);

            getAudioManager().requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

            mPlayer.start();

            long timeLeft = getTimeout() - mCounter.getInterval();
            mHandler.sendEmptyMessageDelayed(MSG_TOTAL_TIMEOUT_CHECK, timeLeft);
            mCounter.start();
        }
    }

    /**
     * Cancels the total timeout and stops the counter, so paused time is not charged against the
     * budget.
     */
    private void pausePlayback() {
        if (mPlayer != null && mIsPlayerPrepared) {
            getAudioManager().abandonAudioFocus(this);

            mPlayer.pause();
            mPlayButton.setVisibility(View.VISIBLE);

            mHandler.removeMessages(MSG_TOTAL_TIMEOUT_CHECK);
            mCounter.stop();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Detaches the listener first, so controller callbacks cannot reach a fragment whose view
        // is gone.
        mController.setListener(null);
        mController = null;

        mSystemUiHelper.clean();
        mShutter = null;
    }

    @Override
    public void onResume() {
        super.onResume();

        mPlayButton.setVisibility(View.GONE);

        // A new player is needed on each resume because onPause releases the old one.
        setupPlayer();
    }

    @Override
    public void onPause() {
        super.onPause();

        mCounter.stop();
        getAudioManager().abandonAudioFocus(this);

        // Drops every pending message, both timeouts and controller updates alike, so none runs
        // while there is no player.
        mHandler.removeCallbacksAndMessages(null);

        if (mPlayer != null) {
            int position = mPlayer.getCurrentPosition();
            // A zero position does not overwrite a position saved earlier.
            if (position > 0) {
                mPlayerPosition = position;
            }
            mPlayer.release();
            mPlayer = null;
        }

        getAudioManager().abandonAudioFocus(this);
        mIsPlayerPrepared = false;

        // The shutter covers the surface until playback starts again.
        mShutter.show();
    }

    private void setupPlayer() {
        mTracker.onLoadMedia();

        // Create a new media player and set the listeners
        mPlayer = new MediaPlayer();
        try {
            mPlayer.setDataSource(mVast.getVideoFile());
            mPlayer.setScreenOnWhilePlaying(true);
            mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mPlayer.setOnBufferingUpdateListener(this);
            mPlayer.setOnCompletionListener(this);
            mPlayer.setOnPreparedListener(this);
            mPlayer.setOnInfoListener(this);
            mPlayer.setOnVideoSizeChangedListener(this);
            mPlayer.setOnErrorListener(this);
            mPlayer.prepareAsync();
            // Starts the prepare timeout; maybeStartPlayback cancels it once playback starts.
            mHandler.sendEmptyMessageDelayed(MSG_PREPARED_TIMEOUT_CHECK, PREPARED_TIMEOUT_IN_MILLIS);
        } catch (Exception e) {
            // Any failure while setting up releases the player and reports the advert as an error;
            // no prepare timeout is scheduled then.
            mPlayer.release();
            mPlayer = null;
            handleError();
        }
    }

    /**
     * Called from both surfaceCreated and onPrepared, so whichever of them comes second starts
     * playback.
     */
    private void maybeStartPlayback() {
        Surface surface = mSurfaceView.getHolder().getSurface();
        if (surface == null || !surface.isValid()) {
            return;
        }

        // The isPlaying check keeps a repeated call from starting the player twice.
        if (mPlayer != null && mIsPlayerPrepared && !mPlayer.isPlaying()) {
            mPlayer.setDisplay(mSurfaceView.getHolder());

            startPlayback();
            mHandler.removeMessages(MSG_PREPARED_TIMEOUT_CHECK);

            // The seek happens after start, so a resumed advert continues from the saved position.
            if (mPlayerPosition > 0) {
                mPlayer.seekTo(mPlayerPosition);
            }
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        maybeStartPlayback();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (mPlayer != null) {
            // Detaches the display but keeps the player, so surfaceCreated can attach it again.
            mPlayer.setDisplay(null);
        }
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {

    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        mTracker.onPlayerComplete();

        mListener.onAdvertEnded(mBlock);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Applies the mute state before the prepared flag lets playback start.
        updateSound();

        mIsPlayerPrepared = true;
        maybeStartPlayback();

        // Rendering start info is only reported from API 17 on
        if (Build.VERSION.SDK_INT < 17) {
            onPlaybackStarted();
        }
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        // A height of 0 gives a ratio of 1, which avoids dividing by zero; for example, 1280x720
        // gives about 1.78.
        float aspect = (height == 0) ? 1 : (float) width / (float) height;
        mSurfaceView.setVideoWidthHeightRatio(aspect);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        handleError();

        // Returning true marks the error as handled, so MediaPlayer does not go on to call
        // onCompletion.
        return true;
    }

    /**
     * Reports mPlayerPosition, which holds the position captured at the last onPause or taken from
     * saved state, or 0 if there was neither.
     */
    private void handleError() {
        mTracker.onPlayerError();

        mListener.onAdvertError(mBlock, mPlayerPosition);
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START && Build.VERSION.SDK_INT >= 17) {
            onPlaybackStarted();
        }

        if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
            // Shows the spinner only when neither it nor the resume button is already visible.
            if (mProgressView.getVisibility() != View.VISIBLE && mPlayButton.getVisibility() != View.VISIBLE) {
                mProgressView.setVisibility(View.VISIBLE);
            }
        }

        if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
            if (mProgressView.getVisibility() != View.GONE) {
                mProgressView.setVisibility(View.GONE);
            }
        }

        return true;
    }

    /**
     * Reveals the controls, uncovers the video and starts the progress loop.
     */
    private void onPlaybackStarted() {
        mTracker.onPlaybackStarted();

        mControls.show();
        mShutter.hide();
        mProgressView.setVisibility(View.GONE);
        mHandler.sendEmptyMessage(MSG_CONTROLLER_UPDATE);
    }

    /**
     * Re-posts itself every 50 ms until the position reaches the duration. The loop stops once the
     * player is released or the view is destroyed.
     */
    private void updateController() {
        if (mPlayer == null || mController == null) {
            return;
        }

        int position = mPlayer.getCurrentPosition();
        int duration = getDuration();

        mTracker.onProgress(position, duration);
        mController.update(position, duration);

        if (position < getDuration()) {
            mHandler.sendEmptyMessageDelayed(MSG_CONTROLLER_UPDATE, CONTROLLER_UPDATE_REPEAT_INTERVAL_IN_MILLIS);
        }
    }

    private void mediaTimeout() {
        mTracker.onMediaTimeout();

        handleError();
    }

    private int getDuration() {
        // Uses the player's duration when it is positive, and otherwise the Vast's duration cast
        // to int, as before preparation.
        return mPlayer != null && mPlayer.getDuration() > 0 ? mPlayer.getDuration() : (int) mVast.getDuration();
    }

    private int getTimeout() {
        // For example, a 30000 ms advert gets 60000 ms in all before mediaTimeout.
        return getDuration() * 2;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Gaining focus resumes playback, permanent or transient loss pauses it, and other changes
        // are ignored.
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN: {
                startPlayback();
                break;
            }
            case AudioManager.AUDIOFOCUS_LOSS:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                pausePlayback();
                break;
        }
    }

    @Override
    public void onHeadsetUnplugged() {
        pausePlayback();
    }
}
