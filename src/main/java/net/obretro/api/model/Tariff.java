/*
 * Describes a purchasable tariff: id, title, description, period, price and an optional quality.
 * Both constructors are private, so instances come only from CREATOR, either from JSON or from a
 * Parcel. JSON parsing requires every key except "quality". The parcel form writes and reads the
 * six fields in one fixed order.
 */
package net.obretro.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import net.obretro.api.ModelUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class Tariff implements Parcelable {

    public static final ModelUtils.JsonCreator<Tariff> CREATOR = new ModelUtils.JsonCreator<Tariff>() {

        @Override
        public Tariff createFromParcel(Parcel in) {
            return new Tariff(in);
        }

        public Tariff[] newArray(int size) {
            return new Tariff[size];
        }

        @Override
        public Tariff createFromJSON(JSONObject in) throws JSONException {
            return new Tariff(in);
        }
    };

    public final String id;
    public final String title;
    public final String description;
    public final int period;
    public final double price;
    public final Quality quality;

    private Tariff(JSONObject in) throws JSONException{
        // The id is read from "tariff_id", not "id"; getString and the other plain getters throw
        // JSONException when a required key is absent.
        this.id = in.getString("tariff_id");
        this.title = in.getString("title");
        this.description = in.getString("description");
        this.period = in.getInt("period");
        this.price = in.getDouble("price");
        // Quality stays null when the key is missing; writeParcelable and readParcelable carry
        // that null through a parcel round trip.
        this.quality = in.has("quality") ? new Quality(in.getJSONObject("quality")) : null;
    }

    private Tariff(Parcel in) {
        this.id = in.readString();
        this.title = in.readString();
        this.description = in.readString();
        this.period = in.readInt();
        this.price = in.readDouble();
        // readParcelable uses this class loader to instantiate the Quality class named in the
        // parcel.
        this.quality = in.readParcelable(Quality.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeInt(period);
        dest.writeDouble(price);
        dest.writeParcelable(quality, flags);
    }
}
