/*
 * Holds a country-availability flag and a restriction message, parsed from JSON with or without a
 * "data" wrapper, or restored from a Parcel.
 */
package net.obretro.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import net.obretro.api.ModelUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class GeoRestrictionConfiguration implements Parcelable {

    private final boolean isCountryAvailable;
    private final String restrictionMessage;

    public GeoRestrictionConfiguration(JSONObject in) {
        // Absent keys default to available and an empty message, so an empty JSON object yields
        // true and "". Because only opt calls are used, this constructor never throws
        // JSONException.
        this.isCountryAvailable = in.optBoolean("is_country_available", true);
        this.restrictionMessage = in.optString("country_restriction_message", "");
    }

    public String getRestrictionMessage() {
        return restrictionMessage;
    }

    public boolean isCountryAvailable() {
        return isCountryAvailable;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The boolean is written as one byte, 1 for true and 0 for false; the Parcel constructor
        // treats any nonzero byte as true.
        dest.writeByte(this.isCountryAvailable ? (byte) 1 : (byte) 0);
        dest.writeString(this.restrictionMessage);
    }

    /**
     * Reads the fields in the same order that writeToParcel writes them.
     */
    private GeoRestrictionConfiguration(Parcel in) {
        this.isCountryAvailable = in.readByte() != 0;
        this.restrictionMessage = in.readString();
    }

    public static final ModelUtils.JsonCreator<GeoRestrictionConfiguration> CREATOR = new ModelUtils.JsonCreator<GeoRestrictionConfiguration>() {
        @Override
        public GeoRestrictionConfiguration createFromJSON(JSONObject in) throws JSONException {
            // Unwraps a "data" object when one is present, and otherwise reads the object itself.
            return new GeoRestrictionConfiguration(in.has("data") ? in.getJSONObject("data") : in);
        }

        @Override
        public GeoRestrictionConfiguration createFromParcel(Parcel source) {
            return new GeoRestrictionConfiguration(source);
        }

        @Override
        public GeoRestrictionConfiguration[] newArray(int size) {
            return new GeoRestrictionConfiguration[size];
        }
    };
}
