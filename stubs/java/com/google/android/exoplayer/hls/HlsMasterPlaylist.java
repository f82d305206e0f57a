/*
 * Stand-in for ExoPlayer r1 (com.google.android.exoplayer.hls.HlsMasterPlaylist), not the library: the variants list.
 */
package com.google.android.exoplayer.hls;

import java.util.List;

public final class HlsMasterPlaylist extends HlsPlaylist {

    public final List<Variant> variants;

    public HlsMasterPlaylist(String baseUri, List<Variant> variants) {
        super(baseUri);
        this.variants = variants;
    }
}
