/*
 * Describes one subtitle track: index, raw and parsed format type, language code,
 * original-language title, URL and a mutable active flag. A track is built from JSON with every
 * key optional, from a bare title for an entry with index -1 and no URL, or from a Parcel. toJson
 * writes the JSON-sourced fields back under the same keys but leaves out the active flag, which
 * only the Parcel form carries.
 */
package net.obretro.api.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import net.obretro.api.ModelUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class Subtitle implements Parcelable {
    /**
     * Int codes for the parsed format. The source-retained SubtitleType annotation marks fields
     * and returns expected to hold one of them.
     */
    public static final int SUBTITLE_TYPE_UNKNOWN = 0;
    public static final int SUBTITLE_TYPE_SRT = 1;
    public static final int SUBTITLE_TYPE_SAMI = 2;
    @Retention(RetentionPolicy.SOURCE)
    public @interface SubtitleType {}

    /**
     * Raw type strings that parseSubtitleType compares case-insensitively.
     */
    private static final String SUBTITLE_TYPE_SRT_SOURCE = "srt";
    private static final String SUBTITLE_TYPE_SAMI_SOURCE = "smi";

    /**
     * The only mutable field, toggled through setActive.
     */
    private boolean isActive;

    private final int index;
    private final String rawType;
    private final @SubtitleType int type;
    private final String languageCode;
    private final String languageOriginal;
    private final String url;

    /**
     * Every key is optional: missing strings become "", the index becomes 0, and an empty type
     * parses to SUBTITLE_TYPE_UNKNOWN.
     */
    public Subtitle(JSONObject input) throws JSONException {
        index = input.optInt("index");
        rawType = input.optString("type");
        type = parseSubtitleType(rawType);
        languageCode = input.optString("lang");
        languageOriginal = input.optString("lang_original");
        url = input.optString("url");
    }

    /**
     * Builds an entry that carries only a title and an active state. With index -1 and a null url,
     * hasUrl returns false.
     */
    public Subtitle(String title, boolean isActive) {
        this.index = -1;
        this.languageCode = null;
        this.languageOriginal = title;
        this.url = null;
        this.rawType = null;
        this.type = SUBTITLE_TYPE_UNKNOWN;
        this.isActive = isActive;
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
        return languageOriginal;
    }

    public String getUrl() {
        return url;
    }

    public boolean hasUrl() {
        return !TextUtils.isEmpty(url);
    }

    public @SubtitleType int getType() {
        return type;
    }

    private static @SubtitleType int parseSubtitleType(String subtitleType) {
        // For example, "SRT" gives SUBTITLE_TYPE_SRT and "vtt" gives SUBTITLE_TYPE_UNKNOWN. A null
        // input also gives unknown, because equalsIgnoreCase returns false for null.
        if (SUBTITLE_TYPE_SRT_SOURCE.equalsIgnoreCase(subtitleType)) {
            return SUBTITLE_TYPE_SRT;
        } else if (SUBTITLE_TYPE_SAMI_SOURCE.equalsIgnoreCase(subtitleType)) {
            return SUBTITLE_TYPE_SAMI;
        }
        return SUBTITLE_TYPE_UNKNOWN;
    }

    /**
     * Writes rawType rather than the parsed type, so parsing the result again yields the same
     * type. JSONObject.put with a null value removes the key, so a title-only entry produces no
     * url, lang or type keys.
     */
    JSONObject toJson() throws JSONException {
        JSONObject result = new JSONObject();
        result.put("url", url);
        result.put("lang", languageCode);
        result.put("lang_original", languageOriginal);
        result.put("type", rawType);
        result.put("index", index);
        return result;
    }

    public static final ModelUtils.JsonCreator<Subtitle> CREATOR = new ModelUtils.JsonCreator<Subtitle>() {
        public Subtitle createFromParcel(Parcel in) {
            return new Subtitle(in);
        }

        public Subtitle[] newArray(int size) {
            return new Subtitle[size];
        }

        @Override
        public Subtitle createFromJSON(JSONObject json) throws JSONException {
            return new Subtitle(json);
        }
    };

    private Subtitle(Parcel in) {
        index = in.readInt();
        rawType = in.readString();
        // The parsed type is read back as stored rather than re-derived from rawType.
        type = in.readInt();
        languageCode = in.readString();
        languageOriginal = in.readString();
        url = in.readString();
        // Any positive int counts as active, matching the 1 or 0 that writeToParcel writes last.
        isActive = (in.readInt() > 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(index);
        dest.writeString(rawType);
        dest.writeInt(type);
        dest.writeString(languageCode);
        dest.writeString(languageOriginal);
        dest.writeString(url);
        dest.writeInt(isActive ? 1 : 0);
    }
}
