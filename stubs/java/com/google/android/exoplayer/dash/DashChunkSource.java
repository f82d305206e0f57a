/*
 * Stand-in for ExoPlayer r1 (com.google.android.exoplayer.dash.DashChunkSource), not the library: the (DataSource,
 * MediaPresentationDescription, int[] representation indices) constructor of the stand-in. The manifest is already
 * loaded, so prepare opens nothing: it gives the presentation duration, and the first selected representation's
 * Format is the video format.
 */
package com.google.android.exoplayer.dash;

import com.google.android.exoplayer.chunk.Format;
import com.google.android.exoplayer.dash.mpd.MediaPresentationDescription;
import com.google.android.exoplayer.upstream.DataSource;

import java.io.IOException;

public final class DashChunkSource {

    private final MediaPresentationDescription mManifest;
    private final int[] mRepresentationIndices;

    /**
     * The DataSource is ignored; the library loads chunks through it.
     */
    public DashChunkSource(DataSource dataSource, MediaPresentationDescription manifest, int[] representationIndices) {
        mManifest = manifest;
        mRepresentationIndices = representationIndices;
    }

    public long prepare() throws IOException {
        if (mRepresentationIndices.length == 0) {
            throw new IOException("No video representation to play");
        }
        return mManifest.duration;
    }

    public Format getFormat() {
        return mManifest.representations.get(mRepresentationIndices[0]).getFormat();
    }
}
