/*
 * Stand-in for ExoPlayer r1 (com.google.android.exoplayer.dash.mpd.MediaPresentationDescription), not the library: the
 * presentation duration in ms (ExoPlayer.UNKNOWN_TIME without mediaPresentationDuration, as in a live manifest) and
 * the video representations.
 */
package com.google.android.exoplayer.dash.mpd;

import java.util.List;

public final class MediaPresentationDescription {

    public final long duration;
    public final List<Representation> representations;

    public MediaPresentationDescription(long duration, List<Representation> representations) {
        this.duration = duration;
        this.representations = representations;
    }
}
