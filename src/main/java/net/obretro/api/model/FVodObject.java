/*
 * Holds the subscription ids from a JSON response as an int array and parcels them as a single int
 * array.
 */
package net.obretro.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import net.obretro.api.ModelUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class FVodObject implements Parcelable {

    public final int[] subscriptions;

    public FVodObject(JSONObject json) throws JSONException {
        // The subscriptions array is required; getJSONArray throws JSONException when it is
        // missing.
        subscriptions = ModelUtils.asIntArray(json.getJSONArray("subscriptions"));
    }

    public FVodObject(Parcel in) {
        // createIntArray returns null if a null array was written, so subscriptions can be null
        // after unparceling.
        subscriptions = in.createIntArray();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeIntArray(subscriptions);
    }

    public static final ModelUtils.JsonCreator<FVodObject> CREATOR = new ModelUtils.JsonCreator<FVodObject>() {
        @Override
        public FVodObject createFromParcel(Parcel in) {
            return new FVodObject(in);
        }

        @Override
        public FVodObject[] newArray(int size) {
            return new FVodObject[size];
        }

        @Override
        public FVodObject createFromJSON(JSONObject in) throws JSONException {
            return new FVodObject(in);
        }
    };
}
