/*
 * Loads an HLS playlist once from the media URL and turns it into a video renderer and an audio
 * renderer that read from one shared HLS sample source. For a master playlist it first narrows the
 * variants to those the device can decode and, when HD is off, also drops variants whose bitrate
 * Utils.isHdStream flags. buildRenderers must be called first: it stores the callback and starts
 * the fetch. The fetch later calls onSingleManifest or onSingleManifestError, and both report
 * through that stored callback.
 */
package net.obretro.player.exo;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.MediaCodec;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import com.google.android.exoplayer.DefaultLoadControl;
import com.google.android.exoplayer.LoadControl;
import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecUtil;
import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.android.exoplayer.chunk.FormatWrapper;
import com.google.android.exoplayer.chunk.VideoFormatSelectorUtil;
import com.google.android.exoplayer.hls.HlsChunkSource;
import com.google.android.exoplayer.hls.HlsMasterPlaylist;
import com.google.android.exoplayer.hls.HlsPlaylist;
import com.google.android.exoplayer.hls.HlsPlaylistParser;
import com.google.android.exoplayer.hls.HlsSampleSource;
import com.google.android.exoplayer.hls.Variant;
import com.google.android.exoplayer.upstream.DataSource;
import com.google.android.exoplayer.upstream.DefaultAllocator;
import com.google.android.exoplayer.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer.upstream.DefaultUriDataSource;
import com.google.android.exoplayer.util.ManifestFetcher;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.obretro.player.utils.PlayerUtils;
import net.obretro.player.utils.Utils;

public class HlsRendererBuilder implements RendererBuilder, ManifestFetcher.ManifestCallback<HlsPlaylist> {

    private static final String TAG = HlsRendererBuilder.class.getName();
    private static final boolean DEBUG = false;
    private static final boolean IS_STREAM_FILTERING_ENABLED = true;

    /**
     * Allocator segment size; multiplied by BUFFER_SEGMENTS it sets the sample source's buffer
     * size, 256 KiB × 64 = 16 MiB.
     */
    private static final int BUFFER_SEGMENT_SIZE = 256 * 1024;
    private static final int BUFFER_SEGMENTS = 64;

    private final String mMediaUrl;
    private final String mUserAgent;
    private final Context mContext;
    private final Handler mMainHandler;
    private final MediaCodecVideoTrackRenderer.EventListener mVideoTrackEventListener;
    private final boolean mIsAdaptiveEnabled;
    private final boolean mIsHdEnabled;

    /**
     * Set by buildRenderers and read by both manifest callbacks, so those callbacks rely on
     * buildRenderers having run first.
     */
    private RendererBuilderCallback callback;

    public HlsRendererBuilder(Context context,
                              Handler eventHandler,
                              MediaCodecVideoTrackRenderer.EventListener eventListener,
                              Uri uri,
                              boolean isAdaptiveEnabled,
                              boolean isHdEnabled) {
        mContext = context;
        mMainHandler = eventHandler;
        mVideoTrackEventListener = eventListener;
        // Kept as a string because both the playlist fetcher and the chunk source take the URL in
        // that form; a null uri throws here.
        mMediaUrl = uri.toString();
        mIsAdaptiveEnabled = isAdaptiveEnabled;
        mIsHdEnabled = isHdEnabled;
        mUserAgent = PlayerUtils.getUserAgent(context);
    }

    @Override
    public void buildRenderers(RendererBuilderCallback callback) {
        // Stored before the fetch starts because the result arrives later through this object's
        // ManifestCallback methods.
        this.callback = callback;

        HlsPlaylistParser parser = new HlsPlaylistParser();
        ManifestFetcher<HlsPlaylist> playlistFetcher = new ManifestFetcher<HlsPlaylist>(mMediaUrl,
                new DefaultUriDataSource(mContext, mUserAgent), parser);
        // Loads the playlist once, on the looper of the main handler, with this builder as the
        // callback for success or error.
        playlistFetcher.singleLoad(mMainHandler.getLooper(), this);
    }

    @Override
    public void onSingleManifestError(IOException e) {
        // A failed playlist load is passed on as the build error, and no renderers are produced.
        callback.onRenderersError(e);
    }

    @TargetApi(16)
    @Override
    public void onSingleManifest(HlsPlaylist manifest) {
        // Stays null for a media playlist and is handed to the chunk source unchanged; for a
        // master playlist it holds indexes into masterPlaylist.variants.
        int[] availableVariants = null;
        if (manifest instanceof HlsMasterPlaylist) {
            HlsMasterPlaylist masterPlaylist = (HlsMasterPlaylist) manifest;

            // The last argument asks the selector to leave out HD formats when HD is disabled; a
            // decoder query failure aborts the whole build and is reported instead.
            try {
                // determine available (supported by device) variants
                availableVariants =
                        VideoFormatSelectorUtil.selectVideoFormatsForDefaultDisplay(mContext,
                                masterPlaylist.variants, null, !mIsHdEnabled);
            } catch (MediaCodecUtil.DecoderQueryException e) {
                callback.onRenderersError(e);
                return;
            }

            // A second, bitrate-based pass on top of the selector's own HD filtering.
            if (!mIsHdEnabled) {
                // filter out HD variants
                availableVariants = filterOutHdVariants(masterPlaylist.variants, availableVariants);
            }

            if (DEBUG)
                traceVariants(masterPlaylist, availableVariants);
        }

        // The allocator hands out BUFFER_SEGMENT_SIZE blocks to the load control that governs
        // buffering for the sample source.
        LoadControl loadControl = new DefaultLoadControl(
                new DefaultAllocator(BUFFER_SEGMENT_SIZE));
        // The same meter feeds the data source and the chunk source, so measured download speed
        // can drive variant switching in adaptive mode.
        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
        DataSource dataSource = new DefaultUriDataSource(mContext, bandwidthMeter, mUserAgent);

        // adaptive mode 3 when adaptive playback is enabled, otherwise 0 (none)
        HlsChunkSource chunkSource = new HlsChunkSource(dataSource, mMediaUrl, manifest, bandwidthMeter,
                availableVariants,
                mIsAdaptiveEnabled ? 3 : 0,
                null);

        HlsSampleSource sampleSource = new HlsSampleSource(chunkSource, loadControl,
                BUFFER_SEGMENT_SIZE * BUFFER_SEGMENTS, true);

        // Both renderers read from the one sample source; 5000 is the allowed joining time in
        // milliseconds and 50 the dropped-frame count at which the listener is notified.
        MediaCodecVideoTrackRenderer videoRenderer = new MediaCodecVideoTrackRenderer(sampleSource,
                MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT, 5000,
                mMainHandler, mVideoTrackEventListener, 50);
        MediaCodecAudioTrackRenderer audioRenderer = new MediaCodecAudioTrackRenderer(sampleSource);

        // Video comes first and audio second, in the order of TYPE_VIDEO and TYPE_AUDIO.
        callback.onRenderers(videoRenderer, audioRenderer);
    }

    // ==============================================

    private static void traceVariants(HlsMasterPlaylist masterPlaylist,
                                      int[] availableVariants) {
        // A set of enabled indexes gives each variant a direct lookup; a null selection marks
        // every variant as enabled.
        Set<Integer> availableVariantSet = new HashSet<>();
        if (availableVariants != null) {
            for (int availableVariant : availableVariants) {
                availableVariantSet.add(availableVariant);
            }
        }
        List<Variant> variants = masterPlaylist.variants;
        for (int i = 0; i < variants.size(); i++) {
            Variant v = variants.get(i);
            // Integer division to kb/s, so a bitrate of 1500000 logs as 1500.
            int bitrate = v.getFormat().bitrate / 1000;
            boolean isEnabled = (availableVariants == null || availableVariantSet.contains(i));
            Log.d(TAG, "traceVariants(), variant #" + i + ", bitrate = " + bitrate
                    + " Kb/s, " + (isEnabled ? "enabled" : "disabled"));
        }
    }

    /**
     * @param variants all available variants
     * @param availableVariants subset of all variants, which are available
     *                  (supported by the device)
     * @return subset of availableVariants with HD variants filtered out,
     *         or availableVariants unchanged if no non-HD variant remains
     */
    private static int[] filterOutHdVariants(List<? extends FormatWrapper> variants,
                                             int[] availableVariants) {
        // Starts from the selector's indexes, or from every variant index when the selection is
        // null or empty, and keeps their order.
        List<Integer> remainingVariantIndexes = new ArrayList<>();
        if (availableVariants == null || availableVariants.length == 0) {
            for (int i = 0; i < variants.size(); i++) {
                remainingVariantIndexes.add(i);
            }
        } else {
            for (int i = 0; i < availableVariants.length; i++) {
                remainingVariantIndexes.add(availableVariants[i]);
            }
        }
        int index = 0;
        // Removes in place; index only advances when a variant is kept, so the entry that slides
        // into a removed slot is still checked. Example: variants at 500000, 1500000 and 3000000
        // b/s with selection [0, 2], and isHdStream true only for 3000000, leave [0].
        while (index < remainingVariantIndexes.size()) {
            int variantIndex = remainingVariantIndexes.get(index);
            FormatWrapper variant = variants.get(variantIndex);
            int bitrate = variant.getFormat().bitrate;
            if (Utils.isHdStream(bitrate)) {
                remainingVariantIndexes.remove(index);
            } else {
                index++;
            }
        }
        // When every candidate was HD the input selection comes back as is, which may be null or
        // empty if it was so on entry.
        if (remainingVariantIndexes.isEmpty()) {
            // nothing left after filtering: keep the original selection
            return availableVariants;
        }
        // Copies the surviving indexes into the int array form the chunk source takes.
        int[] result = new int[remainingVariantIndexes.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = remainingVariantIndexes.get(i);
        }
        return result;
    }
}
