/*
 * Holds two image strings, a big one and a small one. They can be read from JSON, restored from a
 * Parcel, or given directly. For each size, the JSON constructor accepts three alternative keys
 * and takes the first one present, so different payload shapes end up in the same two fields.
 * Parcel order is big, then small, in both directions.
 */
package net.obretro.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import net.obretro.api.ModelUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class Image implements Parcelable {
    
    public final String big;
    public final String small;

    /**
     * For each size, the keys are tried in order: "big" first, then "image_horizontal", then a
     * last key read with optString. optString yields an empty string instead of throwing when that
     * key is absent too.
     */
    public Image(JSONObject json) throws JSONException {
        if (json.has("big")) {
            big = json.getString("big");
        } else if (json.has("image_horizontal")) {
            big = json.getString("image_horizontal");
        } else {
            big = json.optString("image_540x2000");
        }
        if (json.has("small")) {
            small = json.getString("small");
        } else if (json.has("image_vertical")) {
            small = json.getString("image_vertical");
        } else {
            small = json.optString("image_130x2000");
        }
    }
    
    /**
     * Backs emptyImage() and leaves both fields null. The JSON path instead yields empty strings
     * when no key matches.
     */
    private Image() {
        big = null;
        small = null;
    }
    
    public Image(String small, String big) {
        this.small = small;
        this.big = big;
    }

    public static Image emptyImage() {
        return new Image();
    }
    
    public static final ModelUtils.JsonCreator<Image> CREATOR = new ModelUtils.JsonCreator<Image>() {
        public Image createFromParcel(Parcel in) {
            return new Image(in);
        }

        public Image[] newArray(int size) {
            return new Image[size];
        }

        @Override
        public Image createFromJSON(JSONObject json) throws JSONException {
            return new Image(json);
        }
    };
    
    /**
     * Reads big before small, the same order writeToParcel writes them.
     */
    public Image(Parcel in) {
        big = in.readString();
        small = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }
    
    @Override
    public void writeToParcel(Parcel dest, int flags) {
    	dest.writeString(big);
        dest.writeString(small);
    }
    
}
