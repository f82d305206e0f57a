/*
 * Stand-in for ExoPlayer r1 (com.google.android.exoplayer.hls.HlsChunkSource), not the library: the constructor, holding the
 * playlist. On prepare it reads the media playlist (for a master playlist, the first selected variant's, whose Format
 * becomes the video format) and gives its duration; live playlists have none.
 */
package com.google.android.exoplayer.hls;

import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.chunk.Format;
import com.google.android.exoplayer.upstream.BandwidthMeter;
import com.google.android.exoplayer.upstream.DataSource;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.List;

public class HlsChunkSource {

    private final DataSource mDataSource;
    private final HlsPlaylist mPlaylist;
    private final int[] mVariantIndices;
    private Format mFormat;

    // audioCapabilities: always null here, so the stand-in leaves its type open
    public HlsChunkSource(DataSource dataSource, String playlistUrl, HlsPlaylist playlist, BandwidthMeter bandwidthMeter,
            int[] variantIndices, int adaptiveMode, Object audioCapabilities) {
        mDataSource = dataSource;
        mPlaylist = playlist;
        mVariantIndices = variantIndices;
    }

    long prepare() throws IOException {
        HlsPlaylist playlist = mPlaylist;
        if (playlist instanceof HlsMasterPlaylist) {
            if (mVariantIndices != null && mVariantIndices.length == 0) {
                throw new IOException("No variant to play");
            }
            List<Variant> variants = ((HlsMasterPlaylist) playlist).variants;
            // Always the first selected variant; the library switches variants by measured
            // bandwidth.
            Variant variant = variants.get(mVariantIndices == null ? 0 : mVariantIndices[0]);
            mFormat = variant.getFormat();
            String url = new URL(new URL(playlist.baseUri), variant.url).toString();
            try (InputStream in = mDataSource.open(url)) {
                playlist = new HlsPlaylistParser().parse(url, in);
            }
            if (!(playlist instanceof HlsMediaPlaylist)) {
                throw new IOException("Not a media playlist: " + url);
            }
        }
        HlsMediaPlaylist mediaPlaylist = (HlsMediaPlaylist) playlist;
        return mediaPlaylist.live ? ExoPlayer.UNKNOWN_TIME : mediaPlaylist.durationMs;
    }

    Format getFormat() {
        return mFormat;
    }
}
