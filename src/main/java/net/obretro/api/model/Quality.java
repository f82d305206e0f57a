/*
 * Describes a stream quality as a group name and an integer bitrate. SD, HD and UHD are the group
 * values to test against with is().
 */
package net.obretro.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import net.obretro.api.ModelUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class Quality implements Parcelable {
	
	public static final String SD = "SD";
    public static final String HD = "HD";
    public static final String UHD = "UHD";
    
    public static final ModelUtils.JsonCreator<Quality> CREATOR = new ModelUtils.JsonCreator<Quality>() {
        public Quality createFromParcel(Parcel in) {
            return new Quality(in);
        }

        public Quality[] newArray(int size) {
            return new Quality[size];
        }

        @Override
        public Quality createFromJSON(JSONObject in) throws JSONException {
            return new Quality(in);
        }
    };
	
    public final String group;
	public final int bitrate;
	
	public Quality(Parcel in) {
		group = in.readString();
		bitrate = in.readInt();
	}
	
	/**
	 * Lenient parsing: a missing "group" gives "" and a missing "bitrate" gives 0, and this
	 * constructor never throws.
	 */
	public Quality(JSONObject json) {
		group = json.optString("group");
		bitrate = json.optInt("bitrate");
	}
	
	public Quality(String group, int bitrate) {
	    this.group = group;
	    this.bitrate = bitrate;
	}
	
	/**
	 * Matches case-insensitively; for example, a group of "hd" makes is(HD) true. A null group
	 * matches only a null argument, and a non-null group never matches null.
	 */
	public boolean is(String qualityGroup) {
		if (group == null) {
			return qualityGroup == null;
		}
		return group.equalsIgnoreCase(qualityGroup);
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeString(group);
		parcel.writeInt(bitrate);
	}
}
