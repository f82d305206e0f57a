/*
 * Stand-in for ExoPlayer r1 (com.google.android.exoplayer.audio.AudioTrack), not the library: only the InitializationException
 * and WriteException types of MediaCodecAudioTrackRenderer.EventListener.
 */
package com.google.android.exoplayer.audio;

public final class AudioTrack {

    private AudioTrack() {
    }

    public static final class InitializationException extends Exception {
    }

    public static final class WriteException extends Exception {
    }
}
