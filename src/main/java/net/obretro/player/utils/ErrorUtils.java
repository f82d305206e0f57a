/*
 * Maps StreamLoader result codes to short English text.
 */
package net.obretro.player.utils;

import net.obretro.player.StreamLoader;

public class ErrorUtils {
    public static String convertStreamLoaderErrorCodeToString(int errorCode) {
        // RESULT_OK gives "no error"; any code not listed falls through to "unknown error".
        switch (errorCode) {
            case StreamLoader.STREAM_LOADER_ERROR_API_FAILURE:
                return "API failure";
            case StreamLoader.STREAM_LOADER_ERROR_MEDIA_MISSING:
                return "missing media";
            case StreamLoader.STREAM_LOADER_ERROR_MEDIA_TYPE_UNSUPPORTED:
                return "unsupported media";
            case StreamLoader.STREAM_LOADER_ERROR_MEDIA_TYPE_DRM:
                return "unsupported DRM media";
            case StreamLoader.STREAM_LOADER_RESULT_OK:
                return "no error";
        }
        return "unknown error";
    }
}
