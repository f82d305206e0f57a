/*
 * Holds one audio track of a stream. It is read from JSON, written back with the same keys by
 * toJson, and passed between components as a Parcelable. Only the active flag can change after
 * construction, through setActive.
 */
package net.obretro.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import net.obretro.api.ModelUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One audio track of a stream, parsed from the stream's "audio_tracks" array; the active one is
 * the track the stream is played with.
 */
public class AudioTrack implements Parcelable {

    private boolean isActive;

    private final int index;
    private final String title;
    private final String languageCode;

    /**
     * Every key is read with an opt method, so a missing key gives 0, an empty title or language
     * code, or false.
     */
    public AudioTrack(JSONObject input) throws JSONException {
        index = input.optInt("index");
        title = input.optString("title");
        languageCode = input.optString("language_code");
        isActive = input.optBoolean("is_active");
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

    public String getTitle() {
        return title;
    }

    public String getLanguageCode() {
        return languageCode;
    }

    /**
     * The keys mirror those read by the JSON constructor, so its output can be parsed back.
     */
    JSONObject toJson() throws JSONException {
        JSONObject result = new JSONObject();
        result.put("index", index);
        result.put("title", title);
        result.put("language_code", languageCode);
        result.put("is_active", isActive);
        return result;
    }

    /**
     * One creator builds tracks both from a Parcel and from JSON, so arrays of tracks can be
     * parsed through it.
     */
    public static final ModelUtils.JsonCreator<AudioTrack> CREATOR = new ModelUtils.JsonCreator<AudioTrack>() {
        public AudioTrack createFromParcel(Parcel in) {
            return new AudioTrack(in);
        }

        public AudioTrack[] newArray(int size) {
            return new AudioTrack[size];
        }

        @Override
        public AudioTrack createFromJSON(JSONObject json) throws JSONException {
            return new AudioTrack(json);
        }
    };

    /**
     * Reads the fields in the order writeToParcel writes them: index, title, language code, then
     * the flag. The two methods must change together.
     */
    private AudioTrack(Parcel in) {
        index = in.readInt();
        title = in.readString();
        languageCode = in.readString();
        // The flag travels as 1 or 0, and any positive value reads as true.
        isActive = (in.readInt() > 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(index);
        dest.writeString(title);
        dest.writeString(languageCode);
        dest.writeInt(isActive ? 1 : 0);
    }
}
