/*
 * Debug overlay variant for the platform MediaPlayer that names MediaPlayer info codes. A static
 * SparseArray, filled once, maps each listed MEDIA_INFO_* constant to its name. formatPlayerState
 * uses it for the overlay text, and formatInfo uses it for a separate what/extra description. Both
 * fall back to fixed text when a code is not in the table.
 */
package net.obretro.player.utils;

import android.media.MediaPlayer;
import android.util.SparseArray;

public class CompatDebugHelper extends DebugHelper {
    private static final SparseArray<String> MEDIA_PLAYER_INFO_STATES = new SparseArray<String>();
    static {
        MEDIA_PLAYER_INFO_STATES.put(MediaPlayer.MEDIA_INFO_UNKNOWN, "MEDIA_INFO_UNKNOWN");
        MEDIA_PLAYER_INFO_STATES.put(MediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING, "MEDIA_INFO_VIDEO_TRACK_LAGGING");
        MEDIA_PLAYER_INFO_STATES.put(MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, "MEDIA_INFO_VIDEO_RENDERING_START");
        MEDIA_PLAYER_INFO_STATES.put(MediaPlayer.MEDIA_INFO_BUFFERING_START, "MEDIA_INFO_BUFFERING_START");
        MEDIA_PLAYER_INFO_STATES.put(MediaPlayer.MEDIA_INFO_BUFFERING_END, "MEDIA_INFO_BUFFERING_END");
        MEDIA_PLAYER_INFO_STATES.put(MediaPlayer.MEDIA_INFO_BAD_INTERLEAVING, "MEDIA_INFO_BAD_INTERLEAVING");
        MEDIA_PLAYER_INFO_STATES.put(MediaPlayer.MEDIA_INFO_NOT_SEEKABLE, "MEDIA_INFO_NOT_SEEKABLE");
        MEDIA_PLAYER_INFO_STATES.put(MediaPlayer.MEDIA_INFO_METADATA_UPDATE, "MEDIA_INFO_METADATA_UPDATE");
        MEDIA_PLAYER_INFO_STATES.put(MediaPlayer.MEDIA_INFO_UNSUPPORTED_SUBTITLE, "MEDIA_INFO_UNSUPPORTED_SUBTITLE");
        MEDIA_PLAYER_INFO_STATES.put(MediaPlayer.MEDIA_INFO_SUBTITLE_TIMED_OUT, "MEDIA_INFO_SUBTITLE_TIMED_OUT");
    }

    @Override
    protected String formatPlayerState(int playbackState) {
        // MEDIA_INFO_BUFFERING_START gives "mp = MEDIA_INFO_BUFFERING_START"; an unmapped code
        // gives "mp = unknown state".
        return new StringBuilder("mp = ").append(MEDIA_PLAYER_INFO_STATES.get(playbackState) == null
                ? "unknown state" : MEDIA_PLAYER_INFO_STATES.get(playbackState)).toString();
    }

    /**
     * Static, so it works without an instance. For an unmapped what with extra 5 it returns "what
     * = UNKNOWN, extra = 5".
     */
    public static String formatInfo(int what, int extra) {
        StringBuilder builder = new StringBuilder("what = ");
        builder.append(MEDIA_PLAYER_INFO_STATES.get(what) == null
                ? "UNKNOWN" : MEDIA_PLAYER_INFO_STATES.get(what));
        builder.append(", extra = ").append(extra);

        return builder.toString();
    }
}
