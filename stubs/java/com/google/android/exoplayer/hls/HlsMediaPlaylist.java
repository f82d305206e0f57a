/*
 * Stand-in for ExoPlayer r1 (com.google.android.exoplayer.hls.HlsMediaPlaylist), not the library: the total of its #EXTINF
 * durations and whether it is live (no #EXT-X-ENDLIST).
 */
package com.google.android.exoplayer.hls;

public final class HlsMediaPlaylist extends HlsPlaylist {

    public final long durationMs;
    public final boolean live;

    public HlsMediaPlaylist(String baseUri, long durationMs, boolean live) {
        super(baseUri);
        this.durationMs = durationMs;
        this.live = live;
    }
}
