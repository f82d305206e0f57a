/*
 * Holds the reporting interval, in seconds, and the start, stop and play URLs for watch
 * statistics. It is parsed from a JSON payload and carried across a Parcel through CREATOR and a
 * private constructor, and getIntervalInMillis converts the interval for callers that need
 * milliseconds.
 */
package net.obretro.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import net.obretro.api.ModelUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class WatchStatInfo implements Parcelable {

    private static final int SECOND_IN_MILLIS = 1000;

    private int interval;
    private String start;
    private String stop;
    private String play;

    public WatchStatInfo(JSONObject input) throws JSONException {
        // call_interval is required: getInt throws JSONException when it is missing or cannot be
        // read as an int. The URLs are optional and default to an empty string.
        interval = input.getInt("call_interval");
        start = input.optString("start");
        stop = input.optString("stop");
        play = input.optString("play");
    }

    public int getInterval() {
        return interval;
    }

    /**
     * Multiplies the seconds by 1000, so an interval of 30 gives 30000.
     */
    public long getIntervalInMillis() {
        return interval * SECOND_IN_MILLIS;
    }

    public String getStartUrl() {
        return start;
    }

    public String getStopUrl() {
        return stop;
    }

    public String getPlayUrl() {
        return play;
    }

    @Override
    public String toString() {
        // Prints the interval and each URL on its own quoted line, so empty URL values still show
        // up as ''.
        StringBuilder builder = new StringBuilder();
        builder.append("WatchStatInfo: ")
                .append("interval = ").append(interval).append(" seconds").append('\n')
                .append('\t').append("start = '").append(start).append('\'').append('\n')
                .append('\t').append("stop  = '").append(stop).append('\'').append('\n')
                .append('\t').append("play  = '").append(play).append('\'');
        return builder.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Written in the order the private Parcel constructor reads them: interval, start, stop,
        // play.
        dest.writeInt(interval);
        dest.writeString(start);
        dest.writeString(stop);
        dest.writeString(play);
    }

    public static final ModelUtils.JsonCreator<WatchStatInfo> CREATOR
            = new ModelUtils.JsonCreator<WatchStatInfo>() {
        @Override
        public WatchStatInfo[] newArray(int size) {
            return new WatchStatInfo[size];
        }

        @Override
        public WatchStatInfo createFromParcel(Parcel in) {
            return new WatchStatInfo(in);
        }

        @Override
        public WatchStatInfo createFromJSON(JSONObject in) throws JSONException {
            // Unwraps the "data" object and throws JSONException when that key is missing.
            return new WatchStatInfo(in.getJSONObject("data"));
        }
    };

    /**
     * Counterpart of writeToParcel; the read order has to stay identical to the write order.
     */
    private WatchStatInfo(Parcel in) {
        interval = in.readInt();
        start = in.readString();
        stop = in.readString();
        play = in.readString();
    }
}
