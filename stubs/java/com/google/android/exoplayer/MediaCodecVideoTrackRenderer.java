/*
 * Stand-in for ExoPlayer r1 (com.google.android.exoplayer.MediaCodecVideoTrackRenderer), not the library. Supports its two
 * constructors, message 1 (set surface, may be null) and the EventListener: once the player is ready and a surface
 * is set, it tells onVideoSizeChanged (when the source knows the format's size) and onDrawnToSurface, once per surface.
 */
package com.google.android.exoplayer;

import android.os.Handler;
import android.view.Surface;

import com.google.android.exoplayer.chunk.Format;
import com.google.android.exoplayer.drm.DrmSessionManager;

public class MediaCodecVideoTrackRenderer extends MediaCodecTrackRenderer {

    public static final int MSG_SET_SURFACE = 1;

    public interface EventListener extends MediaCodecTrackRenderer.EventListener {
        void onDroppedFrames(int count, long elapsed);

        void onVideoSizeChanged(int width, int height, float pixelWidthHeightRatio);

        void onDrawnToSurface(Surface surface);
    }

    private final Handler mEventHandler;
    private final EventListener mEventListener;
    private Surface mSurface;
    private boolean mReady;
    private boolean mDrawn;

    public MediaCodecVideoTrackRenderer(SampleSource source, int videoScalingMode, long allowedJoiningTimeMs,
            Handler eventHandler, EventListener eventListener, int maxDroppedFrameCountToNotify) {
        this(source, null, true, videoScalingMode, allowedJoiningTimeMs, null, eventHandler, eventListener,
                maxDroppedFrameCountToNotify);
    }

    public MediaCodecVideoTrackRenderer(SampleSource source, DrmSessionManager drmSessionManager,
            boolean playClearSamplesWithoutKeys, int videoScalingMode, long allowedJoiningTimeMs,
            FrameReleaseTimeHelper frameReleaseTimeHelper, Handler eventHandler, EventListener eventListener,
            int maxDroppedFrameCountToNotify) {
        // Only the source, handler and listener are kept, unlike the library, which uses the DRM
        // manager, scaling mode, joining time and dropped-frame count; onDroppedFrames and
        // onDecoderInitialized are never called here.
        super(source);
        mEventHandler = eventHandler;
        mEventListener = eventListener;
    }

    @Override
    void onReady() {
        mReady = true;
        maybeDraw();
    }

    @Override
    public void handleMessage(int messageType, Object message) {
        if (messageType == MSG_SET_SURFACE) {
            mSurface = (Surface) message;
            mDrawn = false;
            maybeDraw();
        }
    }

    private void maybeDraw() {
        if (!mReady || mSurface == null || mDrawn) {
            return;
        }
        mDrawn = true;
        final Surface surface = mSurface;
        final Format format = source.getFormat();
        mEventHandler.post(() -> {
            if (format != null && format.width > 0 && format.height > 0) {
                // The ratio is always 1 here, unlike the library, which reports the decoded
                // format's pixel aspect ratio.
                mEventListener.onVideoSizeChanged(format.width, format.height, 1f);
            }
            mEventListener.onDrawnToSurface(surface);
        });
    }
}
