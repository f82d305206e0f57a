package net.obretro.utils;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import net.obretro.vendor.OthersXmlSalesCodeRetriever;
import net.obretro.vendor.SalesCodeRetriever;
import net.obretro.vendor.SystemPropertySalesCodeRetriever;

/**
 * Device and request helpers shared by the API client and the player.
 */
public final class Utils {

    private static final String TAG = Utils.class.getSimpleName();

    private Utils() {
    }

    /**
     * Lowercase hex MD5 of the UTF-8 bytes, 32 characters.
     */
    public static String md5Hex(String value) {
        try {
            // Every Java platform has to provide MD5 and UTF-8, so the catch below is not expected
            // to run.
            byte[] digest = MessageDigest.getInstance("MD5").digest(value.getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // The mask turns the signed byte into 0 to 255, so a byte of -1 prints as "ff" and
                // every byte gives two digits.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException | java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The system's HTTP user agent (Dalvik/x.y (Linux; U; Android ...)).
     */
    public static String createUserAgent() {
        // System.getProperty gives null when the property is not set.
        return System.getProperty("http.agent");
    }

    public static boolean hasJellyBean() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * The first non-empty sales code of the vendor retrievers, or "" when none has one.
     */
    public static String getDeviceSalesCode() {
        // The order decides which one wins: the system property first, then the others XML if the
        // first gives nothing or fails.
        SalesCodeRetriever[] retrievers = {new SystemPropertySalesCodeRetriever(), new OthersXmlSalesCodeRetriever()};
        for (SalesCodeRetriever retriever : retrievers) {
            try {
                String salesCode = retriever.getSalesCode();
                if (!TextUtils.isEmpty(salesCode)) {
                    return salesCode;
                }
            } catch (Exception e) {
                Ln.d(TAG, "No sales code from " + retriever.getClass().getSimpleName(), e);
            }
        }
        return "";
    }

    /**
     * The advertising id can only be read off the main thread, so it is filled in later; until
     * then the info falls back to the Android id.
     */
    public static void loadAdvertisingId(final Context context, final DeviceInfo deviceInfo) {
        // Every call starts a new thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
                    // This runs on the background thread. If it fails, deviceInfo is left
                    // unchanged.
                    deviceInfo.setAdvertisingInfo(info.getId(), info.isLimitAdTrackingEnabled());
                } catch (Exception e) {
                    Ln.d(TAG, "Advertising id unavailable", e);
                }
            }
        }, "advertising-id").start();
    }
}
