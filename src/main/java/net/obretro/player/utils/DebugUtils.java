/*
 * Debug helpers that write a PlayerConfig's bitrates, audio tracks and subtitles to the error log,
 * one title per line, with active entries marked. Another helper builds a short toolbar subtitle
 * from the active bitrate and audio track. The log methods expect a non-null config whose lists
 * are non-null; the subtitle builder accepts a null config.
 */
package net.obretro.player.utils;

import android.util.Log;

import java.util.List;

import net.obretro.api.model.AudioTrack;
import net.obretro.api.model.Bitrate;
import net.obretro.api.model.Subtitle;
import net.obretro.player.PlayerConfig;

public class DebugUtils {

    public static void debugBitrates(String tag, PlayerConfig config) {
        StringBuilder builder = new StringBuilder();
        builder.append("debugBitrates():");
        // An active 720p entry is logged as "debugBitrates():\n\t720p -> active".
        for (Bitrate bitrate : config.getBitrates()) {
            builder.append("\n\t").append(bitrate.getTitle());
            if (bitrate.isActive()) builder.append(" -> active");
        }
        Log.e(tag, builder.toString());
    }

    public static void debugAudioTracks(String tag, PlayerConfig config) {
        StringBuilder builder = new StringBuilder();
        builder.append("debugAudioTracks():");
        for (AudioTrack audioTrack : config.getAudioTracks()) {
            builder.append("\n\t").append(audioTrack.getTitle());
            if (audioTrack.isActive()) builder.append(" -> active");
        }
        Log.e(tag, builder.toString());
    }

    public static void debugSubtitles(String tag, PlayerConfig config) {
        StringBuilder builder = new StringBuilder();
        builder.append("debugSubtitles():");
        for (Subtitle subtitle : config.getSubtitles()) {
            builder.append("\n\t").append(subtitle.getTitle());
            if (subtitle.isActive()) builder.append(" -> active");
        }
        Log.e(tag, builder.toString());
    }

    /**
     * An active bitrate "720p" with audio track "English" gives "720p : english". With no active
     * bitrate and no active track it gives "auto", and a null config gives null.
     */
    public static String createSettingsDebugToolbarSubtitle(PlayerConfig config) {
        String subtitle = null;

        if (config != null) {
            List<AudioTrack> audioTracks = config.getAudioTracks();
            AudioTrack activeAudioTrack = null;
            // Only the first active track is used; any later active tracks are ignored.
            for (AudioTrack audioTrack : audioTracks) {
                if (audioTrack.isActive()) {
                    activeAudioTrack = audioTrack;
                    break;
                }
            }

            List<Bitrate> bitrates = config.getBitrates();
            Bitrate activeBitrate = null;
            for (Bitrate bitrate : bitrates) {
                if (bitrate.isActive()) {
                    activeBitrate = bitrate;
                    break;
                }
            }

                subtitle = activeBitrate == null ?
                        "auto" : activeBitrate.getTitle();
            if (activeAudioTrack != null) {
                // The track title is lower-cased with the default locale.
                subtitle += " : " + activeAudioTrack.getTitle().toLowerCase();
            }
        }

        return subtitle;
    }
}
