/*
 * Static helpers that turn API JSON and text into Java values, returning fallbacks instead of
 * throwing where they can. JSONArrays become arrays or lists, and lists use a JsonCreator for each
 * element. A JSON object can be read from a file path, an asset or a stream; the path and asset
 * readers open a stream and pass it to the InputStream reader, which reads, parses and closes it.
 * Timestamps are parsed through one shared static formatter, modelFormat.
 */
package net.obretro.api;

import android.content.Context;
import android.net.Uri;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.text.Html;
import android.text.TextUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import net.obretro.utils.Ln;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ModelUtils {

    private static final String TAG = ModelUtils.class.getName();

    private static final String MAIL_RU_HOST = "mail.ru";

    /**
     * Shared by parseDate. The parse override removes a colon followed by exactly two digits at
     * the end, so an ending "10:20:30+03:00" is read as "10:20:30+0300", the offset form the Z
     * letter accepts.
     */
    private static final SimpleDateFormat modelFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.getDefault()) {
        @Override
        public Date parse(@NonNull String string, @NonNull ParsePosition position) {
            return super.parse(string.replaceFirst(":(?=[0-9]{2}$)", ""), position);
        }
    };

    /**
     * Returns -1 for null, empty or unparsable input, so "2.5" gives 2.5 but "abc" gives -1.
     */
    public static double parseDouble(String strNumber) {
        if (!TextUtils.isEmpty(strNumber)) {
            try {
                return Double.valueOf(strNumber);
            } catch (NumberFormatException nfe) {
                // fall back to the default value
            }
        }
        return -1;
    }

    /**
     * Null, empty or unparsable input gives the current time, never null. parse(String) goes
     * through the overridden parse(String, ParsePosition), so colon offsets such as "+05:30" are
     * accepted too.
     */
    public static Date parseDate(String date) {
        if (!TextUtils.isEmpty(date)) {
            try {
                String target = date.replaceAll("Z$", "+0000"); // the "Z" pattern does not accept a literal "Z" suffix
                return modelFormat.parse(target);
            } catch (ParseException e) {
                // fall back to the current date
            }
        }
        return new Date();
    }

    /**
     * Null gives an empty array, never null; a JSONException from any element aborts the whole
     * conversion.
     */
    public static String[] asStringArray(JSONArray jsonArray) throws JSONException {
        String[] array;
        if (jsonArray != null) {
            array = new String[jsonArray.length()];

            for (int i = 0; i < jsonArray.length(); i++) {
                array[i] = jsonArray.getString(i);
            }
        } else {
            array = new String[0];
        }

        return array;
    }

    /**
     * Same contract for ints: null gives a zero-length array, and an element getInt cannot read
     * throws.
     */
    public static int[] asIntArray(JSONArray jsonArray) throws JSONException {
        int[] array;
        if (jsonArray == null) {
            array = new int[0];
        } else {
            array = new int[jsonArray.length()];

            for (int i = 0; i < jsonArray.length(); i++) {
                array[i] = jsonArray.getInt(i);
            }

        }

        return array;
    }

    /**
     * The == test lets a null value match a null element; otherwise value.equals decides. A null
     * array gives false.
     */
    public static <T> boolean isContainValue(T[] array, T value) {
        if (array != null) {
            for (T elem : array) {
                if (elem == value || (value != null && value.equals(elem))) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * True only for a non-null object with at least one key, so {} counts as absent.
     */
    public static boolean isNotNull(JSONObject json) {
        return (json != null && json.length() > 0);
    }

    public static <T> List<T> parseList(JSONArray jArray, JsonCreator<T> creator) throws JSONException {
        return parseList(jArray, null, creator);
    }

    /**
     * Appends items in array order to container, or to a new list when it is null, and returns
     * that list. Each element must be a JSONObject, or getJSONObject throws and the items added so
     * far stay in the container.
     */
    public static <T> List<T> parseList(JSONArray jArray, List<T> container, JsonCreator<T> creator) throws JSONException {
        if (container == null) {
            container = new ArrayList<>();
        }
        if (jArray != null && jArray.length() > 0) {
            for (int i = 0; i < jArray.length(); i++) {
                final T item = creator.createFromJSON(jArray.getJSONObject(i));
                container.add(item);
            }
        }

        return container;
    }

    /**
     * Returns null when the file cannot be opened.
     */
    public static JSONObject readJsonFromFile(String filePath) {
        JSONObject json = null;
        try {
            json = readJsonFromFile(new FileInputStream(filePath));

        } catch (IOException e) {
            Ln.e(TAG, e.getMessage(), e);

        }

        return json;
    }

    public static JSONObject readJsonFromAssets(Context context, String assetName) {
        JSONObject json = null;

        try {
            json = readJsonFromFile(context.getAssets().open(assetName));

        } catch (IOException e) {
            Ln.e(TAG, e.getMessage(), e);
        }

        return json;
    }

    /**
     * Returns null on a read error or when the text is not a JSON object (a top-level array fails
     * too). The stream is closed in every case, so callers must not reuse it.
     */
    public static JSONObject readJsonFromFile(InputStream inputStream) {
        JSONObject json = null;

        try {
            final InputStreamReader inputStreamReader = new InputStreamReader(inputStream, "UTF-8");
            StringBuffer jsonResult = new StringBuffer();
            char buff[] = new char[4048];

            // Reads until the end of the stream, appending only the chars each read returned.
            int count;
            while ((count = inputStreamReader.read(buff)) != -1) {
                jsonResult.append(buff, 0, count);
            }

            String jsonString = jsonResult.toString();

            json = new JSONObject(jsonString);
        } catch (IOException e) {
            Ln.e(TAG, e.getMessage(), e);
        } catch (JSONException e) {
            Ln.e(TAG, e.getMessage(), e);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }

        return json;
    }

    /**
     * Null or empty text gives "" and never reaches Html.fromHtml.
     */
    public static CharSequence safeToHtml(CharSequence text) {
        return TextUtils.isEmpty(text) ? "" : Html.fromHtml(text.toString());
    }

    /**
     * Extends Parcelable.Creator, so one creator can build items from a Parcel or, through
     * parseList, from JSON.
     */
    public interface JsonCreator<T> extends Parcelable.Creator<T> {
        T createFromJSON(JSONObject json) throws JSONException;
    }

    public interface StringCreator<T> extends Parcelable.Creator<T> {
        T createFromString(String string);
    }

    /**
     * Builds a new formatter on each call, so each caller owns its own instance.
     */
    public static SimpleDateFormat getUTCFormatter(String pattern) {
        final SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
        format.setTimeZone(TimeZone.getTimeZone("UTC+0"));

        return format;
    }

    /**
     * Truncates through TimeUnit.convert: 90,000 ms in MINUTES gives 1. Equal dates give 0, and an
     * end before start throws.
     */
    public static long getDateDiff(Date start, Date end, TimeUnit unit) {
        long diff = end.getTime() - start.getTime();
        if (diff < 0) {
            throw new IllegalStateException("Wrong boundaries: end date is earlier than start date.");
        }

        return unit.convert(diff, TimeUnit.MILLISECONDS);
    }

    /**
     * False for a null or empty path; otherwise true when the host contains MAIL_RU_HOST anywhere,
     * so subdomains match.
     */
    public static boolean isMailRuRequest(String requestPath) {
        boolean isMailRu = false;

        if (!TextUtils.isEmpty(requestPath)) {
            Uri uri = Uri.parse(requestPath);
            isMailRu = uri.getHost().contains(MAIL_RU_HOST);
        }

        return isMailRu;
    }

}
