/*
 * Models a person with an id, type, two names, a description, an avatar and a list of Video
 * entries. It is built from JSON or restored from a Parcel. After either path, the title is looked
 * up by type from the Configuration held by the Api singleton, so the title is never parcelled and
 * is recomputed on every restore. The id-only constructor leaves every other field null and skips
 * that lookup.
 */
package net.obretro.api.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;

import net.obretro.api.Api;
import net.obretro.api.ModelUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class Member implements Parcelable {

    private final int id;
    private final String type;
    private final String nameOriginal;
    private final String name;
    /**
     * Not final because updateWithConfiguration sets it after the other fields. It stays null when
     * no configuration is loaded or type is empty.
     */
    private String title;
    private final Image avatar;
    private final String description;
    /**
     * Created here so that parseList and readTypedList can append into it during construction.
     */
    private ArrayList<Video> filmography = new ArrayList<Video>();

    public static final ModelUtils.JsonCreator<Member> CREATOR = new ModelUtils.JsonCreator<Member>() {
        public Member createFromParcel(Parcel in) {
            return new Member(in);
        }

        public Member[] newArray(int size) {
            return new Member[size];
        }

        @Override
        public Member createFromJSON(JSONObject json) throws JSONException {
            // there is a version of this object where it's wrapped in "data"
            return new Member(json.has("data") ? json.getJSONObject("data") : json);
        }
    };

    public Member(int id) {
        this.id = id;
        this.type = null;
        this.name = null;
        this.nameOriginal = null;
        this.avatar = null;
        this.description = null;
    }
    
    /**
     * "id", "name" and "name_original" are required, and getInt or getString throws JSONException
     * when they are missing. "type" and "description" fall back to an empty string.
     */
    public Member(JSONObject json) throws JSONException {
        id = json.getInt("id");
        type = json.optString("type");
        name = json.getString("name");
        nameOriginal = json.getString("name_original");
        description = json.optString("description");
        // A missing, null or non-object "avatar" yields an empty Image.
        JSONObject avatarJson = json.optJSONObject("avatar");
        avatar = avatarJson != null ? new Image(avatarJson) : Image.emptyImage();
        // Appends each element of the "filmography" array into the existing list, built through
        // Video.CREATOR.
        ModelUtils.parseList(json.optJSONArray("filmography"), filmography, Video.CREATOR);
        // Must run after type is assigned, since the lookup is keyed on it.
        updateWithConfiguration();
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them: id, name, nameOriginal, type,
     * description, avatar, filmography. Any change to one side must be mirrored on the other.
     */
    public Member(Parcel in) {
        id = in.readInt();
        name = in.readString();
        nameOriginal = in.readString();
        type = in.readString();
        description = in.readString();
        avatar = in.readParcelable(Image.class.getClassLoader());
        in.readTypedList(filmography, Video.CREATOR);
        updateWithConfiguration();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(id);
        out.writeString(name);
        out.writeString(nameOriginal);
        out.writeString(type);
        out.writeString(description);
        out.writeParcelable(avatar, flags);
        out.writeTypedList(filmography);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Title is only set when both a configuration and a non-empty type exist. For example, a
     * Member parsed with no "type" key has type "" and keeps a null title.
     */
    private void updateWithConfiguration() {
        Configuration configuration = Api.getInstance().getConfiguration();
        if (configuration != null && !TextUtils.isEmpty(type)) {
            title = configuration.getMemberTypeTitle(type);
        }
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getOriginalName() {
        return nameOriginal;
    }

    public String getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Returns the description passed through ModelUtils.safeToHtml rather than the raw string.
     */
    public CharSequence getBio() {
        return ModelUtils.safeToHtml(description);
    }

    public Image getAvatar() {
        return avatar;
    }

    /**
     * Returns the internal list itself, so changes made by the caller alter this Member.
     */
    public ArrayList<Video> getFilmography() {
        return filmography;
    }
    
}
