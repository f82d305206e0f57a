/*
 * Stand-in for ExoPlayer r1 (com.google.android.exoplayer.FrameReleaseTimeHelper), not the library: a type only (passed as null).
 */
package com.google.android.exoplayer;

public final class FrameReleaseTimeHelper {
}
