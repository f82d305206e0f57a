/*
 * Holds a subscription-video entry: a period and the ids of the subscriptions that include it. It
 * is built from a JSON object or a Parcel through CREATOR. writeToParcel writes period then
 * subscriptions, and the Parcel constructor reads them back in that same order. Equality, hashing
 * and the text form all use both fields, and they compare the id array by content rather than by
 * reference.
 */
package net.obretro.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

import net.obretro.api.ModelUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class SvodObject implements Parcelable {

    public static final ModelUtils.JsonCreator<SvodObject> CREATOR = new ModelUtils.JsonCreator<SvodObject>() {

        @Override
        public SvodObject createFromParcel(Parcel in) {
            return new SvodObject(in);
        }

        public SvodObject[] newArray(int size) {
            return new SvodObject[size];
        }

        @Override
        public SvodObject createFromJSON(JSONObject in) throws JSONException {
            return new SvodObject(in);
        }
    };

    public final int period;
    public final int[] subscriptions;

    public SvodObject(JSONObject json) throws JSONException{
        // A missing "period" key yields -1, so -1 means no period; a present but non-integer value
        // still throws JSONException.
        this.period = json.has("period") ? json.getInt("period") : -1;
        // "subscriptions" is required; getJSONArray throws when the key is absent.
        this.subscriptions = ModelUtils.asIntArray(json.getJSONArray("subscriptions"));
    }

    public SvodObject(Parcel in) {
        this.period = in.readInt();
        // createIntArray is the counterpart of the writeIntArray call in writeToParcel, so the two
        // must stay in the same position in the sequence.
        this.subscriptions = in.createIntArray();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(period);
        dest.writeIntArray(subscriptions);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SvodObject that = (SvodObject) o;

        if (period != that.period) return false;
        if (!Arrays.equals(subscriptions, that.subscriptions)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = period;
        // Combines with the usual 31 multiplier; a null array adds 0, so period 30 with no
        // subscriptions hashes to 31 * 30 = 930.
        result = 31 * result + (subscriptions != null ? Arrays.hashCode(subscriptions) : 0);
        return result;
    }

    @Override
    public String toString() {
        return "SvodObject{" +
                "period=" + period +
                ", subscriptions=" + Arrays.toString(subscriptions) +
                '}';
    }
}
