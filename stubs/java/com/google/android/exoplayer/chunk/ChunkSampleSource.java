/*
 * Stand-in for ExoPlayer r1 (com.google.android.exoplayer.chunk.ChunkSampleSource), not the library: the (chunk source,
 * LoadControl, int) constructor, used for DASH; the stand-in's only chunk source is DashChunkSource.
 */
package com.google.android.exoplayer.chunk;

import com.google.android.exoplayer.LoadControl;
import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.dash.DashChunkSource;

import java.io.IOException;

public final class ChunkSampleSource implements SampleSource {

    private final DashChunkSource mChunkSource;

    /**
     * LoadControl and buffer size are ignored, unlike the library.
     */
    public ChunkSampleSource(DashChunkSource chunkSource, LoadControl loadControl, int bufferSizeContribution) {
        mChunkSource = chunkSource;
    }

    @Override
    public long prepare() throws IOException {
        return mChunkSource.prepare();
    }

    @Override
    public Format getFormat() {
        return mChunkSource.getFormat();
    }
}
