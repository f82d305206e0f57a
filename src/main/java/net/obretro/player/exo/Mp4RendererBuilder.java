/*
 * Builds the renderers for a single MP4 file or stream straight away, without fetching any
 * manifest first. An extractor sample source reads the URI through a data source tied to a
 * bandwidth meter and parses it with the MP4 extractor made in the constructor. That one source
 * feeds both a video and an audio renderer, which are handed to the callback before buildRenderers
 * returns; nothing is ever reported through onRenderersError.
 */
package net.obretro.player.exo;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.MediaCodec;
import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.android.exoplayer.extractor.Extractor;
import com.google.android.exoplayer.extractor.ExtractorSampleSource;
import com.google.android.exoplayer.extractor.mp4.Mp4Extractor;
import com.google.android.exoplayer.upstream.Allocator;
import com.google.android.exoplayer.upstream.DataSource;
import com.google.android.exoplayer.upstream.DefaultAllocator;
import com.google.android.exoplayer.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer.upstream.DefaultUriDataSource;

import net.obretro.player.utils.PlayerUtils;

public class Mp4RendererBuilder implements RendererBuilder {

    /**
     * Allocator block size; with BUFFER_SEGMENT_COUNT it gives the sample source a buffer of 64
     * KiB × 160 = 10 MiB.
     */
    private static final int BUFFER_SEGMENT_SIZE = 64 * 1024;
    private static final int BUFFER_SEGMENT_COUNT = 160;

    private final String mUserAgent;
    private final Uri uri;
    private final Extractor extractor;
    private final Handler mMainHandler;
    private final MediaCodecVideoTrackRenderer.EventListener mVideoTrackEventListener;
    private final Context mContext;

    public Mp4RendererBuilder(Context context,
                              Handler mainHandler,
                              MediaCodecVideoTrackRenderer.EventListener videoTrackEventListener,
                              Uri uri) {
        mContext = context;
        mMainHandler = mainHandler;
        mVideoTrackEventListener = videoTrackEventListener;
        this.uri = uri;
        // One extractor per builder, passed to the sample source in buildRenderers.
        extractor = new Mp4Extractor();
        mUserAgent = PlayerUtils.getUserAgent(context);
    }

    @TargetApi(16)
    @Override
    public void buildRenderers(RendererBuilderCallback callback) {
        Allocator allocator = new DefaultAllocator(BUFFER_SEGMENT_SIZE);
        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
        DataSource dataSource = new DefaultUriDataSource(mContext, bandwidthMeter, mUserAgent);
        ExtractorSampleSource sampleSource = new ExtractorSampleSource(uri, dataSource, extractor,
                allocator, BUFFER_SEGMENT_SIZE * BUFFER_SEGMENT_COUNT);
        // No DRM session manager and no frame release time helper are given; 5000 is the allowed
        // joining time in milliseconds and 50 the dropped-frame count at which the listener is
        // notified.
        MediaCodecVideoTrackRenderer videoRenderer = new MediaCodecVideoTrackRenderer(
                sampleSource, null, true,
                MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT,
                5000, null, mMainHandler, mVideoTrackEventListener, 50);
        MediaCodecAudioTrackRenderer audioRenderer = new MediaCodecAudioTrackRenderer(
                sampleSource);

        callback.onRenderers(videoRenderer, audioRenderer);
    }

}
