/*
 * Holds the external id and title shared by channels and programs, and is also used on its own for
 * a program's genre and category. It is built from JSON, from values, or from a Parcel. Its
 * writeToParcel puts the two base fields first, and subclasses call super before their own fields
 * in both writing and reading.
 */
package net.obretro.api.model.epg;

import android.os.Parcel;
import android.os.Parcelable;

import net.obretro.api.ModelUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class EpgTitleEntity implements Parcelable {
	public static final ModelUtils.JsonCreator<EpgTitleEntity> CREATOR = new ModelUtils.JsonCreator<EpgTitleEntity>() {
		public EpgTitleEntity createFromJSON(JSONObject json) throws JSONException {
			return new EpgTitleEntity(json);
		}

		public EpgTitleEntity createFromParcel(Parcel in) {
			return new EpgTitleEntity(in);
		}

		public EpgTitleEntity[] newArray(int size) {
			return new EpgTitleEntity[size];
		}
	};

	protected int externalId;
	protected String title;

	protected EpgTitleEntity() {
	}

	protected EpgTitleEntity(int externalId, String title) {
		this.externalId = externalId;
		this.title = title;
	}

	protected EpgTitleEntity(JSONObject genreJSON) throws JSONException {
		// Missing keys give 0 and an empty title rather than an exception.
		this.externalId = genreJSON.optInt("external_id");
		this.title = genreJSON.optString("title");
	}

	public int getExternalId() {
		return externalId;
	}

	public String getTitle() {
		return title;
	}

	// Parcelable stuff //

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(externalId);
		dest.writeString(title);
	}

	protected EpgTitleEntity(Parcel in) {
		this.externalId = in.readInt();
		this.title = in.readString();
	}
}
