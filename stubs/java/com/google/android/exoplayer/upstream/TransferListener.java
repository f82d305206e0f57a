/*
 * Stand-in for ExoPlayer r1 (com.google.android.exoplayer.upstream.TransferListener), not the library: a type only.
 */
package com.google.android.exoplayer.upstream;

/**
 * The library's TransferListener declares transfer start, byte and end callbacks.
 */
public interface TransferListener {
}
