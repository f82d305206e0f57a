/*
 * Wraps a list of subscriptions, parsed from an optional JSON array or restored from a Parcel, and
 * compares instances by the contents of that list.
 */
package net.obretro.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import net.obretro.api.ModelUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class DtoObject implements Parcelable {
    public final ArrayList<Subscription> subscriptions = new ArrayList<>();

    public DtoObject(Parcel in) {
        in.readTypedList(subscriptions, Subscription.CREATOR);
    }

    public DtoObject(JSONObject json) throws JSONException {
        // optJSONArray yields null instead of throwing when the subscriptions key is missing, and
        // that null is passed on to parseList.
        ModelUtils.parseList(json.optJSONArray("subscriptions"), subscriptions, Subscription.CREATOR);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(subscriptions);
    }

    /**
     * Comparing getClass means a subclass instance never equals a DtoObject. Equality then rests
     * on the list's element-wise, in-order equals.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DtoObject dtoObject = (DtoObject) o;

        return subscriptions.equals(dtoObject.subscriptions);
    }

    @Override
    public int hashCode() {
        // Multiplying the list hash by 31 keeps equal objects hashing alike, since equal lists
        // have equal hashes.
        return subscriptions.hashCode() * 31;
    }

    @Override
    public String toString() {
        return "DtoObject{subscriptions=" + subscriptions + '}';
    }

    public static final ModelUtils.JsonCreator<DtoObject> CREATOR = new ModelUtils.JsonCreator<DtoObject>() {
        @Override
        public DtoObject createFromParcel(Parcel in) {
            return new DtoObject(in);
        }

        @Override
        public DtoObject[] newArray(int size) {
            return new DtoObject[size];
        }

        @Override
        public DtoObject createFromJSON(JSONObject in) throws JSONException {
            return new DtoObject(in);
        }
    };
}
