/*
 * Holds a promo code read from JSON and passed as a Parcelable that carries only that string.
 */
package net.obretro.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import net.obretro.api.ModelUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A promo code handed out by "promo/code/get" (obj-or-data).
 */
public class Promo implements Parcelable {

    private final String code;

    public Promo(JSONObject json) throws JSONException {
        // The code may sit in a nested "data" object or at the top level. Both
        // {"data":{"code":"A"}} and {"code":"A"} give A. getString throws JSONException when the
        // chosen object has no code.
        JSONObject data = json.optJSONObject("data");
        code = (data != null ? data : json).getString("code");
    }

    public String getCode() {
        return code;
    }

    public static final ModelUtils.JsonCreator<Promo> CREATOR = new ModelUtils.JsonCreator<Promo>() {
        public Promo createFromParcel(Parcel in) {
            return new Promo(in);
        }

        public Promo[] newArray(int size) {
            return new Promo[size];
        }

        @Override
        public Promo createFromJSON(JSONObject json) throws JSONException {
            return new Promo(json);
        }
    };

    private Promo(Parcel in) {
        code = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(code);
    }
}
