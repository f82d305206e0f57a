/*
 * Stand-in for ExoPlayer r1 (com.google.android.exoplayer.LoadControl), not the library: a type only.
 */
package com.google.android.exoplayer;

public interface LoadControl {
}
