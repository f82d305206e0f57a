/*
 * Stand-in for ExoPlayer r1 (com.google.android.exoplayer.dash.mpd.Representation), not the library: a video representation's
 * Format (width, height, bandwidth).
 */
package com.google.android.exoplayer.dash.mpd;

import com.google.android.exoplayer.chunk.Format;
import com.google.android.exoplayer.chunk.FormatWrapper;

public final class Representation implements FormatWrapper {

    public final Format format;

    public Representation(Format format) {
        this.format = format;
    }

    @Override
    public Format getFormat() {
        return format;
    }
}
