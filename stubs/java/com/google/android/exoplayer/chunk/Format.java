/*
 * Stand-in for ExoPlayer r1 (com.google.android.exoplayer.chunk.Format), not the library: the bitrate the project reads, plus
 * the video size (-1 when unknown) the stand-in uses.
 */
package com.google.android.exoplayer.chunk;

public final class Format {

    public final int width;
    public final int height;
    public final int bitrate;

    public Format(int width, int height, int bitrate) {
        this.width = width;
        this.height = height;
        this.bitrate = bitrate;
    }
}
