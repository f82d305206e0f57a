/*
 * Models a TV channel in the programme guide: an id and title from EpgTitleEntity, optional
 * pictures, and its list of EpgProgram entries. Instances come from JSON through CREATOR or the
 * JSON constructor, or from code with a ready program list. They pass between Android components
 * as a Parcelable whose write and read steps mirror each other.
 */
package net.obretro.api.model.epg;

import android.os.Parcel;

import java.util.ArrayList;
import java.util.List;

import net.obretro.api.ModelUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class EpgChannel extends EpgTitleEntity {
	
	public static final ModelUtils.JsonCreator<EpgChannel> CREATOR = new ModelUtils.JsonCreator<EpgChannel>() {
		public EpgChannel createFromJSON(JSONObject json) throws JSONException {
			return new EpgChannel(json);
		}

		public EpgChannel createFromParcel(Parcel in) {
			return new EpgChannel(in);
		}

		public EpgChannel[] newArray(int size) {
			return new EpgChannel[size];
		}
	};
	
	private EpgPictures pictures;
	private final List<EpgProgram> programs;

	public EpgChannel(int externalId, String title, List<EpgProgram> programs) {
		super(externalId, title);
		// Copies the caller's list, so later changes to it don't reach the channel; pictures stay
		// null on this path.
		this.programs = new ArrayList<EpgProgram>(programs);
	}

	public EpgChannel(JSONObject json) throws JSONException {
		super(json);
		JSONObject pictures = json.optJSONObject("pictures");
		this.pictures = (pictures != null) ? new EpgPictures(pictures) : null;
		this.programs = ModelUtils.parseList(json.optJSONArray("programs"), EpgProgram.CREATOR);
	}

	public EpgPictures getPictures() {
		return pictures;
	}

	public List<EpgProgram> getPrograms() {
		return programs;
	}

	// Parcelable stuff //

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		// Must stay in the same order as the reads in the Parcel constructor, after the base
		// fields written by super.
		dest.writeParcelable(pictures, flags);
		// Custom list
		dest.writeTypedList(programs);
	}

	private EpgChannel(Parcel in) {
		super(in);
		pictures = in.readParcelable(EpgPictures.class.getClassLoader());
		// Custom list
		programs = in.createTypedArrayList(EpgProgram.CREATOR);
	}
}
