/*
 * Stand-in for ExoPlayer r1 (com.google.android.exoplayer.hls.Variant), not the library: a master playlist entry, its URL and
 * Format (BANDWIDTH, RESOLUTION).
 */
package com.google.android.exoplayer.hls;

import com.google.android.exoplayer.chunk.Format;
import com.google.android.exoplayer.chunk.FormatWrapper;

public final class Variant implements FormatWrapper {

    public final String url;
    public final Format format;

    public Variant(String url, Format format) {
        this.url = url;
        this.format = format;
    }

    @Override
    public Format getFormat() {
        return format;
    }
}
