/*
 * Pairs a type key with its display title, read from JSON or a Parcel or given directly. equals
 * and hashCode both use the two fields, so equal pairs behave as one entry in hashed collections.
 * ROLE is one type value.
 */
package net.obretro.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import net.obretro.api.ModelUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class MemberType implements Parcelable {
	
	public static final String ROLE = "ROLE";
	
	public static final ModelUtils.JsonCreator<MemberType> CREATOR = new ModelUtils.JsonCreator<MemberType>() {
        public MemberType createFromParcel(Parcel in) {
            return new MemberType(in);
        }

        public MemberType[] newArray(int size) {
            return new MemberType[size];
        }

        @Override
        public MemberType createFromJSON(JSONObject json) throws JSONException {
            return new MemberType(json);
        }
    };
	
	public final String type;
	public final String title;

	/**
	 * Both keys are required. getString throws JSONException when either key is missing.
	 */
	public MemberType(JSONObject json) throws JSONException {
		type = json.getString("type");
		title = json.getString("title");
	}
	
	public MemberType(String type, String title) {
		this.type = type;
		this.title = title;
	}
	
	private MemberType(Parcel in) {
		type = in.readString();
		title = in.readString();
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(type);
		dest.writeString(title);
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof MemberType))
            return false;

        MemberType that = (MemberType) o;

        // Compares title first, then type. Both fields must be non-null here, or this throws
        // NullPointerException; the two-string constructor does not check for null.
        if (!title.equals(that.title))
            return false;

        return type.equals(that.type);
    }
	
	@Override
	public int hashCode() {
		// Combines the same two fields that equals compares, using the 31 multiplier, so equal
		// instances hash alike.
		int result = type.hashCode();
        result = 31 * result + title.hashCode();
        return result;
	}
	
	@Override
	public String toString() {
		return "type = " + type + ", title = " + title;
	}
}
