/*
 * Stand-in for ExoPlayer r1 (com.google.android.exoplayer.hls.HlsPlaylist), not the library: the base of the master and media
 * playlists, with the URL they were read from.
 */
package com.google.android.exoplayer.hls;

public abstract class HlsPlaylist {

    public final String baseUri;

    protected HlsPlaylist(String baseUri) {
        this.baseUri = baseUri;
    }
}
