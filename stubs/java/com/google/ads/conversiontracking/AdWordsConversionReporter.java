/*
 * Stand-in for AdWords conversion tracking (com.google.ads.conversiontracking), not the library: an ad service that
 * is not rebuilt. Supports the static reportWithConversionId(Context, String, String, String, boolean) that
 * MainActivity calls; it only logs the report.
 */
package com.google.ads.conversiontracking;

import android.content.Context;
import android.util.Log;

public final class AdWordsConversionReporter {

    private static final String TAG = "AdWordsConversion";

    private AdWordsConversionReporter() {
    }

    public static void reportWithConversionId(Context context, String conversionId, String label, String value,
                                              boolean isRepeatable) {
        // Only logged; the library sends the conversion to the ad service.
        Log.i(TAG, "reportWithConversionId(" + conversionId + ", " + label + ", " + value + ", " + isRepeatable + ")");
    }
}
