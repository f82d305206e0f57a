/*
 * Holds a transactional-video entry: an expiry, a period and a list of subscriptions. It is built
 * from JSON through CREATOR or read from a Parcel, with fields in the order writeToParcel writes
 * them. Equality, hashing and the text form use all three fields.
 */
package net.obretro.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import net.obretro.api.ModelUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class TvodObject implements Parcelable {

    public static final ModelUtils.JsonCreator<TvodObject> CREATOR = new ModelUtils.JsonCreator<TvodObject>() {

        @Override
        public TvodObject createFromParcel(Parcel in) {
            return new TvodObject(in);
        }

        public TvodObject[] newArray(int size) {
            return new TvodObject[size];
        }

        @Override
        public TvodObject createFromJSON(JSONObject in) throws JSONException {
            return new TvodObject(in);
        }
    };

    public final int expires;
    public final int period;

    public final ArrayList<Subscription> subscriptions = new ArrayList<Subscription>();

    public TvodObject(Parcel in) {
        this.expires = in.readInt();
        this.period = in.readInt();
        // Reads into the list created by the field initializer, using Subscription.CREATOR so the
        // element type matches what writeTypedList stored.
        in.readTypedList(this.subscriptions, Subscription.CREATOR);
    }

    public TvodObject(JSONObject json) throws JSONException {
        // Missing "expires" or "period" keys give -1.
        this.expires = json.has("expires") ? json.getInt("expires") : -1;
        this.period = json.has("period") ? json.getInt("period") : -1;

        // "subscriptions" is optional here, so optJSONArray passes null when the key is absent.
        ModelUtils.parseList(json.optJSONArray("subscriptions"), subscriptions, Subscription.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(expires);
        dest.writeInt(period);
        dest.writeTypedList(subscriptions);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TvodObject that = (TvodObject) o;

        if (expires != that.expires) return false;
        if (period != that.period) return false;
        // ArrayList.equals compares elements in order using Subscription.equals, so the same
        // subscriptions in a different order are not equal.
        if (subscriptions != null ? !subscriptions.equals(that.subscriptions) : that.subscriptions != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = expires;
        result = 31 * result + period;
        // For example, expires -1, period 30 and an empty list (hash 1) give 31 * (31 * -1 + 30) +
        // 1 = -30.
        result = 31 * result + (subscriptions != null ? subscriptions.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "TvodObject{" +
                "expires=" + expires +
                ", period=" + period +
                ", subscriptions=" + subscriptions +
                '}';
    }
}
