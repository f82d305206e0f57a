/*
 * Runs HLS, DASH and MP4 playback through an ExoPlayer behind the PlayerWrapper interface. Callers
 * set the surface view, URI, HD flag, autoplay and listener, plus an optional start position, and
 * then call prepare. prepare creates the player, applies the pending seek and starts an
 * asynchronous renderer build chosen by the media type parsed from the URI. Playback needs both
 * the renderers (onRenderers) and a valid surface (onSurfaceCreated). Each path calls
 * maybeStartPlayback, and whichever comes last attaches the surface. mCallback marks the current
 * build request, so results from an older build, or one arriving after release, are ignored.
 */
package net.obretro.player.exo;

import android.media.MediaCodec;
import android.net.Uri;
import android.util.Log;
import android.view.Surface;

import com.google.android.exoplayer.ExoPlaybackException;
import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecTrackRenderer;
import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.android.exoplayer.audio.AudioTrack;

import net.obretro.player.MediaFragment;
import net.obretro.player.PlayerWrapper;
import net.obretro.player.utils.PlayerUtils;
import net.obretro.player.view.VideoSurfaceView;

public class AlphaExoPlayer implements PlayerWrapper, ExoPlayer.Listener, MediaCodecVideoTrackRenderer.EventListener,
        MediaCodecAudioTrackRenderer.EventListener {

    private static final String TAG = AlphaExoPlayer.class.getName();

    private static final boolean DEBUG = false;
    /**
     * Sentinel meaning no start position is pending in mStartSeekPositionMs.
     */
    private static final long UNKNOWN_MS = -1L;
    private final MediaFragment mFragment;

    private VideoSurfaceView mSurfaceView;
    private Uri mMediaUri;
    private boolean mIsHdEnabled;
    private boolean mAutoPlay;
    /**
     * Starts as the no-op listener, and setListener falls back to it on null, so listener calls
     * never need a null check.
     */
    private PlayerWrapperEventListener mListener = sDummyListener;


    private ExoPlayer mPlayer;
    private long mStartSeekPositionMs = UNKNOWN_MS;
    private RendererBuilderCallback mCallback;

    private MediaCodecVideoTrackRenderer mVideoRenderer;

    private static final PlayerWrapperEventListener sDummyListener = new PlayerWrapperEventListener() {
        @Override public void onPlaybackStarted() {}
        @Override public void onPlaybackCompleted() {}
        @Override public void onBufferingStarted() {}
        @Override public void onBufferingEnded() {}
        @Override public void onError(String tag, Exception e) {}
    };


    public AlphaExoPlayer(MediaFragment fragment) {
        mFragment = fragment;
    }


    // media types: 1 - HLS, 2 - MP4, 3 - DASH
    @Override
    public boolean isMediaTypeSupported(int mediaType) {
        return mediaType == PlayerUtils.MEDIA_TYPE_HLS || mediaType == PlayerUtils.MEDIA_TYPE_DASH || mediaType == PlayerUtils.MEDIA_TYPE_MP4;
    }

    @Override
    public void setSurfaceView(VideoSurfaceView surfaceView) {
        mSurfaceView = surfaceView;
    }

    @Override
    public void setDataSource(Uri uri) {
        mMediaUri = uri;
    }

    @Override
    public void setHdEnabled(boolean isHdEnabled) {
        mIsHdEnabled = isHdEnabled;
    }

    @Override
    public void setAutoPlay(boolean autoPlay) {
        mAutoPlay = autoPlay;
    }

    @Override
    public void setListener(PlayerWrapperEventListener listener) {
        mListener = listener == null? sDummyListener: listener;
    }

    @Override
    public void prepare() {
        // renderer count, min buffer ms, min rebuffer ms
        mPlayer = ExoPlayer.Factory.newInstance(RendererBuilder.RENDERER_COUNT, 1000, 5000);
        mPlayer.addListener(this);

        // The seek is set before renderers are prepared, so playback begins at the stored
        // position. Resetting it keeps a later prepare from repeating the seek.
        if (mStartSeekPositionMs != UNKNOWN_MS) {
            mPlayer.seekTo(mStartSeekPositionMs);
            mStartSeekPositionMs = UNKNOWN_MS;
        }

        // A fresh callback object per prepare. onRenderers and onRenderersError compare it by
        // identity to drop stale results.
        mCallback = new RendererCallback();

        int mediaType = PlayerUtils.parseMediaTypeFromUri(mMediaUri);
        // For an unknown type no renderers are built, so mVideoRenderer stays null and
        // maybeStartPlayback never starts playback.
        if (mediaType == PlayerUtils.MEDIA_TYPE_UNKNOWN) {
            Exception e = new Exception("Unknown media type: "+mMediaUri);
            mListener.onError("AlphaHlsPlayer.prepare", e);
        } else {
            RendererBuilder builder = getRendererBuilder(mediaType);
            builder.buildRenderers(mCallback);
        }
    }

    @Override
    public void release() {
        // Clearing mCallback makes a renderer build still running when release is called hand its
        // result to a callback that no longer matches, so it is ignored.
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
        mCallback = null;
        mVideoRenderer = null;
    }

    @Override
    public void onSurfaceCreated() {
        maybeStartPlayback();
    }

    @Override
    public void onSurfaceDestroyed() {
        // A null surface detaches the decoder. The blocking send waits until the player thread has
        // handled it, so the decoder stops drawing before the surface is destroyed. release clears
        // mVideoRenderer, which also covers the case where mPlayer is null.
        if (mVideoRenderer != null) {
            // message 1: set surface
            mPlayer.blockingSendMessage(mVideoRenderer, MediaCodecVideoTrackRenderer.MSG_SET_SURFACE, null);
        }
    }

    @Override
    public void seekTo(long positionMs) {
        if (mPlayer != null) {
            mPlayer.seekTo(positionMs);
        }
    }

    @Override
    public void startSeekTo(long positionMs) {
        // Takes effect only at the next prepare; it does not move a player that is already
        // prepared.
        mStartSeekPositionMs = positionMs;
    }

    @Override
    public long getCurrentPosition() {
        // Before prepare or after release, position, duration and buffered percentage all read as
        // 0.
        return mPlayer == null? 0: mPlayer.getCurrentPosition();
    }

    @Override
    public long getDuration() {
        return mPlayer == null? 0: mPlayer.getDuration();
    }

    @Override
    public void play() {
        if (mPlayer != null) {
            mPlayer.setPlayWhenReady(true);
        }
    }

    @Override
    public void pause() {
        if (mPlayer != null) {
            mPlayer.setPlayWhenReady(false);
        }
    }

    @Override
    public boolean isPlaying() {
        // Reports the play-when-ready flag, so it is true while buffering, not just while frames
        // are rendering.
        return mPlayer != null && mPlayer.getPlayWhenReady();
    }

    @Override
    public int getBufferedPercentage() {
        return mPlayer == null? 0: mPlayer.getBufferedPercentage();
    }

    // internal methods ----------------------------------------------------------------------------

    private RendererBuilder getRendererBuilder(int mediaType) {
        RendererBuilder builder = null;
        switch (mediaType) {
            case PlayerUtils.MEDIA_TYPE_HLS:
                // Each builder gets the main handler and this object as the renderer event
                // listener, so video size and drawn-to-surface events come back here.
                builder = new HlsRendererBuilder(mFragment.getActivity(), mFragment.getMainHandler(), this, mMediaUri, true, mIsHdEnabled);
                break;
            case PlayerUtils.MEDIA_TYPE_DASH:
                builder = new DashRendererBuilder(mFragment.getActivity(), mFragment.getMainHandler(), this, mMediaUri, mIsHdEnabled);
                break;
            case PlayerUtils.MEDIA_TYPE_MP4:
                builder = new Mp4RendererBuilder(mFragment.getActivity(), mFragment.getMainHandler(), this, mMediaUri);
                break;
            default:
                break;
        }
        return builder;
    }

    // callback ------------------------------------------------------------------------------------

    private void onRenderers(RendererBuilderCallback callback, MediaCodecVideoTrackRenderer videoRenderer, 
            MediaCodecAudioTrackRenderer audioRenderer) {
        // Example: prepare is called twice and the first build finishes late. Its callback no
        // longer equals mCallback, so its renderers are discarded.
        if (mCallback != callback) {
            return;
        }
        mCallback = null;
        mVideoRenderer = videoRenderer;
        // The video renderer is kept so the surface can later be set on it, or cleared in
        // onSurfaceDestroyed.
        mPlayer.prepare(videoRenderer, audioRenderer);
        maybeStartPlayback();
    }

    protected void onRenderersError(RendererBuilderCallback callback, Exception e) {
        if (mCallback != callback) {
            return;
        }
        mCallback = null;
        Log.e(TAG, "exo hls -> onRenderersError(), ", e);
        mListener.onError("AlphaHlsPlayer.onRenderersError", e);
    }

    private void maybeStartPlayback() {
        // mSurfaceView must be set before prepare or onSurfaceCreated; it is dereferenced without
        // a check.
        Surface surface = mSurfaceView.getHolder().getSurface();
        // Returns early until both renderers and a valid surface exist. The second of the two
        // events to arrive gets past this check.
        if ((mVideoRenderer == null) || (surface == null) || (!surface.isValid())) {
            return;
        }

        // message 1: set surface
        mPlayer.sendMessage(mVideoRenderer, MediaCodecVideoTrackRenderer.MSG_SET_SURFACE, surface);
        // Without autoplay the player stays prepared but paused until play() is called.
        if (mAutoPlay) {
            mPlayer.setPlayWhenReady(true);
        }
    }

    // implementation: RendererCallback
    private final class RendererCallback implements RendererBuilderCallback {
        @Override
        public void onRenderers(MediaCodecVideoTrackRenderer videoRenderer, 
                MediaCodecAudioTrackRenderer audioRenderer) {
            // Passes itself along so the outer class can check this is still the current build
            // request.
            AlphaExoPlayer.this.onRenderers(this, videoRenderer, audioRenderer);
        }
        @Override
        public void onRenderersError(Exception e) {
            AlphaExoPlayer.this.onRenderersError(this, e);
        }
    }

    // implementation: ExoPlayer Listeners ---------------------------------------------------------

    // ExoPlayer.Listener
    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        // ENDED maps to completed, and BUFFERING or PREPARING to buffering started. Every other
        // state, such as IDLE or READY, maps to buffering ended, so that event can fire
        // repeatedly, for instance on each play/pause while READY.
        if (playbackState == ExoPlayer.STATE_ENDED) {
            mListener.onPlaybackCompleted();
        } else if (playbackState == ExoPlayer.STATE_BUFFERING || playbackState == ExoPlayer.STATE_PREPARING) {
            mListener.onBufferingStarted(); 
        } else {
            mListener.onBufferingEnded();
        }
    }

    // ExoPlayer.Listener
    @Override
    public void onPlayerError(ExoPlaybackException ex) {
        Log.e(TAG, "exo hls -> onPlayerError(), ", ex);
        mListener.onError("AlphaHlsPlayer.onPlayerError", ex);
    }

    // ExoPlayer.Listener
    @Override
    public void onPlayWhenReadyCommitted() {}

    // MediaCodecVideoTrackRenderer.EventListener
    @Override
    public void onVideoSizeChanged(int width, int height, float pixelWidthHeightRatio) {
        // Display aspect ratio, for example 1920 × 1.0 / 1080 ≈ 1.78. A zero height would divide
        // by zero, so it yields 1 instead.
        mSurfaceView.setVideoWidthHeightRatio(height == 0 ? 1 : (width * pixelWidthHeightRatio) / height);
    }

    // MediaCodecVideoTrackRenderer.EventListener
    @Override
    public void onDrawnToSurface(Surface surface) {
        // Playback is reported as started when a frame is drawn, not when play is requested.
        mListener.onPlaybackStarted();
    }


    // do nothing

    // MediaCodecVideoTrackRenderer.EventListener
    @Override
    public void onDroppedFrames(int count, long elapsed) {}

    // MediaCodecTrackRenderer.EventListener
    @Override
    public void onDecoderInitialized(String decoderName, long elapsedRealtimeMs, long initializationDurationMs) {}

    // MediaCodecTrackRenderer.EventListener
    @Override
    public void onDecoderInitializationError(MediaCodecTrackRenderer.DecoderInitializationException e) {}

    // MediaCodecTrackRenderer.EventListener
    @Override
    public void onCryptoError(MediaCodec.CryptoException e) {}

    // MediaCodecAudioTrackRenderer.EventListener
    @Override
    public void onAudioTrackInitializationError(AudioTrack.InitializationException e) {}

    // MediaCodecAudioTrackRenderer.EventListener
    @Override
    public void onAudioTrackWriteError(AudioTrack.WriteException e) {}
}
