/*
 * Stand-in for ExoPlayer r1 (com.google.android.exoplayer.upstream.BandwidthMeter), not the library: a type only.
 */
package com.google.android.exoplayer.upstream;

/**
 * The library's BandwidthMeter declares getBitrateEstimate; this adds nothing.
 */
public interface BandwidthMeter extends TransferListener {
}
