/*
 * An immutable name and value string pair that can be parcelled. It has null-aware equality and an
 * accessor that returns the value URL-encoded.
 */
package net.obretro.api.model;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

public class NVPair implements Parcelable {

	private final String name;
	private final String value;

	public NVPair(Parcel in) {
		// Java evaluates arguments left to right, so name is read before value, matching the order
		// in writeToParcel.
		this(in.readString(), in.readString());
	}

	public NVPair(String name, String value) {
		this.name = name;
		this.value = value;
	}
	
	/** Creates a NVPair from an int valued parameter */
	public NVPair(String name, int value) {
		this(name, Integer.toString(value));
	}
	
	/** Gets the value, URL encoded */
	public String getEncodedValue() {
		// Uri.encode percent-escapes reserved characters; for example, the value "a b" becomes
		// "a%20b".
		return Uri.encode(getValue());
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(name);
		dest.writeString(value);
	}

	public static final Parcelable.Creator<NVPair> CREATOR = new Parcelable.Creator<NVPair>() {
		public NVPair createFromParcel(Parcel in) {
			return new NVPair(in);
		}

		public NVPair[] newArray(int size) {
			return new NVPair[size];
		}
	};

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (!(o instanceof NVPair))
			return false;

		NVPair nvPair = (NVPair) o;

		// A null field equals only a null field, so two pairs with null name and null value are
		// equal.
		if (name != null ? !name.equals(nvPair.name) : nvPair.name != null)
			return false;
		return !(value != null ? !value.equals(nvPair.value) : nvPair.value != null);
	}

	@Override
	public int hashCode() {
		// Null fields hash as 0, which keeps hashCode consistent with the null handling in equals.
		int result = name != null ? name.hashCode() : 0;
		result = 31 * result + (value != null ? value.hashCode() : 0);
		return result;
	}

	@Override
	public int describeContents() {
		return 0;
	}
}
