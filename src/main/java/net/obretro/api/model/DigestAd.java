/*
 * Describes one slider entry of a digest: its type, target id, texts, link and image, plus an
 * optional embedded video, TV channel or TV program. The JSON constructor treats id, slider_type,
 * title, description and image_1600x520 as required and the other keys as optional. The Parcel
 * constructor reads fields in exactly the order that writeToParcel writes them.
 */
package net.obretro.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import net.obretro.api.ModelUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class DigestAd implements Parcelable {
    /**
     * Known values of the type field read from slider_type; the parsing code does not check that
     * type is one of them.
     */
    public static final String TYPE_VIDEO = "object";
    public static final String TYPE_COLLECTION = "feature";
    public static final String TYPE_URL = "url";
    public static final String TYPE_TV_CHANNEL = "tv_channel";
    public static final String TYPE_TV_PROGRAM = "tv_program";

    public final int id;
    public final String type;
    public final int objectId;
    public final String title;
    public final String description;
    public final String link;
    public final String image1600x520;

    public final Video video;
    public final TvChannel channel;
    public final TvProgram program;

    public final String repeatDays;

    public DigestAd(JSONObject in) throws JSONException {
        this.id = in.getInt("id");
        this.type = in.getString("slider_type");
        // optInt and optString fall back to 0 and an empty string when the key is absent, so
        // objectId, link and repeatDays are never missing but may be blank.
        this.objectId = in.optInt("object_id");
        this.title = in.getString("title");
        this.description = in.getString("description");
        this.link = in.optString("link");

        this.image1600x520 = in.getString("image_1600x520");

        // Each nested object is parsed only when its key exists and stays null otherwise. A
        // present key whose value is not an object makes getJSONObject throw.
        this.video = in.has("video") ? Video.CREATOR.createFromJSON(in.getJSONObject("video")) : null;
        this.channel = in.has("tv_channel") ? TvChannel.CREATOR.createFromJSON(in.getJSONObject(
                "tv_channel")) : null;
        this.program = in.has("tv_program") ? TvProgram.CREATOR.createFromJSON(in.getJSONObject(
                "tv_program")) : null;

        this.repeatDays = in.optString("repeat_days");
    }

    public DigestAd(Parcel in) {
        this.id = in.readInt();
        this.type = in.readString();
        this.objectId = in.readInt();
        this.title = in.readString();
        this.description = in.readString();
        this.link = in.readString();
        this.image1600x520 = in.readString();

        // readParcelable restores the null that writeParcelable wrote for an absent nested object,
        // so all three may still be null after unparceling.
        this.video = in.readParcelable(Video.class.getClassLoader());
        this.channel = in.readParcelable(TvChannel.class.getClassLoader());
        this.program = in.readParcelable(TvProgram.class.getClassLoader());

        this.repeatDays = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeString(this.type);
        dest.writeInt(this.objectId);
        dest.writeString(this.title);
        dest.writeString(this.description);
        dest.writeString(this.link);
        dest.writeString(this.image1600x520);
        dest.writeParcelable(this.video, flags);
        dest.writeParcelable(this.channel, flags);
        dest.writeParcelable(this.program, flags);
        dest.writeString(this.repeatDays);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final ModelUtils.JsonCreator<DigestAd> CREATOR = new ModelUtils.JsonCreator<DigestAd>() {
        @Override
        public DigestAd createFromParcel(Parcel in) {
            return new DigestAd(in);
        }

        @Override
        public DigestAd[] newArray(int size) {
            return new DigestAd[size];
        }

        @Override
        public DigestAd createFromJSON(JSONObject in) throws JSONException {
            return new DigestAd(in);
        }
    };
}
