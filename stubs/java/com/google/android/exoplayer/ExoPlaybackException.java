/*
 * Stand-in for ExoPlayer r1 (com.google.android.exoplayer.ExoPlaybackException), not the library: the error the stand-in
 * ExoPlayer gives to Listener.onPlayerError, wrapping its cause.
 */
package com.google.android.exoplayer;

public final class ExoPlaybackException extends Exception {

    public ExoPlaybackException(Throwable cause) {
        super(cause);
    }
}
