/*
 * Stand-in for Crashlytics (com.crashlytics.android.Crashlytics), not the library: crash reporting is a service
 * that is not rebuilt. Supports the static log(String) and logException(Throwable) that CrashlyticsLogger calls;
 * both write to android.util.Log.
 */
package com.crashlytics.android;

import android.util.Log;

public final class Crashlytics {

    private static final String TAG = "Crashlytics";

    private Crashlytics() {
    }

    public static void log(String msg) {
        // Goes only to logcat; the library keeps it for crash reports.
        Log.i(TAG, msg);
    }

    public static void logException(Throwable throwable) {
        Log.e(TAG, "logException", throwable);
    }
}
