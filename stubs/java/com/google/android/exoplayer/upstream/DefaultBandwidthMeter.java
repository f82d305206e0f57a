/*
 * Stand-in for ExoPlayer r1 (com.google.android.exoplayer.upstream.DefaultBandwidthMeter), not the library: the no-argument
 * constructor; measures nothing.
 */
package com.google.android.exoplayer.upstream;

public final class DefaultBandwidthMeter implements BandwidthMeter {
}
