/*
 * Stand-in for ExoPlayer r1 (com.google.android.exoplayer.drm.DrmSessionManager), not the library: a type only (passed as null).
 */
package com.google.android.exoplayer.drm;

public interface DrmSessionManager {
}
