/*
 * Holds a shared MIME type string for HLS playlists and is never instantiated.
 */
package net.obretro.constants;

public final class Constants {

    public static final String HLS_MIME_TYPE = "application/vnd.apple.mpegurl";

    private Constants() {
    }
}
