/*
 * Plays an HLS stream by giving its URL to an Hls2RtspRouter, which serves it on a local RTSP
 * port, and pointing a framework MediaPlayer at that local address. Control runs from prepare to
 * router start, then router onReady, MediaPlayer setup and prepareAsync, then onPrepared and
 * maybeStartPlayback. Playback needs both a prepared player and a valid surface, so either
 * onPrepared or onSurfaceCreated may be the call that starts it. A Handler carries the prepare
 * timeout, delayed seeks and router resume notices onto its looper thread. Events go to a listener
 * that is replaced by a do-nothing listener when none is set or after release.
 */
package net.obretro.player.compat;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.Surface;

import com.seltara.hls2rtsp.Hls2RtspRouter;
import com.seltara.hls2rtsp.Hls2RtspRouterListener;

import java.lang.ref.WeakReference;

import net.obretro.player.PlayerWrapper;
import net.obretro.player.view.VideoSurfaceView;

public class SeltaRaHlsPlayer implements PlayerWrapper,
                                        MediaPlayer.OnBufferingUpdateListener,
                                        MediaPlayer.OnCompletionListener,
                                        MediaPlayer.OnPreparedListener,
                                        MediaPlayer.OnVideoSizeChangedListener,
                                        MediaPlayer.OnInfoListener,
                                        MediaPlayer.OnErrorListener,
                                        MediaPlayer.OnSeekCompleteListener {

    private static final boolean    DEBUG                           = false;
    private static final String     TAG                             = SeltaRaHlsPlayer.class.getName();

    private static final String      SELTARA_LICENCE_ID               = "YOUR_SELTARA_LICENCE_ID";
    private static final String      SELTARA_LICENCE_KEY              = "YOUR_SELTARA_LICENCE_KEY";
    /**
     * The router listens on this port and ROUTER_LOCAL_URL is built from it, so the two always
     * agree.
     */
    private static final int        RTSP_PORT                       = 18554;
    private static final String     ROUTER_LOCAL_URL                = "rtsp://127.0.0.1:" + RTSP_PORT + "/obretro";
    /**
     * Sentinel used by the cached seek, duration and start-seek fields to mean "not set".
     */
    private static final int        UNKNOWN_MS                      = -1;
    /**
     * How long onPrepared may take before onTimeoutError reports a failure.
     */
    private static final long       MEDIA_PREPARE_TIMEOUT_IN_MILLIS = 30 * DateUtils.SECOND_IN_MILLIS;
    /**
     * Pause between starting playback and applying a position recorded by startSeekTo.
     */
    private static final long       SEEK_TO_DELAY_IN_MILLIS         = 1 * DateUtils.SECOND_IN_MILLIS;

    /**
     * Do-nothing listener, so every mListener call works without null checks.
     */
    private static final PlayerWrapperEventListener sDummyListener = new PlayerWrapperEventListener() {
        @Override
        public void onPlaybackStarted() {

        }

        @Override
        public void onPlaybackCompleted() {

        }

        @Override
        public void onBufferingStarted() {

        }

        @Override
        public void onBufferingEnded() {

        }

        @Override
        public void onError(String errorSource, Exception error) {

        }
    };

    private VideoSurfaceView                             mSurfaceView;
    /**
     * Never null, because setListener and release substitute sDummyListener.
     */
    private PlayerWrapperEventListener                  mListener           =sDummyListener;
    private String                                      mMediaUrl;
    private boolean                                     mIsHdEnabled;
    private MediaPlayer                                 mPlayer;
    /**
     * Set in onPrepared and cleared in releaseMediaPlayer; play, pause, seekTo, isPlaying and
     * getCurrentPosition touch mPlayer only while it is true.
     */
    private boolean                                     mIsPlayerPrepared;
    private Hls2RtspRouter                              mRouter;
    /**
     * Created with the no-argument Handler constructor, so it binds to the Looper of the thread
     * that builds this player, and that thread must have one.
     */
    private final Handler                               mHandler;

    /**
     * A seek target that getCurrentPosition reports until onPlaybackResumedInternal clears it.
     */
    private int                                         mCachedSeekPositionMs = UNKNOWN_MS;
    private int                                         mCachedDurationMs = UNKNOWN_MS;

    /**
     * Position from startSeekTo, applied once when maybeStartPlayback first starts the player.
     */
    private int                                         mStartSeekPositionMs = UNKNOWN_MS;

    public SeltaRaHlsPlayer(VideoSurfaceView surfaceView) {
        mSurfaceView    = surfaceView;
        // The handler holds the player only weakly, so queued delayed messages do not keep it
        // reachable.
        mHandler        = new MessageHandler(this);
    }

    /**
     * Without a view, setSurfaceView must be called before the router becomes ready or the surface
     * callbacks run, since those paths dereference mSurfaceView.
     */
    public SeltaRaHlsPlayer() {
        this(null);
    }

    @Override
    public boolean isMediaTypeSupported(int mediaType) {
        // only HLS streams are handled by this player
        return mediaType == 1;
    }

    @Override
    public void setSurfaceView(VideoSurfaceView surfaceView) {
        mSurfaceView = surfaceView;
    }

    @Override
    public void setDataSource(Uri uri) {
        // Read by startRouter, so this must be set before prepare.
        mMediaUrl = uri.toString();
    }

    @Override
    public void setHdEnabled(boolean isHdEnabled) {
        // Only read when startRouter picks a bandwidth, so it takes effect only if set before
        // prepare.
        mIsHdEnabled = isHdEnabled;
    }

    /**
     * Ignored: maybeStartPlayback starts the player as soon as it is prepared and the surface is
     * valid.
     */
    @Override
    public void setAutoPlay(boolean isAutoPlay) {
        // we should always do auto play.
    }

    @Override
    public void setListener(PlayerWrapperEventListener listener) {
        mListener = listener != null ? listener : sDummyListener;
    }

    @Override
    public void prepare() {
        // Only starts the router; the MediaPlayer is built later, when the router calls onReady.
        RouterInitResult result = startRouter();
        if (!result.isSuccessful()) {
            mListener.onError("CompatHlsPlayer.prepare", result.getErrorCause());
        }
    }

    @Override
    public void release() {
        // The dummy listener is swapped in first so teardown side effects notify nobody.
        mListener = sDummyListener;
        // A null token removes every pending message, cancelling the prepare timeout, resume
        // notices and delayed seeks.
        mHandler.removeCallbacksAndMessages(null);
        // The player goes before the router because releaseMediaPlayer uses mRouter to end the
        // resume monitor.
        releaseMediaPlayer();
        releaseRouter();
        mSurfaceView = null;
    }

    @Override
    public void onSurfaceCreated() {
        if (mPlayer != null) {
            // Reattaches the player to the new surface's holder.
            mPlayer.setDisplay(mSurfaceView.getHolder());
        }
        // If onPrepared ran while no valid surface existed, this is where playback starts.
        maybeStartPlayback();
    }

    @Override
    public void onSurfaceDestroyed() {
        if (mPlayer != null) {
            // Detaches the display while the surface is gone; onSurfaceCreated attaches the next
            // one.
            mPlayer.setDisplay(null);
        }
    }

    /**
     * Configures and starts a new router and returns the outcome instead of throwing: any
     * exception during setup becomes a failure carrying that exception.
     */
    private RouterInitResult startRouter() {
        try {
            mRouter = new Hls2RtspRouter();
            mRouter.setListener(mRouterListener); // anonymous class here keeps reference.
            // HD selects the higher of the two bandwidth values.
            mRouter.setBandwidth(mIsHdEnabled ? 6000000 : 2500000);
            mRouter.setRTSPPort(RTSP_PORT);
            mRouter.setHoldBuffer(true);
            mRouter.setID(SELTARA_LICENCE_ID);
            mRouter.setKey(SELTARA_LICENCE_KEY);
            mRouter.setURL(mMediaUrl);

            // isSupport() == 2 means the router cannot run on this device
            if (mRouter.isSupport() == 2 ||
                    !mRouter.start()) {
                // On the unsupported or failed-start path the router is stopped and cleared before
                // failure is returned.
                releaseRouter();
                return RouterInitResult.failure(new Exception("Hls2RtspRouter is not supported."));
            }
        }
        catch (Exception error) {
            return RouterInitResult.failure(error);
        }
        return RouterInitResult.success();
    }

    /**
     * Stops and drops the router; a second call finds null and does nothing.
     */
    private void releaseRouter() {
        if (mRouter != null) {
            mRouter.stop();
            mRouter = null;
        }
    }

    /**
     * Called from the router's onReady. Replaces any earlier player, reads the duration, then
     * points a new MediaPlayer at the local RTSP URL with this object as every listener. It arms
     * the timeout and prepares asynchronously; any setup exception releases the partial player and
     * is reported.
     */
    private void prepareMediaPlayer() {
        // Drops a previous player so a repeated onReady leaves only one, and resets
        // mIsPlayerPrepared.
        releaseMediaPlayer();
        // The router's duration is scaled by 1000 and rounded, so 12.5 becomes 12500.
        mCachedDurationMs = Math.round(mRouter.getDuration() * 1000.0f);

        mPlayer = new MediaPlayer();
        try {
            // The player reads the router's local stream, never mMediaUrl directly.
            mPlayer.setDataSource(ROUTER_LOCAL_URL);
            mPlayer.setDisplay(mSurfaceView.getHolder());
            mPlayer.setScreenOnWhilePlaying(true);
            mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mPlayer.setOnBufferingUpdateListener(this);
            mPlayer.setOnSeekCompleteListener(this);
            mPlayer.setOnCompletionListener(this);
            mPlayer.setOnPreparedListener(this);
            mPlayer.setOnInfoListener(this);
            mPlayer.setOnVideoSizeChangedListener(this);
            mPlayer.setOnErrorListener(this);

            // Armed before prepareAsync so a prepare that never completes is still reported;
            // onPrepared removes it.
            scheduleTimeoutCheck();

            // Returns at once; the result arrives through onPrepared or onError.
            mPlayer.prepareAsync();

        }
        catch (Exception error) {
            mPlayer.release();
            mPlayer = null;

            Log.e(TAG, "compat hls -> prepareMediaPlayer(), ", error);
            mListener.onError("CompatHlsPlayer.prepareMediaPlayer", error);
        }
    }

    private void scheduleTimeoutCheck() {
        mHandler.sendEmptyMessageDelayed(MSG_MEDIA_PREPARE_TIMEOUT, MEDIA_PREPARE_TIMEOUT_IN_MILLIS);
    }

    /**
     * Ends the router's resume monitor before the player it watches is released, stops the player
     * only if it is playing, and clears the prepared flag even when no player exists.
     */
    private void releaseMediaPlayer() {
        if (mRouter != null) {
            mRouter.termResumeMonitor();
        }
        if (mPlayer != null) {
            mPlayer.setDisplay(null);
            if (mPlayer.isPlaying()) {
                mPlayer.stop();
            }
            mPlayer.release();
            mPlayer = null;
        }
        mIsPlayerPrepared = false;
    }


    @Override
    public void seekTo(long positionMs) {
        // The int cast wraps positions above Integer.MAX_VALUE milliseconds.
        mCachedSeekPositionMs = (int)positionMs;
        // Before preparation the position is only cached: getCurrentPosition reports it, but no
        // seek is issued.
        if (mPlayer != null && mIsPlayerPrepared) {
            // The monitor is started with false here and with true in onPrepared; its later
            // onPlaybackResume clears the cached position and ends buffering.
            mRouter.startResumeMonitor(mPlayer, false);
            seekToInternal(mCachedSeekPositionMs);
            mListener.onBufferingStarted();
        }
    }

    /**
     * Caches the target and posts it in arg1, so about one second later the handler calls seekTo
     * with the same value.
     */
    private void seekToDelayed(int positionMs) {
        mCachedSeekPositionMs = positionMs;
        Message msg = mHandler.obtainMessage(MSG_SEEK_TO_POSITION, positionMs, 0);
        mHandler.sendMessageDelayed(msg, SEEK_TO_DELAY_IN_MILLIS);
    }

    @Override
    public void startSeekTo(long positionMs) {
        // Only recorded here; maybeStartPlayback applies it after the player first starts.
        mStartSeekPositionMs = (int)positionMs;
    }

    @Override
    public long getCurrentPosition() {
        final int positionMs;
        // A pending seek wins: after seekTo(5000), 5000 is reported until the router signals
        // resume, whatever the player says.
        if (mCachedSeekPositionMs != UNKNOWN_MS) {
            positionMs = mCachedSeekPositionMs;
        }
        else {
            if (mPlayer != null && mIsPlayerPrepared) {
                positionMs = mPlayer.getCurrentPosition();
            }
            else {
                // Not prepared and no pending seek gives 0.
                positionMs = 0;
            }
        }
        return positionMs;
    }

    @Override
    public long getDuration() {
        // An unknown duration is reported as 0.
        return mCachedDurationMs == UNKNOWN_MS ? 0 : mCachedDurationMs;
    }

    @Override
    public void play() {
        // Calls before onPrepared are dropped, not queued.
        if (mPlayer != null && mIsPlayerPrepared) {
            mPlayer.start();
        }
    }

    @Override
    public void pause() {
        if (mPlayer != null && mIsPlayerPrepared) {
            mPlayer.pause();
        }
    }

    @Override
    public boolean isPlaying() {
        return mPlayer != null && mIsPlayerPrepared && mPlayer.isPlaying();
    }

    @Override
    public int getBufferedPercentage() {
        // Always 0, since onBufferingUpdate discards the framework's percentage.
        return 0;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
    }

    /**
     * The end of a seek is reported through the router's onPlaybackResume instead of here.
     */
    @Override
    public void onSeekComplete(MediaPlayer mp) {
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        mListener.onPlaybackCompleted();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.e(TAG, "compat hls -> onError(), what = " + what + ", extra = " + extra);
        Exception error = new Exception("Framework MediaPlayer throws onError(): what = " + what +
                ", extra = " + extra);
        mListener.onError("CompatHlsPlayer.MediaPlayer.OnErrorListener", error);
        // Returning true marks the error as handled, so the framework does not follow it with
        // onCompletion.
        return true;
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        // The rendering-start info exists only from API 17; on older versions
        // onPlaybackResumedInternal reports the start.
        if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START && Build.VERSION.SDK_INT >= 17) {
            mListener.onPlaybackStarted();
        }
        if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
            mListener.onBufferingStarted();
        }
        if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
            mListener.onBufferingEnded();
        }
        return true;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // The prepare timeout is cancelled first so it cannot fire after a successful prepare.
        mHandler.removeMessages(MSG_MEDIA_PREPARE_TIMEOUT);
        mRouter.startResumeMonitor(mPlayer, true);
        mIsPlayerPrepared = true;
        // Starts playback only if the surface is already valid; otherwise onSurfaceCreated does
        // it.
        maybeStartPlayback();
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        // The ratio is width over height, so 1280x720 gives about 1.78; a zero height gives 1.0.
        mSurfaceView.setVideoWidthHeightRatio(height == 0 ? 1.0f : (float)width / height);
    }

    /**
     * Runs from the handler when onPrepared did not arrive in time; the message shows the limit in
     * milliseconds.
     */
    private void onTimeoutError() {
        Log.e(TAG, "compat hls -> onTimeoutError()");
        Exception error = new Exception("MediaPlayer preparation timeout [" +
                MEDIA_PREPARE_TIMEOUT_IN_MILLIS + "] error.");
        mListener.onError("CompatHlsPlayer.onTimeoutError", error);
    }

    /**
     * Runs on the handler thread after the router reports resume. Clearing the cached seek makes
     * getCurrentPosition read the player again, and the buffering-ended call pairs with the one
     * seekTo started.
     */
    private void onPlaybackResumedInternal() {
        mCachedSeekPositionMs = UNKNOWN_MS;
        mListener.onBufferingEnded();
        // Below API 17 there is no rendering-start info event, so playback start is reported here.
        if (Build.VERSION.SDK_INT < 17) {
            mListener.onPlaybackStarted();
        }
    }

    private void maybeStartPlayback() {
        // No surface or an invalid one means waiting for onSurfaceCreated.
        final Surface surface = mSurfaceView.getHolder().getSurface();
        // The isPlaying check stops a second start when both onPrepared and onSurfaceCreated get
        // here.
        if (surface != null && surface.isValid() && mPlayer != null && mIsPlayerPrepared && !mPlayer.isPlaying()) {
            mPlayer.start();

            // The start position is applied once, one second after starting, and is reset so later
            // calls do not seek again.
            if (mStartSeekPositionMs != UNKNOWN_MS) {
                seekToDelayed(mStartSeekPositionMs);
                mStartSeekPositionMs = UNKNOWN_MS;
            }
        }
    }

    private void seekToInternal(int positionMs) {
        mPlayer.seekTo(positionMs);
    }

    /**
     * Router callbacks: onReady builds the MediaPlayer, onRejected is reported as an error,
     * onPlaybackResume is posted to the handler, and reset and bandwidth changes are ignored.
     */
    private Hls2RtspRouterListener mRouterListener = new Hls2RtspRouterListener() {
        public void onReset() {
        }

        public void onReady() {
            // Each onReady builds a fresh MediaPlayer and releases the current one.
            prepareMediaPlayer();
        }

        public void onChangeBandwidth(int bandwidth) {
        }

        public void onRejected(int code) {
            Log.e(TAG, "compat hls -> onRejected(), code = " + code);
            Exception error = new Exception("Hls2RtspRouter throws onRejected(): code = " + code);
            mListener.onError("Hls2RtspRouterListener.onRejected", error);
        }

        public void onPlaybackResume() {
            // Posted so the resume work runs on the handler's looper thread.
            mHandler.sendEmptyMessage(MSG_PLAYBACK_RESUMED);
        }
    };

    /**
     * Message codes handled by MessageHandler.
     */
    private static final int MSG_MEDIA_PREPARE_TIMEOUT  = 1;
    private static final int MSG_PLAYBACK_RESUMED       = 2;
    private static final int MSG_SEEK_TO_POSITION       = 3;

    private static class MessageHandler extends Handler {

        private final WeakReference<SeltaRaHlsPlayer> mPlayer;

        private MessageHandler(SeltaRaHlsPlayer player) {
            mPlayer = new WeakReference<SeltaRaHlsPlayer>(player);
        }

        @Override
        public void handleMessage(Message msg) {
            final SeltaRaHlsPlayer player = mPlayer.get();
            // The player has been collected, so the message is dropped.
            if (player == null) {
                return;
            }
            switch (msg.what) {
                case MSG_MEDIA_PREPARE_TIMEOUT:
                    player.onTimeoutError();
                    break;

                case MSG_PLAYBACK_RESUMED:
                    player.onPlaybackResumedInternal();
                    break;

                case MSG_SEEK_TO_POSITION:
                    final int positionMs = msg.arg1;
                    // Goes through the public seekTo, so the seek is only issued if the player is
                    // prepared by then.
                    player.seekTo(positionMs);
                    break;
            }
        }

    }

    /**
     * Outcome of startRouter: a success flag plus, for failures, the exception to report.
     */
    private static class RouterInitResult {

        private boolean     success;
        private Exception   errorCause;

        private RouterInitResult(boolean success, Exception errorCause) {
            this.success    = success;
            this.errorCause = errorCause;
        }

        public static RouterInitResult success() {
            return new RouterInitResult(true, null);
        }

        public static RouterInitResult failure(Exception cause) {
            return new RouterInitResult(false, cause);
        }

        public boolean isSuccessful() {
            return success;
        }

        public Exception getErrorCause() {
            return errorCause;
        }

    }

}
