/*
 * Stand-in for ExoPlayer r1 (com.google.android.exoplayer.MediaCodecTrackRenderer), not the library: the renderers' common
 * EventListener (onDecoderInitializationError, onCryptoError, onDecoderInitialized; never called here, nothing is
 * decoded) and DecoderInitializationException.
 */
package com.google.android.exoplayer;

import android.media.MediaCodec;

public abstract class MediaCodecTrackRenderer extends TrackRenderer {

    public interface EventListener {
        void onDecoderInitializationError(DecoderInitializationException e);

        void onCryptoError(MediaCodec.CryptoException e);

        void onDecoderInitialized(String decoderName, long elapsedRealtimeMs, long initializationDurationMs);
    }

    public static class DecoderInitializationException extends Exception {
    }

    MediaCodecTrackRenderer(SampleSource source) {
        super(source);
    }
}
