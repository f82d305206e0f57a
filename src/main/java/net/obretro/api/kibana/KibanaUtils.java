/*
 * Static helpers that build named log events for video failures, player errors, promo activation,
 * API requests and general exceptions, and send each one through KibanaEvent.Builder. Each helper
 * fixes the event message from a constant and adds the fields for its case. prepareEvent is
 * separate: it stamps app, user and hardware fields onto an existing KibanaEvent that the caller
 * supplies.
 */
package net.obretro.api.kibana;

import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.github.kevinsawicki.http.HttpRequest;

import java.text.SimpleDateFormat;
import java.util.Date;

import net.obretro.api.model.Configuration;
import net.obretro.api.model.PaymentResult;
import net.obretro.api.model.Promo;
import net.obretro.api.model.User;
import net.obretro.utils.DeviceInfo;

public class KibanaUtils {

    /**
     * Parse-error bodies are cut to this many characters before encoding. For example, a
     * 250-character body keeps characters 0 to 99, while a body of 100 characters or fewer, or a
     * null body, passes through unchanged.
     */
    private static final int TRIMMED_RESPONSE_LENGTH_LIMIT = 100;

    private static final String API_REQUEST = "ApiRequest";
    private static final String API_REQUEST_ERROR = "ApiRequestError";
    private static final String API_PARSE_ERROR = "ApiParseError";

    private static final String PROMO_REQUEST = "PromoRequest";
    private static final String PROMO_ERROR = "PromoActivationError";
    private static final String PROMO_SUCCESS = "PromoActivationSuccess";

    private static final String VIDEO_ERROR_NO_URL = "NoUrl";
    private static final String VIDEO_ERROR_GENERAL = "VideoError";
    private static final String VIDEO_ERROR_REJECT = "VideoReject";
    private static final String VIDEO_ERROR_TIMEOUT = "VideoTimeout";

    private static final String PLAYER_ERROR = "PlayerError";
    private static final String PLAYER_ERROR_TV_EXO = "PlayerTvExoError";
    private static final String PLAYER_ERROR_TV_COMPAT = "PlayerTvCompatError";
    private static final String PLAYER_ERROR_VOD_EXO = "PlayerVodExoError";
    private static final String PLAYER_ERROR_VOD_COMPAT = "PlayerVodCompatError";

    private static final String GENERAL_ERROR = "GeneralError";

    /**
     * The pattern gives a "T" between date and time and a numeric zone offset such as +0300.
     * formatDate is the only code that reads this static instance.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");

    public static void sendNoUrlEvent(int videoId) {
        new KibanaEvent.Builder()
                .message(VIDEO_ERROR_NO_URL)
                .put("video_id", Integer.toString(videoId))
                .send();
    }

    /**
     * Each int becomes its decimal string through concatenation with "". A null streamUrl is
     * stored as null and is therefore absent from the JSON.
     */
    public static void sendVideoErrorEvent(int videoId, String streamUrl, int what, int extra, int videoTime) {
        new KibanaEvent.Builder()
                .message(VIDEO_ERROR_GENERAL)
                .put("video_id", Integer.toString(videoId))
                .put("stream_url", streamUrl)
                .put("error_code", "" + what)
                .put("error_extra", "" + extra)
                .put("video_time", "" + videoTime)
                .send();
    }

    public static void sendVideoRejectEvent(int videoId, String streamUrl, int errorCode) {
        new KibanaEvent.Builder()
                .message(VIDEO_ERROR_REJECT)
                .put("video_id", Integer.toString(videoId))
                .put("stream_url", streamUrl)
                .put("error_code", "" + errorCode)
                .send();
    }

    public static void sendVideoTimeoutEvent(int videoId, String streamUrl) {
        new KibanaEvent.Builder()
                .message(VIDEO_ERROR_TIMEOUT)
                .put("video_id", Integer.toString(videoId))
                .put("stream_url", streamUrl)
                .send();
    }

    public static void sendGeneralErrorEvent(Exception e) {
        new KibanaEvent.Builder()
                .message(GENERAL_ERROR)
                .exception(e)
                .send();
    }

    public static void sendPlayerErrorEvent(Exception e) {
        new KibanaEvent.Builder()
                .message(PLAYER_ERROR)
                .exception(e)
                .send();
    }

    /**
     * error() makes the constant the event message and stores the caller's text under
     * "error_type". exception() then adds the exception's message and trace, so e must be
     * non-null. The three helpers that follow work the same way with their own constants.
     */
    public static void sendTvCompatPlayerErrorEvent(String message, Exception e) {
        new KibanaEvent.Builder()
                .error(PLAYER_ERROR_TV_COMPAT, message)
                .exception(e)
                .send();
    }

    public static void sendTvExoPlayerErrorEvent(String message, Exception e) {
        new KibanaEvent.Builder()
                .error(PLAYER_ERROR_TV_EXO, message)
                .exception(e)
                .send();
    }

    public static void sendVodExoPlayerErrorEvent(String message, Exception e) {
        new KibanaEvent.Builder()
                .error(PLAYER_ERROR_VOD_EXO, message)
                .exception(e)
                .send();
    }

    public static void sendVodCompatPlayerErrorEvent(String message, Exception e) {
        new KibanaEvent.Builder()
                .error(PLAYER_ERROR_VOD_COMPAT, message)
                .exception(e)
                .send();
    }

    public static void sendPromoRequestEvent() {
        new KibanaEvent.Builder()
                .message(PROMO_REQUEST)
                .send();
    }

    /**
     * A null promo just omits "promo_code". The result goes through "" + result, so a null result
     * is sent as the string "null" and any other value as its toString.
     */
    public static void sendPromoActivationSuccessEvent(Promo promo, PaymentResult result) {
        KibanaEvent.Builder builder = new KibanaEvent.Builder();
        builder.message(PROMO_SUCCESS);
        if (promo != null) {
            builder.put("promo_code", promo.getCode());
        }
        builder.put("payment_result", "" + result);
        builder.send();
    }

    public static void sendPromoActivationErrorEvent(Promo promo, PaymentResult result) {
        KibanaEvent.Builder builder = new KibanaEvent.Builder();
        builder.message(PROMO_ERROR);
        if (promo != null) {
            builder.put("promo_code", promo.getCode());
        }
        builder.put("payment_result", "" + result);
        builder.send();
    }

    /**
     * A null request sends nothing. The whole body is percent-encoded with Uri.encode, without the
     * trimming the parse-error path applies. A missing NGB header gives null, so that field is
     * dropped.
     */
    public static void sendApiRequestEvent(HttpRequest request, String responseBody) {
        if (request != null) {
            new KibanaEvent.Builder()
                    .message(API_REQUEST)
                    .put("api_url", request.url().toString())
                    .put("status_code", "" + request.code())
                    .put("response_body", Uri.encode(responseBody))
                    .put("response_ngb", request.header("NGB"))
                    .send();
        }
    }

    /**
     * error must be non-null because getStackTrace calls printStackTrace on it.
     */
    public static void sendApiRequestErrorEvent(HttpRequest request, Exception error) {
        if (request != null) {
            new KibanaEvent.Builder()
                    .message(API_REQUEST_ERROR)
                    .put("api_url", request.url().toString())
                    .put("error", KibanaEvent.getStackTrace(error))
                    .send();
        }
    }

    public static void sendApiParseErrorEvent(HttpRequest request, String responseBody, Exception e) {
        if (request != null) {
            // The body is trimmed before Uri.encode, so the encoded form can be longer than 100
            // characters when the kept text contains characters that must be escaped.
            String trimResponseBody = responseBody != null &&
                    responseBody.length() > TRIMMED_RESPONSE_LENGTH_LIMIT ?
                    responseBody.substring(0, TRIMMED_RESPONSE_LENGTH_LIMIT) :
                    responseBody;
            new KibanaEvent.Builder()
                    .message(API_PARSE_ERROR)
                    .put("api_url", request.url().toString())
                    .put("status_code", "" + request.code())
                    .put("response_body", Uri.encode(trimResponseBody))
                    .put("response_ngb", request.header("NGB"))
                    .put("error", KibanaEvent.getStackTrace(e))
                    .send();
        }
    }

    /**
     * Writes the fields straight onto the given event and overwrites any fields with the same
     * keys. deviceInfo must be non-null. A null configuration gives "default" for the geo, and a
     * null user becomes "null" through string concatenation.
     */
    public static void prepareEvent(KibanaEvent event, DeviceInfo deviceInfo, Configuration configuration, User user) {
        // app related
        event.put("app_version_code", "1");
        event.put("app_version_name", "1.0.0");
        event.put("app_geo", configuration == null ? "default" : configuration.getGeo());
        event.put("app_user", "" + user);
        String gaClientId = deviceInfo.getGaClientId();
        // The analytics client id is added only when it is non-null and non-empty.
        if (!TextUtils.isEmpty(gaClientId)) {
            event.put("ga_client_id", gaClientId);
        }
        // hardware related
        event.put("hardware_os", Build.VERSION.RELEASE);
        event.put("hardware_brand", Build.BRAND);
        event.put("hardware_manufacturer", Build.MANUFACTURER);
        event.put("hardware_model", Build.MODEL);
        event.put("hardware_product", Build.PRODUCT);
        event.put("hardware_device", Build.DEVICE);
        // The sales code is added only when deviceInfo reports one. The other hardware fields are
        // always written.
        if (deviceInfo.hasSalesCode()) {
            event.put("hardware_sales_code", deviceInfo.getSalesCode());
        }
        event.put("hardware_android_id", deviceInfo.getAndroidId());
        event.put("hardware_fb_year_class", "" + deviceInfo.getFbYearClass());
    }

    /**
     * Formats epoch milliseconds with DATE_FORMAT, which uses the default time zone.
     */
    private static String formatDate(long ts) {
        return DATE_FORMAT.format(new Date(ts));
    }
}
