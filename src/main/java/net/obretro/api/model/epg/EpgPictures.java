/*
 * Wraps the image URL of an EPG channel or program, read from JSON and passed as a Parcelable.
 */
package net.obretro.api.model.epg;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The "pictures" object of an EPG channel or program: the URL of its image.
 */
public class EpgPictures implements Parcelable {

    public static final Parcelable.Creator<EpgPictures> CREATOR = new Parcelable.Creator<EpgPictures>() {
        public EpgPictures createFromParcel(Parcel in) {
            return new EpgPictures(in);
        }

        public EpgPictures[] newArray(int size) {
            return new EpgPictures[size];
        }
    };

    private final String url;

    public EpgPictures(JSONObject json) throws JSONException {
        // The null fallback keeps a missing URL null, so callers can tell it apart from an empty
        // string.
        url = json.optString("url", null);
    }

    private EpgPictures(Parcel in) {
        url = in.readString();
    }

    public String getUrl() {
        return url;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
    }
}
