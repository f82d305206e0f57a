/*
 * Stand-in for ExoPlayer r1 (com.google.android.exoplayer.TrackRenderer), not the library: the base of the renderers handed to
 * ExoPlayer.prepare. It carries the SampleSource the stand-in player opens and is told when playback is ready.
 */
package com.google.android.exoplayer;

public abstract class TrackRenderer implements ExoPlayer.ExoPlayerComponent {

    final SampleSource source;

    TrackRenderer(SampleSource source) {
        this.source = source;
    }

    void onReady() {
    }

    @Override
    public void handleMessage(int messageType, Object message) throws ExoPlaybackException {
    }
}
