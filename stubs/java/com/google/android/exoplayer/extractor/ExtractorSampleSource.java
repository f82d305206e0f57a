/*
 * Stand-in for ExoPlayer r1 (com.google.android.exoplayer.extractor.ExtractorSampleSource), not the library: the (Uri,
 * DataSource, Extractor, Allocator, int) constructor. On prepare it opens the URI and lets the extractor sniff it;
 * the stand-in cannot read the media's length, so it gives a fixed duration.
 */
package com.google.android.exoplayer.extractor;

import android.net.Uri;

import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.chunk.Format;
import com.google.android.exoplayer.upstream.Allocator;
import com.google.android.exoplayer.upstream.DataSource;

import java.io.IOException;
import java.io.InputStream;

public final class ExtractorSampleSource implements SampleSource {

    private static final long DEFAULT_DURATION_MS = 10 * 60 * 1000;

    private final Uri mUri;
    private final DataSource mDataSource;
    private final Extractor mExtractor;

    public ExtractorSampleSource(Uri uri, DataSource dataSource, Extractor extractor, Allocator allocator,
            int requestedBufferSize) {
        mUri = uri;
        mDataSource = dataSource;
        mExtractor = extractor;
    }

    @Override
    public long prepare() throws IOException {
        try (InputStream in = mDataSource.open(mUri.toString())) {
            if (!mExtractor.sniff(in)) {
                throw new IOException("Unrecognized media: " + mUri);
            }
        }
        // Fixed ten minutes; the library reads the duration from the container.
        return DEFAULT_DURATION_MS;
    }

    @Override
    public Format getFormat() {
        return null;
    }
}
