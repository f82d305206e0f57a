/*
 * Stand-in for ExoPlayer r1 (com.google.android.exoplayer.upstream.Allocator), not the library: a type only.
 */
package com.google.android.exoplayer.upstream;

/**
 * The library's Allocator declares allocate and release; this declares nothing.
 */
public interface Allocator {
}
