/*
 * Carries no data. It parcels to nothing and offers two creators, one taking string input and one
 * taking JSON input, and each of them ignores its input and returns a new Empty.
 */
package net.obretro.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import net.obretro.api.ModelUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class Empty implements Parcelable {

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes nothing, which is why createFromParcel reads nothing back.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    public static final ModelUtils.StringCreator<Empty>  STRING_CREATOR = new ModelUtils.StringCreator<Empty>() {
        @Override
        public Empty createFromParcel(Parcel in) {
            return new Empty();
        }

        @Override
        public Empty[] newArray(int size) {
            return new Empty[size];
        }

        @Override
        public Empty createFromString(String in) {
            return new Empty();
        }
    };

    public static final ModelUtils.JsonCreator<Empty>  CREATOR = new ModelUtils.JsonCreator<Empty>() {
        @Override
        public Empty createFromParcel(Parcel in) {
            return new Empty();
        }

        @Override
        public Empty[] newArray(int size) {
            return new Empty[size];
        }

        @Override
        public Empty createFromJSON(JSONObject in) throws JSONException {
            return new Empty();
        }
    };
}
