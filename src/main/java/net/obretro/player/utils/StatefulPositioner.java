/*
 * Remembers playback positions of interrupted non-live videos, keyed by content id or media URL,
 * in an LRU cache of bounded size, so that once the limit is reached the least recently used entry
 * is dropped. fill copies a stored position into a PlayerConfig before playback, remember stores
 * the config's current position, and forget drops it. save and load mirror the cache into
 * SharedPreferences as a count plus one JSON string per slot, and the same contents can also
 * travel through a Parcel. from lazily creates and loads one shared instance.
 */
package net.obretro.player.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.util.LruCache;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.obretro.player.PlayerConfig;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The playback position manager.
 * <p/>
 * Keeps playback positions for multiple interrupted VODs.
 * By default limit is 5 VODs. If the limit will be
 * exceeded the least recently used VOD will be forgotten.
 * <p/>
 */
public class StatefulPositioner implements Positioner {

    private static final String TAG = StatefulPositioner.class.getName();
    private static final boolean DEBUG = false;

    /**
     * Capacity used by the no-argument constructor and by from(Context); with it, storing a sixth
     * distinct key pushes out the least recently used one.
     */
    private static final int DEFAULT_LIMIT = 5;

    /**
     * Storage layout: the "positioner" preferences file holds the entry count under
     * "positioner_size" and one JSON string per entry under "positioner_0", "positioner_1" and so
     * on, up to the limit minus one.
     */
    private static final String PREFS_NAME = "positioner";
    private static final String PREFS_KEY_SIZE = "positioner_size";
    private static final String PREFS_KEY_BASE = "positioner_";

    /**
     * Created and loaded on the first from call; later calls return it unchanged, whatever limit
     * they pass.
     */
    private static StatefulPositioner sInstance;

    public static StatefulPositioner from(Context context) {
        return from(context, DEFAULT_LIMIT);
    }

    public static StatefulPositioner from(Context context, int limit) {
        if (sInstance == null) {
            sInstance = new StatefulPositioner(limit);
            sInstance.load(context);
        }
        return sInstance;
    }

    /**
     * Maps each key to its stored position; only positive values stay here, because setPosition
     * removes the key for anything else.
     */
    private final LruCache<Key, Long> mPositions;
    private final int mLimit;

    // default limit will be 5 entries
    public StatefulPositioner() {
        this(DEFAULT_LIMIT);
    }

    @SuppressWarnings("WeakerAccess")
    public StatefulPositioner(int limit) {
        mLimit = limit;
        mPositions = new LruCache<>(mLimit);
    }

    @Override
    public void load(Context context) {
        // Evicting first makes load replace the cache contents rather than merge into them.
        mPositions.evictAll();

        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        int size = prefs.getInt(PREFS_KEY_SIZE, 0);
        // A stored count above the current limit is clipped, so only the first mLimit slots are
        // read; a missing slot is skipped, and an unparsable one is logged and skipped, so one
        // damaged entry does not stop the rest from loading.
        if (size > mLimit) size = mLimit;
        if (size == 0) return;

        for (int i = 0; i < size; i++) {
            String key = PREFS_KEY_BASE + i;
            String value = prefs.getString(key, null);

            if (value != null) {
                try {
                    JSONObject jsonValue = new JSONObject(value);
                    Key positionKey = Key.from(jsonValue);
                    // Entries are put in slot order, and save writes slots from least to most
                    // recently accessed, so the last slot read becomes the most recently used
                    // again.
                    mPositions.put(positionKey, jsonValue.getLong("position"));
                } catch (JSONException e) {
                    Log.e(TAG, "Can't extract position from '" + value + "': ", e);
                }
            }
        }
    }

    @Override
    public void save(Context context) {
        SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        prefs.putInt(PREFS_KEY_SIZE, mPositions.size());

        int index = 0;
        // The snapshot is a copy ordered from least to most recently accessed, so iterating it
        // does not change recency and slot 0 receives the oldest entry.
        Map<Key, Long> map = mPositions.snapshot();
        for (Map.Entry<Key, Long> entry : map.entrySet()) {
            Key key = entry.getKey();
            long value = entry.getValue();

            try {
                JSONObject json = new JSONObject();
                key.toJson(json);
                json.put("position", value);
                String position = json.toString();

                String keyName = PREFS_KEY_BASE + index++;
                prefs.putString(keyName, position);
            } catch (JSONException e) {
                Log.e(TAG, "Can't save position: ", e);
            }
        }

        // Slots from the last written index up to the limit are removed so that entries left by an
        // earlier, larger save are not read back; for example, with limit 5 and two entries,
        // positioner_2 to positioner_4 are cleared. apply writes to disk asynchronously.
        if (index < mLimit) {
            for (; index < mLimit; index++) {
                String key = PREFS_KEY_BASE + index;
                prefs.remove(key);
            }
        }
        prefs.apply();
    }

    @Override
    public void clear() {
        mPositions.evictAll();
    }

    /**
     * The config is left untouched when it is live or a restart; an id key is chosen over a URL
     * key, and with neither nothing is set. When no entry matches, the position set is -1.
     */
    @Override
    public void fill(PlayerConfig config) {
        // Filling works only for dead (vod) content.
        if (config != null && !config.isLive() && !config.isRestart()) {
            Key key = null;
            if (config.hasId()) {
                key = Key.createIdKey(config.getId(), config.getTitle());
            } else if (config.hasMediaUri()) {
                key = Key.createUrlKey(config.getMediaUri().toString(), config.getTitle());
            }
            if (key != null) {
                config.setPosition(getPosition(key));
            }
        }
    }

    /**
     * Live and ended playback is not stored; a position of zero or below removes any stored entry
     * instead of saving it, through setPosition.
     */
    @Override
    public void remember(PlayerConfig config) {
        if (!config.isLive() && !config.isEnded()) {
            if (config.hasId()) {
                Key key = Key.createIdKey(config.getId(), config.getTitle());
                setPosition(key, config.getPosition());
            } else if (config.hasMediaUri()) {
                Key key = Key.createUrlKey(config.getMediaUri().toString(), config.getTitle());
                setPosition(key, config.getPosition());
            }
        }
    }

    /**
     * Removes the entry by passing -1 to setPosition; unlike remember, it does not check the live
     * or ended state.
     */
    @Override
    public void forget(PlayerConfig config) {
        if (config.hasId()) {
            Key key = Key.createIdKey(config.getId(), config.getTitle());
            setPosition(key, -1);
        } else if (config.hasMediaUri()) {
            Key key = Key.createUrlKey(config.getMediaUri().toString(), config.getTitle());
            setPosition(key, -1);
        }
    }

    /**
     * These methods are provided for displaying remembered videos.
     */

    public static class FormattedPosition {
        // is this key for URL or ID
        public final boolean isUrl;
        // is this URL or OBRETRO ID
        public final String id;
        public final String title;
        // formatted playback time
        public final String time;
        // position description text
        public final String description;

        /**
         * For example, an id key "42" gets the description "ID, 42", while a URL key gets "URL", a
         * line break and then the URL.
         */
        private FormattedPosition(Key key, long time) {
            this.isUrl = key.type == Key.DIRECT_URL;
            this.id = key.id;
            this.title = key.title;
            this.time = PlayerUtils.formatPlaybackTime(time);
            description = (isUrl ? "URL\n" : "ID, ") + key.id;
        }
    }

    /**
     * Entries come back from least to most recently accessed, and reading them through the
     * snapshot leaves their recency unchanged.
     */
    public List<FormattedPosition> getPositions() {
        List<FormattedPosition> positions = new ArrayList<>();
        Map<Key, Long> map = mPositions.snapshot();
        for (Map.Entry<Key, Long> each : map.entrySet()) {
            FormattedPosition formatted = new FormattedPosition(each.getKey(), each.getValue());
            positions.add(formatted);
        }
        return positions;
    }

    /**
     * Returns -1 when nothing is stored; each get counts as an access, so looking up a position
     * also makes it the most recently used entry.
     */
    private long getPosition(Key key) {
        return mPositions.get(key) != null ? mPositions.get(key) : -1;
    }

    /**
     * Zero or negative times act as removal, which keeps the cache holding only positive
     * positions.
     */
    private void setPosition(Key key, long time) {
        if (time > 0) {
            mPositions.put(key, time);
        } else {
            mPositions.remove(key);
        }
    }

    /**
     * Stuff for parcelable instantiation.
     */

    private StatefulPositioner(Parcel in) {
        // Reads in the order writeToParcel writes: the limit, the entry count, then key and
        // position pairs; the rebuilt cache gets the limit that was parcelled.
        mLimit = in.readInt();
        int size = in.readInt();

        mPositions = new LruCache<>(mLimit);
        for (int i = 0; i < size; i++) {
            Key key = in.readParcelable(Key.class.getClassLoader());
            long value = in.readLong();
            mPositions.put(key, value);
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mLimit);
        dest.writeInt(mPositions.snapshot().size());

        // Pairs go out oldest first, so putting them back in that order in the Parcel constructor
        // restores the recency order.
        Map<Key, Long> map = mPositions.snapshot();
        for (Map.Entry<Key, Long> entry : map.entrySet()) {
            Key key = entry.getKey();
            long value = entry.getValue();
            dest.writeParcelable(key, flags);
            dest.writeLong(value);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<StatefulPositioner> CREATOR
            = new Parcelable.Creator<StatefulPositioner>() {
        public StatefulPositioner createFromParcel(Parcel in) {
            return new StatefulPositioner(in);
        }

        public StatefulPositioner[] newArray(int size) {
            return new StatefulPositioner[size];
        }
    };

    /**
     * The key class for remember the playback position.
     */
    private static class Key implements Parcelable {

        /**
         * These numbers are written to the saved JSON "type" field, so changing them would make
         * keys saved earlier load with a different type and stop matching.
         */
        private static final int DIRECT_URL = 1;
        private static final int OBRETRO_ID = 2;

        private final String id;
        private final int type;
        private final String title;

        private Key(String id, int type, String title) {
            super();
            this.id = id;
            this.type = type;
            this.title = title;
        }

        void toJson(JSONObject json) throws JSONException {
            json.put("id", id);
            json.put("type", type);
            // The title is written only when non-empty; from reads a missing title back as an
            // empty string through optString.
            if (!TextUtils.isEmpty(title)) {
                json.put("title", title);
            }
        }

        static Key from(JSONObject json) throws JSONException {
            String keyId = json.getString("id");
            int keyType = json.getInt("type");
            String title = json.optString("title");
            return new Key(keyId, keyType, title);
        }

        static Key createUrlKey(String url, String title) {
            return new Key(url, DIRECT_URL, title);
        }

        static Key createIdKey(int id, String title) {
            return new Key(Integer.toString(id), OBRETRO_ID, title);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof Key)) return false;

            Key key = (Key) o;

            // Equality, like hashCode below, uses only id and type and ignores the title, so the
            // same content shown under another title still finds its stored position.
            return type == key.type && !(id != null ? !id.equals(key.id) : key.id != null);
        }

        @Override
        public int hashCode() {
            int result = id != null ? id.hashCode() : 0;
            result = 31 * result + type;
            return result;
        }

        @Override
        public String toString() {
            return "'" + title + "', " + (type == DIRECT_URL ? "media=" : "id=") + "'" + id + "'";
        }

        ///////////////////// Stuff for parcelable instantiation /////////////////////////

        private Key(Parcel in) {
            // Fields are read in the same order writeToParcel writes them: id, type, title.
            id = in.readString();
            type = in.readInt();
            title = in.readString();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(id);
            dest.writeInt(type);
            dest.writeString(title);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Parcelable.Creator<Key> CREATOR
                = new Parcelable.Creator<Key>() {
            public Key createFromParcel(Parcel in) {
                return new Key(in);
            }

            public Key[] newArray(int size) {
                return new Key[size];
            }
        };
    }
}
