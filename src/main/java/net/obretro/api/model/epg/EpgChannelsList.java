/*
 * Wraps the channel list of a guide response: the JSON constructor fills it from the "data" array,
 * and the Parcel path writes and reads it as a typed list of EpgChannel.
 */
package net.obretro.api.model.epg;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import net.obretro.api.ModelUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class EpgChannelsList implements Parcelable {
	public static final String EXTRA_FROM = "extra_from";
	public static final String EXTRA_TO = "extra_to";

	public static final ModelUtils.JsonCreator<EpgChannelsList> CREATOR = new ModelUtils.JsonCreator<EpgChannelsList>() {
		public EpgChannelsList createFromJSON(JSONObject input) throws JSONException {
			return new EpgChannelsList(input);
		}

		public EpgChannelsList createFromParcel(Parcel in) {
			return new EpgChannelsList(in);
		}

		public EpgChannelsList[] newArray(int size) {
			return new EpgChannelsList[size];
		}
	};

	/**
	 * Created with the object so both constructors can append into it; getChannels hands out this
	 * same mutable list rather than a copy.
	 */
	private final ArrayList<EpgChannel> channels = new ArrayList<EpgChannel>();

	public EpgChannelsList(JSONObject input) throws JSONException {
		ModelUtils.parseList(input.optJSONArray("data"), channels, EpgChannel.CREATOR);
	}

	public List<EpgChannel> getChannels() {
		return channels;
	}

	// Parcelable stuff //

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Custom list
		dest.writeTypedList(channels);
	}

	public EpgChannelsList(Parcel in) {
		// Custom list
		in.readTypedList(channels, EpgChannel.CREATOR);
	}
}
