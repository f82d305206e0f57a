/*
 * Stand-in for ExoPlayer r1 (com.google.android.exoplayer.extractor.Extractor), not the library. sniff is the stand-in's own:
 * whether the stream starts like the extractor's container.
 */
package com.google.android.exoplayer.extractor;

import java.io.IOException;
import java.io.InputStream;

public interface Extractor {
    boolean sniff(InputStream input) throws IOException;
}
