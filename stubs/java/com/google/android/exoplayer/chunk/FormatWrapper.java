/*
 * Stand-in for ExoPlayer r1 (com.google.android.exoplayer.chunk.FormatWrapper), not the library: getFormat().
 */
package com.google.android.exoplayer.chunk;

public interface FormatWrapper {
    Format getFormat();
}
