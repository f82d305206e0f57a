/*
 * Stand-in for ExoPlayer r1 (com.google.android.exoplayer.DefaultLoadControl), not the library: the (Allocator) constructor;
 * a holder, nothing is loaded in chunks.
 */
package com.google.android.exoplayer;

import com.google.android.exoplayer.upstream.Allocator;

public final class DefaultLoadControl implements LoadControl {

    /**
     * The allocator is ignored, unlike in the library, which loads through it.
     */
    public DefaultLoadControl(Allocator allocator) {
    }
}
