/*
 * Models one guide entry with start and end times, optional year, description, pictures, genre and
 * category, plus an object id that also marks filler gap entries. Entries come from the JSON
 * constructor, from the public constructor or Builder, or from createEpgGap for filler time spans.
 * isValid and isGap let callers set apart unusable or filler entries. Equality rests only on
 * external id and the two dates, and the Parcel write and read keep one fixed field order.
 */
package net.obretro.api.model.epg;

import android.os.Parcel;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import net.obretro.api.ModelUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class EpgProgram extends EpgTitleEntity {
	/**
	 * Exclusive upper bound for the hour difference a non-gap entry may have in isValid.
	 */
	private static final long VALID_PROGRAM_MAX_DURATION = 12; // in hours
	private static final SimpleDateFormat DEFAULT_DATE_FORMAT = new SimpleDateFormat("HH:mm");

	/**
	 * Marks entries made by createEpgGap; isGap and isValid test for it, and hasObjectId reports
	 * false for it since it is below one.
	 */
	private static final int GAP_PROGRAM_OBJECT_ID = -2;

	public static final ModelUtils.JsonCreator<EpgProgram> CREATOR = new ModelUtils.JsonCreator<EpgProgram>() {
		public EpgProgram createFromJSON(JSONObject json) throws JSONException {
			return new EpgProgram(json);
		}

		public EpgProgram createFromParcel(Parcel in) {
			return new EpgProgram(in);
		}

		public EpgProgram[] newArray(int size) {
			return new EpgProgram[size];
		}
	};

	/**
	 * Builds a filler entry titled "Gap" for the given span; its external id stays 0 and it has no
	 * pictures, genre or category.
	 */
	public static EpgProgram createEpgGap(long startTimeMillis, long endTimeMillis) {
		EpgProgram epgProgram = new EpgProgram();
		epgProgram.title = "Gap";
		epgProgram.objectId = GAP_PROGRAM_OBJECT_ID;
		epgProgram.startDate = new Date(startTimeMillis);
		epgProgram.endDate = new Date(endTimeMillis);
		return epgProgram;
	}

	private String year;
	private String description;
	private Date startDate;
	private Date endDate;
	private int objectId;

	private EpgTitleEntity genre;
	private EpgTitleEntity category;

	private EpgPictures pictures;

	private EpgProgram() {
	}

	public EpgProgram(int externalId, String title, long startDateMillis, long endDateMillis) {
		this.externalId = externalId;
		this.title = title;
		this.startDate = new Date(startDateMillis);
		this.endDate = new Date(endDateMillis);
	}

	/*package*/ EpgProgram(JSONObject json) throws JSONException {
		super(json);
		// Timestamps arrive in seconds and become milliseconds, so 1700000000 gives 1700000000000
		// ms; a missing or non-positive value leaves the date null.
		long startTimeSeconds = json.optLong("start_timestamp");
		if (startTimeSeconds > 0) {
			startDate = new Date(startTimeSeconds * 1000);
		}
		long endTimeSeconds = json.optLong("end_timestamp");
		if (endTimeSeconds > 0) {
			endDate = new Date(endTimeSeconds * 1000);
		}
		year = json.optString("year");
		description = json.optString("description");
		objectId = json.optInt("object_id");
		JSONObject pictures = json.optJSONObject("pictures");
		this.pictures = (pictures != null) ? new EpgPictures(pictures) : null;
		JSONObject genre = json.optJSONObject("genre");
		this.genre = (genre != null) ? new EpgTitleEntity(genre) : null;
		JSONObject category = json.optJSONObject("category");
		this.category = (category != null) ? new EpgTitleEntity(category) : null;
	}

	public boolean isGap() {
		return objectId == GAP_PROGRAM_OBJECT_ID;
	}

	/**
	 * Needs both dates set and different. A non-gap entry must also have an hour difference from
	 * ModelUtils.getDateDiff of at least 0 and under 12: a 2 hour entry passes, one whose
	 * difference reports 12 fails. Gaps skip the duration test, so any gap with distinct endpoints
	 * is valid.
	 */
	public boolean isValid() {
		boolean valid = startDate != null && endDate != null && startDate.getTime() != endDate.getTime();
		if (valid && objectId != GAP_PROGRAM_OBJECT_ID) {
			long durationHours = ModelUtils.getDateDiff(startDate, endDate, TimeUnit.HOURS);
			valid &= (durationHours >= 0) && (durationHours < VALID_PROGRAM_MAX_DURATION);
		}
		return valid;
	}

	public Date getStartDate() {
		return startDate;
	}

	public Date getEndDate() {
		return endDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	public String getYear() {
		return year;
	}

	public String getDescription() {
		return description;
	}

	public EpgTitleEntity getGenre() {
		return genre;
	}

	public EpgTitleEntity getCategory() {
		return category;
	}

	public EpgPictures getPictures() {
		return pictures;
	}

	public String getLogoUrl() {
		return pictures == null ? null : pictures.getUrl();
	}

	/**
	 * Zero, the default when JSON lacks object_id, and the gap marker both count as having no
	 * object id.
	 */
	public boolean hasObjectId() {
		return objectId > 0;
	}

	public int getObjectId() {
		return objectId;
	}

	public void setObjectId(int objectId) {
		this.objectId = objectId;
	}

	public String getFormattedTime() {
		return getFormattedTime(null);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof EpgProgram)) return false;

		final EpgProgram that = (EpgProgram) o;

		// Title, description and the other fields are ignored, so entries with the same external
		// id and times are equal; hashCode uses the same three fields to stay consistent with
		// this.
		return getExternalId() == that.getExternalId()
				&& (startDate == null ? that.startDate == null : startDate.equals(that.startDate))
				&& (endDate == null ? that.endDate == null : endDate.equals(that.endDate));
	}

	@Override
	public int hashCode() {
		int result = getExternalId();
		result = 31 * result + (startDate == null ? 0 : startDate.hashCode());
		result = 31 * result + (endDate == null ? 0 : endDate.hashCode());
		return result;
	}

	/**
	 * A null format falls back to the shared HH:mm format. With both dates set, for example 10:00
	 * and 11:30, the result is "10:00 – 11:30"; with neither set it returns null.
	 */
	public String getFormattedTime(DateFormat dateFormat) {
		if (dateFormat == null) {
			dateFormat = DEFAULT_DATE_FORMAT;
		}

		String str = null;
		final Date dateStart = getStartDate();
		final Date dateEnd = getEndDate();

		if (dateStart != null) {
			str = dateFormat.format(dateStart);
		}

		if (dateStart != null && dateEnd != null) {
			str += " – ";
		}

		if (dateEnd != null) {
			str += dateFormat.format(dateEnd);
		}
		return str;
	}

	@Override
	public String toString() {
		return "'" + getTitle() + "', " + getFormattedTime();
	}

	// Parcelable stuff //

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		// A null date is written as 0, and the reader turns only values above 0 back into a Date,
		// so null survives the round trip.
		dest.writeLong(startDate == null ? 0 : startDate.getTime());
		dest.writeLong(endDate == null ? 0 : endDate.getTime());
		dest.writeString(year);
		dest.writeString(description);
		dest.writeInt(objectId);
		// Each write here must match a read in the Parcel constructor in the same order.
		dest.writeParcelable(pictures, flags);
		dest.writeParcelable(genre, flags);
		dest.writeParcelable(category, flags);
	}

	private EpgProgram(Parcel in) {
		super(in);
		long startTime = in.readLong();
		if (startTime > 0) {
			startDate = new Date(startTime);
		}
		long endTime = in.readLong();
		if (endTime > 0) {
			endDate = new Date(endTime);
		}
		year = in.readString();
		description = in.readString();
		objectId = in.readInt();
		pictures = in.readParcelable(EpgPictures.class.getClassLoader());
		genre = in.readParcelable(EpgTitleEntity.class.getClassLoader());
		category = in.readParcelable(EpgTitleEntity.class.getClassLoader());
	}

	// Builder //
	public static class Builder {
		private int externalId;
		private int objectId;
		private String title;
		private Date startDate;
		private Date endDate;

		public Builder title(String title) {
			this.title = title;
			return this;
		}

		public Builder externalId(int externalId) {
			this.externalId = externalId;
			return this;
		}

		public Builder objectId(int objectId) {
			this.objectId = objectId;
			return this;
		}

		public Builder start(Date startDate) {
			this.startDate = startDate;
			return this;
		}

		public Builder end(Date endDate) {
			this.endDate = endDate;
			return this;
		}

		/**
		 * Fields never set keep their defaults, 0 or null, and year, description, pictures, genre
		 * and category are left null.
		 */
		public EpgProgram build() {
			EpgProgram epgProgram = new EpgProgram();
			epgProgram.externalId = this.externalId;
			epgProgram.objectId = this.objectId;
			epgProgram.title = this.title;
			epgProgram.startDate = this.startDate;
			epgProgram.endDate = this.endDate;
			return epgProgram;
		}
	}
}
