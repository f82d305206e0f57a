/*
 * Fetches a DASH manifest and turns it into a video and an audio renderer that read from one
 * shared sample source. buildRenderers stores the callback and starts a single asynchronous
 * manifest load. The fetcher then calls either onSingleManifestError or onSingleManifest. On
 * success, the device-playable video representations are chosen and wrapped in a chunk source and
 * sample source, and both renderers are handed to the callback. Errors from the manifest load or
 * the decoder query are reported through onRenderersError instead.
 */
package net.obretro.player.exo;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.MediaCodec;
import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer.DefaultLoadControl;
import com.google.android.exoplayer.LoadControl;
import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecUtil;
import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.android.exoplayer.chunk.ChunkSampleSource;
import com.google.android.exoplayer.chunk.VideoFormatSelectorUtil;
import com.google.android.exoplayer.dash.DashChunkSource;
import com.google.android.exoplayer.dash.mpd.MediaPresentationDescription;
import com.google.android.exoplayer.dash.mpd.MediaPresentationDescriptionParser;
import com.google.android.exoplayer.upstream.DataSource;
import com.google.android.exoplayer.upstream.DefaultAllocator;
import com.google.android.exoplayer.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer.upstream.DefaultUriDataSource;
import com.google.android.exoplayer.util.ManifestFetcher;

import java.io.IOException;

import net.obretro.player.utils.PlayerUtils;

/**
 * Builds ExoPlayer video and audio renderers for a DASH URL. As for HLS, the manifest is fetched
 * first, and the renderers are built only once it arrives, via the ManifestCallback methods.
 */
public class DashRendererBuilder implements RendererBuilder,
        ManifestFetcher.ManifestCallback<MediaPresentationDescription> {

    /**
     * Buffer memory is BUFFER_SEGMENT_SIZE * BUFFER_SEGMENTS = 64 KiB * 256 = 16 MiB, as for HLS.
     */
    private static final int BUFFER_SEGMENT_SIZE = 64 * 1024;
    private static final int BUFFER_SEGMENTS = 256;

    private final String mManifestUrl;
    private final String mUserAgent;
    private final Context mContext;
    private final Handler mMainHandler;
    private final MediaCodecVideoTrackRenderer.EventListener mVideoTrackEventListener;
    private final boolean mIsHdEnabled;

    /**
     * Set only by buildRenderers and dereferenced by both manifest callbacks, so buildRenderers
     * must run before either can fire.
     */
    private RendererBuilderCallback callback;

    public DashRendererBuilder(Context context,
                               Handler eventHandler,
                               MediaCodecVideoTrackRenderer.EventListener eventListener,
                               Uri uri,
                               boolean isHdEnabled) {
        mContext = context;
        mMainHandler = eventHandler;
        mVideoTrackEventListener = eventListener;
        mManifestUrl = uri.toString();
        mIsHdEnabled = isHdEnabled;
        // Computed once and sent with both the manifest request and the media chunk requests.
        mUserAgent = PlayerUtils.getUserAgent(context);
    }

    @Override
    public void buildRenderers(RendererBuilderCallback callback) {
        // Stored before the load starts, because the manifest result is delivered asynchronously
        // and needs the callback.
        this.callback = callback;

        MediaPresentationDescriptionParser parser = new MediaPresentationDescriptionParser();
        ManifestFetcher<MediaPresentationDescription> manifestFetcher =
                new ManifestFetcher<MediaPresentationDescription>(mManifestUrl,
                        new DefaultUriDataSource(mContext, mUserAgent), parser);
        // The result comes back on the looper of mMainHandler.
        manifestFetcher.singleLoad(mMainHandler.getLooper(), this);
    }

    @Override
    public void onSingleManifestError(IOException e) {
        callback.onRenderersError(e);
    }

    @TargetApi(16)
    @Override
    public void onSingleManifest(MediaPresentationDescription manifest) {
        int[] videoRepresentations;
        try {
            // representations supported by the device, HD ones only when HD is enabled
            videoRepresentations = VideoFormatSelectorUtil.selectVideoFormatsForDefaultDisplay(mContext,
                    manifest.representations, null, !mIsHdEnabled);
        } catch (MediaCodecUtil.DecoderQueryException e) {
            callback.onRenderersError(e);
            // Returning here means no renderers are built, so the callback gets exactly one
            // outcome: an error or a pair of renderers.
            return;
        }

        // The allocator hands out blocks of BUFFER_SEGMENT_SIZE bytes, and the load control
        // decides when more chunks are loaded into them.
        LoadControl loadControl = new DefaultLoadControl(new DefaultAllocator(BUFFER_SEGMENT_SIZE));
        // The bandwidth meter is passed to the data source so that chunk transfers made through it
        // are measured.
        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
        DataSource dataSource = new DefaultUriDataSource(mContext, bandwidthMeter, mUserAgent);

        // Only the representation indices selected above are loaded from the manifest.
        DashChunkSource chunkSource = new DashChunkSource(dataSource, manifest, videoRepresentations);
        // The third argument caps buffered media at 64 KiB * 256 = 16 MiB.
        ChunkSampleSource sampleSource = new ChunkSampleSource(chunkSource, loadControl,
                BUFFER_SEGMENT_SIZE * BUFFER_SEGMENTS);

        // Same joining time (5000 ms) and dropped-frame threshold (50) as the HLS and MP4 builders.
        MediaCodecVideoTrackRenderer videoRenderer = new MediaCodecVideoTrackRenderer(sampleSource,
                MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT, 5000,
                mMainHandler, mVideoTrackEventListener, 50);
        // This renderer reads the same sample source as the video renderer, so both tracks come
        // from the same loaded chunks.
        MediaCodecAudioTrackRenderer audioRenderer = new MediaCodecAudioTrackRenderer(sampleSource);

        callback.onRenderers(videoRenderer, audioRenderer);
    }
}
