/*
 * Stand-in for ExoPlayer r1 (com.google.android.exoplayer.MediaCodecAudioTrackRenderer), not the library: the constructor
 * (SampleSource) and the EventListener type (onAudioTrackInitializationError, onAudioTrackWriteError; never called).
 */
package com.google.android.exoplayer;

import com.google.android.exoplayer.audio.AudioTrack;

/**
 * Plays nothing, unlike the library's audio renderer.
 */
public class MediaCodecAudioTrackRenderer extends MediaCodecTrackRenderer {

    public interface EventListener extends MediaCodecTrackRenderer.EventListener {
        void onAudioTrackInitializationError(AudioTrack.InitializationException e);

        void onAudioTrackWriteError(AudioTrack.WriteException e);
    }

    public MediaCodecAudioTrackRenderer(SampleSource source) {
        super(source);
    }
}
