/*
 * Stand-in for ExoPlayer r1 (com.google.android.exoplayer.SampleSource), not the library. Its methods are the stand-in's own:
 * what the stand-in ExoPlayer needs from a source.
 */
package com.google.android.exoplayer;

import com.google.android.exoplayer.chunk.Format;

import java.io.IOException;

public interface SampleSource {

    /**
     * Opens the media on the player's loading thread; returns its duration in ms or ExoPlayer.UNKNOWN_TIME.
     */
    long prepare() throws IOException;

    /**
     * The video format chosen by prepare, or null if the source does not know it.
     */
    Format getFormat();
}
