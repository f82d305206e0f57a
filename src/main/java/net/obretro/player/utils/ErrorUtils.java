package net.obretro.player.utils;

/**
 * Maps stream loader error codes to text. Unlisted codes give "unknown error".
 */
public class ErrorUtils {
    public static String convertStreamLoaderErorCodeToString(int errorCode) {
        switch (errorCode) {
            case 100:
                return "API failure";
            case 201:
                return "missing media";
            case 202:
                return "unsupported media";
            case 203:
                return "unsupported DRM media";
            case 0:
                return "no error";
        }
        return "unknown error";
    }
}
