/*
 * Opens an app's store listing. openMarket first fires a view intent for a store URI made of a
 * prefix plus the package name, and if no installed app handles it, retries with the matching web
 * page URL; the public helpers only choose the Google or Samsung prefix pair.
 */
package net.obretro.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public final class LinkUtils {

    public static final String MARKET_GOOGLE_URL = "market://details?id=";
    public static final String MARKET_SAMSUNG_URL = "samsungapps://ProductDetail/";
    public static final String MARKET_AMAZON_URL = "amzn://apps/android?p=";

    public static final String WEB_GOOGLE_URL = "http://play.google.com/store/apps/details?id=";
    public static final String WEB_SAMSUNG_URL = "http://www.samsungapps.com/appquery/appDetail.as?appId=";
    public static final String WEB_AMAZON_URL = "http://www.amazon.com/gp/mas/dl/android?p=";

    private LinkUtils() {
    }

    public static void openMarket(String marketUrl, String webUrl, Context context, String packageName) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(marketUrl + packageName));
            // NEW_TASK lets this start from a context that is not an Activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(webUrl + packageName));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    public static void openGoogleMarket(Context context, String packageName) {
        openMarket(MARKET_GOOGLE_URL, WEB_GOOGLE_URL, context, packageName);
    }

    public static void openSamsungMarket(Context context, String packageName) {
        openMarket(MARKET_SAMSUNG_URL, WEB_SAMSUNG_URL, context, packageName);
    }

    @SuppressWarnings({"UnusedDeclaration"})
    private static void openAmazonMarket(Context context, String packageName) {
        openMarket(MARKET_AMAZON_URL, WEB_AMAZON_URL, context, packageName);
    }
}
