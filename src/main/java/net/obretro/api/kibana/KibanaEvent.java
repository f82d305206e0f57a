/*
 * Represents one log event as a message plus string key/value fields, which getData turns into a
 * JSON string. Builder collects the message and fields, build copies them into a new event, and
 * send passes that event to Api.getInstance().trackKibanaEvent. The static sUrl holds one sink URL
 * shared by every event. setUrl replaces it, and isKibanaEventRequest compares URLs against
 * whatever value it holds at the moment of the call.
 */
package net.obretro.api.kibana;

import android.util.Log;

import com.github.kevinsawicki.http.HttpRequest;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import net.obretro.api.Api;

import org.json.JSONException;
import org.json.JSONObject;

public class KibanaEvent {

    /**
     * This is the default sink URL until setUrl replaces it. The change applies to every later
     * getUrl and isKibanaEventRequest call.
     */
    private static String sUrl = "http://log.example:7080/log/android_app";
    private static final String TAG = KibanaEvent.class.getName();
    private final String mMessage;
    private final Map<String, String> mData;

    public static class Builder {

        private String mMessage;
        private final Map<String, String> mData = new HashMap<String, String>();

        public Builder message(String message) {
            mMessage = message;
            return this;
        }

        /**
         * Sets the message and stores code under "error_type". A later message() call replaces the
         * message but leaves error_type in place.
         */
        public Builder error(String message, String code) {
            mMessage = message;
            mData.put("error_type", code);
            return this;
        }

        /**
         * e must be non-null. A null e.getMessage() is stored as a null value, which getData drops
         * from the JSON.
         */
        public Builder exception(Exception e) {
            mData.put("error_message", e.getMessage());
            mData.put("error_trace", getStackTrace(e));
            return this;
        }

        public Builder put(String key, String value) {
            mData.put(key, value);
            return this;
        }

        /**
         * The event gets its own copy of the fields, so puts made on the builder afterwards do not
         * reach it. The message is null if neither message() nor error() was called.
         */
        public KibanaEvent build() {
            KibanaEvent event = new KibanaEvent(mMessage);
            event.mData.putAll(mData);
            return event;
        }

        /**
         * Each call builds a fresh event, so calling send twice hands over two separate events
         * with the same content.
         */
        public void send() {
            KibanaEvent event = build();
            Api.getInstance().trackKibanaEvent(event);
        }
    }

    public KibanaEvent(String message) {
        mMessage = message;
        mData = new HashMap<String, String>();
    }

    public String getData() {
        // An event with no fields yields null rather than an empty JSON object.
        if (mData.isEmpty()) {
            return null;
        } else {
            JSONObject data = new JSONObject();
            for (Map.Entry<String, String> entry : mData.entrySet()) {
                try {
                    // org.json's put removes the key when the value is null, so null-valued fields
                    // are left out. An entry that throws is logged and skipped, and the remaining
                    // entries are still written.
                    data.put(entry.getKey(), entry.getValue());
                } catch (JSONException e) {
                    // should never happens, but just in cases
                    Log.e(TAG, e.getMessage(), e);
                }
            }
            return data.toString();
        }
    }

    public String getMessage() {
        return mMessage;
    }

    public void put(String key, String value) {
        mData.put(key, value);
    }

    /**
     * The log sink the events are posted to; the Application sets it from the settings.
     */
    public static void setUrl(String url) {
        sUrl = url;
    }

    public static String getUrl() {
        return sUrl;
    }

    /**
     * Matches the log sink's URL anywhere in the URL, including in a query parameter.
     */
    public static boolean isKibanaEventRequest(String url) {
        return url != null && url.contains(sUrl);
    }

    public static boolean isKibanaEventRequest(HttpRequest request) {
        return request != null && isKibanaEventRequest(request.url().toString());
    }

    /**
     * Prints the full trace, including any cause chain, into a string. KibanaUtils uses it for its
     * "error" fields.
     */
    static String getStackTrace(Throwable t) {
        final StringWriter sw = new StringWriter();
        final PrintWriter pw = new PrintWriter(sw);
        t.printStackTrace(pw);
        return sw.toString();
    }
}
