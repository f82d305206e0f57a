/*
 * Describes one advert slot: when it runs, its timeout, priority, volume, target video state,
 * type, and the tagged URLs to load. An Advert is either built from JSON, with defaults for
 * optional keys, or rebuilt from a Parcel. The Parcel constructor must read fields in exactly the
 * order writeToParcel writes them. The three enums travel as ordinals, so the reader and writer
 * must share one enum declaration order.
 */
package net.obretro.api.player;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import net.obretro.api.ModelUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class Advert implements Parcelable {

    public static final ModelUtils.JsonCreator<Advert> CREATOR = new ModelUtils.JsonCreator<Advert>() {
        @Override
        public Advert createFromParcel(Parcel parcel) {
            return new Advert(parcel);
        }

        @Override
        public Advert[] newArray(int size) {
            return new Advert[size];
        }

        @Override
        public Advert createFromJSON(JSONObject jsonObject) throws JSONException {
            return new Advert(jsonObject);
        }
    };

    private int startTime;
    private int endTime;
    private TimeUnit units;
    /**
     * Stored in milliseconds; the JSON "timeout" is in seconds and is multiplied by 1000, so 15
     * becomes 15000.
     */
    private final long timeoutInMillis;
    private final int priority;
    private final double volume;
    private final VideoState state;
    private final Type type;
    private final ArrayList<TaggedUrl> urls = new ArrayList<>();

    private Advert(Parcel parcel) {
        // Read order mirrors writeToParcel: start, end, timeout, priority, volume, then the state,
        // units and type ordinals, then the URL list.
        startTime = parcel.readInt();
        endTime = parcel.readInt();
        timeoutInMillis = parcel.readLong();
        priority = parcel.readInt();
        volume = parcel.readDouble();
        state = VideoState.from(parcel.readInt());
        units = TimeUnit.from(parcel.readInt());
        type = Type.from(parcel.readInt());

        parcel.readTypedList(urls, TaggedUrl.CREATOR);
    }

    public Advert(JSONObject json) throws JSONException {
        // getInt throws JSONException when "time_start" or "time_end" is missing or not numeric,
        // so both keys are required; optInt below gives 0 for a missing "timeout" or "priority".
        startTime = json.getInt("time_start");
        endTime = json.getInt("time_end");
        timeoutInMillis = json.optInt("timeout") * 1000;
        priority = json.optInt("priority");

        volume = ModelUtils.parseDouble(json.optString("volume"));
        // An absent or unrecognised "video_state" falls back to PLAY, because
        // VideoState.from(String) returns null for names it does not know.
        if (json.has("video_state")) {
            VideoState temp = VideoState.from(json.getString("video_state"));
            state = (temp != null) ? temp : VideoState.PLAY;
        } else {
            state = VideoState.PLAY;
        }

        // A missing "time_unit" gives SECONDS, and TimeUnit.from(String) also returns SECONDS for
        // unknown text, so units is never null here.
        units = json.has("time_unit")
                        ? TimeUnit.from(json.optString("time_unit"))
                        : TimeUnit.SECONDS;

        // "type" is required: getString throws on a missing key, and Type.from throws
        // IllegalArgumentException on an unknown name; either aborts construction.
        type = Type.from(json.getString("type"));

        ModelUtils.parseList(json.optJSONArray("urls"), urls, TaggedUrl.CREATOR);
    }

    public int getStartTime() {
        return startTime;
    }

    public int getEndTime() {
        return endTime;
    }

    public TimeUnit getUnits() {
        return units;
    }

    public long getTimeoutInMillis() {
        return timeoutInMillis;
    }

    public int getPriority() {
        return priority;
    }

    public double getVolume() {
        return volume;
    }

    public VideoState getState() {
        return state;
    }

    public Type getType() {
        return type;
    }

    public List<TaggedUrl> getUrls() {
        // Returns the live list, so edits by callers change this advert's URLs.
        return urls;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(startTime);
        parcel.writeInt(endTime);
        parcel.writeLong(timeoutInMillis);
        parcel.writeInt(priority);
        parcel.writeDouble(volume);
        // Enums are written by ordinal and read back by the from(int) methods, which index
        // values().
        parcel.writeInt(state.ordinal());
        parcel.writeInt(units.ordinal());
        parcel.writeInt(type.ordinal());

        parcel.writeTypedList(urls);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        // The suffix is " s" for SECONDS and "%" otherwise. For example, a PRE_ROLL PLAY advert
        // from 0 to 30 seconds with a timeout of 15000 ms and priority 1 prints "PRE_ROLL (PLAY):
        // [0 s, 30 s] timeout = 15 s priority = 1".
        String units = (this.units == TimeUnit.SECONDS) ? " s" : "%";
        return String.format("%s (%s): [%d%s, %d%s] timeout = %d s priority = %d",
                type.name(),
                state.name(),
                startTime,
                units,
                endTime,
                units,
                timeoutInMillis / 1000,
                priority);
    }

    /**
     * Each constant carries the lowercase JSON name that from(String) matches, ignoring case.
     */
    public enum VideoState {
        PLAY("play"),
        PAUSE("pause"),
        RESUME("resume"),
        COMPLETE("complete");

        private final String name;

        VideoState(String name) {
            this.name = name;
        }

        /**
         * Inverse of ordinal(); a value outside 0..3 throws ArrayIndexOutOfBoundsException.
         */
        public static VideoState from(int ordinal) {
            return values()[ordinal];
        }

        /**
         * Returns the first constant whose JSON name matches, ignoring case, or null when none
         * does, including for a null input.
         */
        public static VideoState from(String name) {
            VideoState result = null;
            for (VideoState event: values()) {
                if (event.name.equalsIgnoreCase(name)) {
                    result = event;
                    break;
                }
            }
            return result;
        }
    }

    public enum TimeUnit {
        SECONDS("seconds"),
        PERCENT("percent");

        private final String name;

        TimeUnit(String name) {
            this.name = name;
        }

        public static TimeUnit from(int ordinal) {
            return values()[ordinal];
        }

        /**
         * Unlike VideoState, this never returns null: unmatched or null input yields SECONDS.
         */
        public static TimeUnit from(String name) {
            for (TimeUnit unit: values()) {
                if (unit.name.equalsIgnoreCase(name)) {
                    return unit;
                }
            }
            return SECONDS; // seconds by default
        }
    }

    /**
     * Each constant has a JSON name and two flags. PRE_ROLL and START_SCREEN are the only untimed
     * types, and PAUSE_ROLL, AFTER_PAUSE_ROLL and OVERLAY the only non-consumable ones.
     */
    public static enum Type {
        PRE_ROLL     ("preroll",       false, true),
        START_SCREEN ("startscreen",   false, true),
        MID_ROLL     ("midroll",       true,  true),
        PAUSE_ROLL   ("pauseroll",     true,  false),
        AFTER_PAUSE_ROLL ("afterpauseroll",   true,  false),
        POST_ROLL    ("postroll",      true,  true),
        OVERLAY      ("overlay",       true,  false),
        ;

        private final String name;
        private final boolean timed;
        private final boolean consumable;

        private Type(String name, boolean timed, boolean consumable) {
            this.name = name;
            this.timed = timed;
            this.consumable = consumable;
        }

        public String getName() {
            return name;
        }

        public boolean isTimed() {
            return timed;
        }

        public boolean isConsumable() {
            return consumable;
        }

        public static Type from(int ordinal) {
            return values()[ordinal];
        }

        /**
         * Unknown names throw instead of defaulting, which makes "type" mandatory in the Advert
         * JSON.
         */
        public static Type from(String name) {
            for (Type event: values()) {
                if (event.name.equalsIgnoreCase(name)) {
                    return event;
                }
            }
            throw new IllegalArgumentException("Cannot find ad type by name: " + name);
        }
    }

    /**
     * Pairs a URL with an optional analytics tag; Vast.Descriptor extends it and appends its own
     * fields after these two strings in the parcel.
     */
    public static class TaggedUrl implements Parcelable {

        public static final ModelUtils.JsonCreator<TaggedUrl> CREATOR = new ModelUtils.JsonCreator<TaggedUrl>() {
            @Override
            public TaggedUrl createFromParcel(Parcel parcel) {
                return new TaggedUrl(parcel);
            }

            @Override
            public TaggedUrl[] newArray(int size) {
                return new TaggedUrl[size];
            }

            @Override
            public TaggedUrl createFromJSON(JSONObject jsonObject) throws JSONException {
                return new TaggedUrl(jsonObject);
            }
        };

        public final String url;
        public final String tag;

        public TaggedUrl(JSONObject jsonObject) throws JSONException {
            url = jsonObject.getString("url");
            // "url" is required; a missing "analytics_tag" becomes an empty string, which hasTag()
            // reports as no tag.
            tag = jsonObject.optString("analytics_tag");
        }

        public TaggedUrl(String url, String tag) {
            this.url = url;
            this.tag = tag;
        }

        public boolean hasTag() {
            return !TextUtils.isEmpty(tag);
        }

        @Override
        public String toString() {
            return url;
        }

        /**
         * Reads url and then tag, the order writeToParcel writes them; Descriptor's Parcel
         * constructor calls this first, before reading its own fields.
         */
        public TaggedUrl(Parcel parcel) {
            url = parcel.readString();
            tag = parcel.readString();
        }

        @Override
        public void writeToParcel(Parcel parcel, int i) {
            parcel.writeString(url);
            parcel.writeString(tag);
        }

        @Override
        public int describeContents() {
            return 0;
        }
    }
}
