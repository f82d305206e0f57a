/*
 * Holds static checks for HD capability of the device, streams and bitrates, the playback error
 * codes with their source-level annotation, and two device probes for the Meizu smart bar and
 * manufacturer.
 */
package net.obretro.player.utils;

import android.content.Context;
import android.os.Build;
import android.support.annotation.IntDef;

import com.facebook.device.yearclass.YearClass;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.Method;

import net.obretro.api.model.Bitrate;

public class Utils {

    public static final int HD_MAX_BITRATE = 6 * 1000 * 1000;
    /**
     * Works out to 2,500,000 (6,000,000 × 5 / 12); isHdStream treats any bitrate above it as HD.
     */
    public static final int SD_MAX_BITRATE = HD_MAX_BITRATE * 5 / 12;

    private static final int SD_MAX_RESOLUTION = 576;

    private static final int HD_ENABLED_MIN_DEVICE_YEAR_CLASS = 2012;

    /**
     * A device counts as HD-capable when its estimated year class is 2012 or later.
     */
    public static boolean isDeviceHdEnabled(Context context) {
        return ((YearClass.get(context) >= HD_ENABLED_MIN_DEVICE_YEAR_CLASS));
    }

    public static boolean isHdStream(int bitrate) {
        return bitrate > SD_MAX_BITRATE;
    }

    /**
     * Uses the resolution rather than the bitrate value, so for example 720 counts as HD while 576
     * does not.
     */
    public static boolean isHdBitrate(Bitrate bitrate) {
        return bitrate.getResolution() > SD_MAX_RESOLUTION;
    }

    /**
     * Limits annotated ints to the five PLAYBACK_ERROR constants below; it is kept only in source,
     * for lint checks.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef(value = {
            PLAYBACK_ERROR_UNKNOWN,
            PLAYBACK_ERROR_MISSING_MEDIA,
            PLAYBACK_ERROR_MISSING_API_OBJECT_ID,
            PLAYBACK_ERROR_UNKNOWN_MEDIA_TYPE,
            PLAYBACK_ERROR_UNSUPPORTED_MEDIA_TYPE
    })
    public @interface PlaybackErrorType {
    }

    public static final int PLAYBACK_ERROR_UNKNOWN = 0;
    public static final int PLAYBACK_ERROR_MISSING_MEDIA = 1;
    public static final int PLAYBACK_ERROR_MISSING_API_OBJECT_ID = 2;
    public static final int PLAYBACK_ERROR_UNKNOWN_MEDIA_TYPE = 3;
    public static final int PLAYBACK_ERROR_UNSUPPORTED_MEDIA_TYPE = 4;

    public static boolean hasSmartBar() {
        try {
            // Invoke Build.hasSmartBar()
            Method method = Class.forName("android.os.Build").getMethod("hasSmartBar");
            // Any reflection failure, such as the method not existing, falls through to the
            // device-name check below.
            return ((Boolean) method.invoke(null)).booleanValue();
        } catch (Exception e) {
            // Do nothing
        }
        // Detect some devices running Flyme original system
        return Build.DEVICE.equals("mx2");
    }

    public static boolean isMeizu() {
        return android.os.Build.MANUFACTURER.equalsIgnoreCase("meizu");
    }
}
