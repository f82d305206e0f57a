/*
 * Stand-in for ExoPlayer r1 (com.google.android.exoplayer.hls.HlsSampleSource), not the library: the (HlsChunkSource,
 * LoadControl, int, boolean) constructor; prepares through the chunk source.
 */
package com.google.android.exoplayer.hls;

import com.google.android.exoplayer.LoadControl;
import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.chunk.Format;

import java.io.IOException;

public final class HlsSampleSource implements SampleSource {

    private final HlsChunkSource mChunkSource;

    /**
     * Unlike the library, this ignores the load control and buffer size.
     */
    public HlsSampleSource(HlsChunkSource chunkSource, LoadControl loadControl, int bufferSizeContribution,
            boolean frameAccurateSeeking) {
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
