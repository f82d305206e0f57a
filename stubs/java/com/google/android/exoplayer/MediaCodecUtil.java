/*
 * Stand-in for ExoPlayer r1 (com.google.android.exoplayer.MediaCodecUtil), not the library: only DecoderQueryException, which
 * VideoFormatSelectorUtil declares.
 */
package com.google.android.exoplayer;

public final class MediaCodecUtil {

    private MediaCodecUtil() {
    }

    public static class DecoderQueryException extends Exception {
    }
}
