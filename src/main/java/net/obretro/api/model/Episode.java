/*
 * Holds one episode as an immutable value, built from JSON or a Parcel and written back to a
 * Parcel with the same fields.
 */
package net.obretro.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import net.obretro.api.ModelUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One episode of a season, as listed by "video/episodes" and inside a video's seasons; an embedded
 * episode can't be played in the app.
 */
public class Episode implements Parcelable {

    private final int id;
    private final String title;
    private final String image;
    private final boolean isEmbed;

    public Episode(JSONObject json) throws JSONException {
        // The id is required: getInt throws JSONException when it is missing or not a number, and
        // then no episode is built. The other fields default to empty or false.
        id = json.getInt("id");
        title = json.optString("title");
        image = json.optString("image");
        isEmbed = json.optBoolean("is_embed");
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getImage() {
        return image;
    }

    public boolean isEmbed() {
        return isEmbed;
    }

    /**
     * Being a JsonCreator lets Season parse its "episodes" array with this creator.
     */
    public static final ModelUtils.JsonCreator<Episode> CREATOR = new ModelUtils.JsonCreator<Episode>() {
        public Episode createFromParcel(Parcel in) {
            return new Episode(in);
        }

        public Episode[] newArray(int size) {
            return new Episode[size];
        }

        @Override
        public Episode createFromJSON(JSONObject json) throws JSONException {
            return new Episode(json);
        }
    };

    /**
     * The field order must match writeToParcel: id, title, image, then the embed flag as 1 or 0.
     */
    private Episode(Parcel in) {
        id = in.readInt();
        title = in.readString();
        image = in.readString();
        isEmbed = (in.readInt() > 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(title);
        dest.writeString(image);
        dest.writeInt(isEmbed ? 1 : 0);
    }
}
