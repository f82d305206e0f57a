/*
 * A Parcelable model for one bitrate choice: index, name, a resolution taken from the JSON
 * "bitrate" key, and a display title built from it. isActive is mutable selection state. It is
 * kept in the Parcel but is not written by toJson.
 */
package net.obretro.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import net.obretro.api.ModelUtils;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("WeakerAccess")
public class Bitrate implements Parcelable {

    public static final ModelUtils.JsonCreator<Bitrate> CREATOR = new ModelUtils.JsonCreator<Bitrate>() {
        @Override
        public Bitrate createFromParcel(Parcel source) {
            return new Bitrate(source);
        }

        @Override
        public Bitrate[] newArray(int size) {
            return new Bitrate[size];
        }

        @Override
        public Bitrate createFromJSON(JSONObject json) throws JSONException {
            return new Bitrate(json);
        }
    };

    private final int index;
    private final String name;
    private final int resolution;
    private final String title;

    private boolean isActive;

    public Bitrate(JSONObject input) throws JSONException {
        // optInt and optString fall back to 0 and "" when a key is missing, so a partial object
        // still parses. isActive starts false.
        this.index = input.optInt("index");
        this.resolution = input.optInt("bitrate");
        this.name = input.optString("name");
        // The title is derived from the resolution, for example bitrate 720 gives "720p", and a
        // missing bitrate gives "0p".
        this.title = resolution + "p";
    }

    public boolean isActive() {
        return isActive;
    }

    public void setActive(boolean active) {
        isActive = active;
    }

    public int getIndex() {
        return index;
    }

    public int getResolution() {
        return resolution;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Writes back the same three keys the JSON constructor reads. The title is left out and is
     * rebuilt when the JSON is parsed again.
     */
    JSONObject toJson() throws JSONException {
        JSONObject result = new JSONObject();
        result.put("index", index);
        result.put("name", name);
        result.put("bitrate", resolution);
        return result;
    }

    /**
     * The read order must match writeToParcel exactly: index, resolution, name, title, then
     * isActive stored as 1 or 0.
     */
    private Bitrate(Parcel src) {
        this.index = src.readInt();
        this.resolution = src.readInt();
        this.name = src.readString();
        this.title = src.readString();
        this.isActive = src.readInt() > 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(this.index);
        out.writeInt(this.resolution);
        out.writeString(this.name);
        out.writeString(this.title);
        out.writeInt(this.isActive ? 1 : 0);
    }
}
