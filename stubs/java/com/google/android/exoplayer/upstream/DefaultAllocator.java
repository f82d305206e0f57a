/*
 * Stand-in for ExoPlayer r1 (com.google.android.exoplayer.upstream.DefaultAllocator), not the library: the (int) constructor;
 * allocates nothing.
 */
package com.google.android.exoplayer.upstream;

public final class DefaultAllocator implements Allocator {

    public DefaultAllocator(int individualAllocationSize) {
    }
}
