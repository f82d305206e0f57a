/*
 * A Parcelable model holding an array of subscription ids. It can be filled from a JSON object's
 * "subscriptions" array or read back from a Parcel, and CREATOR covers both paths as well as array
 * creation.
 */
package net.obretro.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import net.obretro.api.ModelUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class AdvodObject implements Parcelable {

    public static final ModelUtils.JsonCreator<AdvodObject> CREATOR = new ModelUtils.JsonCreator<AdvodObject>() {
        @Override
        public AdvodObject createFromParcel(Parcel source) {
            return new AdvodObject(source);
        }

        @Override
        public AdvodObject[] newArray(int size) {
            return new AdvodObject[size];
        }

        @Override
        public AdvodObject createFromJSON(JSONObject json) throws JSONException {
            return new AdvodObject(json);
        }
    };

    public final int[] subscriptions;

    public AdvodObject(JSONObject json) throws JSONException {
        // getJSONArray throws if "subscriptions" is missing or is not an array, so the key is
        // required.
        this.subscriptions = ModelUtils.asIntArray(json.getJSONArray("subscriptions"));
    }

    public AdvodObject(Parcel parcel) {
        // Reads the array written by writeToParcel, which is the only field in the parcel.
        this.subscriptions = parcel.createIntArray();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeIntArray(this.subscriptions);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
