/*
 * Represents one EPG program: title, external id, start and end times, and an optional genre and
 * category. The JSON constructor reads every key with a default, so a missing key yields "", 0 or
 * null rather than an exception. The parcel form writes the six fields and reads them back in the
 * same order.
 */
package net.obretro.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.concurrent.TimeUnit;

import net.obretro.api.ModelUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class TvProgram implements Parcelable {

    public static final ModelUtils.JsonCreator<TvProgram> CREATOR = new ModelUtils.JsonCreator<TvProgram>() {

        @Override
        public TvProgram createFromParcel(Parcel in) {
            return new TvProgram(in);
        }

        public TvProgram[] newArray(int size) {
            return new TvProgram[size];
        }

        @Override
        public TvProgram createFromJSON(JSONObject in) throws JSONException {
            return new TvProgram(in);
        }
    };

    private final String title;
    private final long externalId;
    private final long startTime;
    private final long endTime;
    private final Genre genre;
    private final Category category;

    public TvProgram(JSONObject in) throws JSONException {
        this.title = in.optString("title");
        // Unlike the snake_case time keys, this key is camelCase; a missing value gives 0.
        this.externalId = in.optLong("externalId");
        // Both times default to 0 when their keys are absent.
        this.startTime = in.optLong("start_timestamp");
        this.endTime = in.optLong("end_timestamp");
        // Genre and category are built through their own CREATOR when present and stay null
        // otherwise; writeParcelable carries that null through the parcel.
        this.genre = in.has("genre") ? Genre.CREATOR.createFromJSON(in.getJSONObject("genre")) : null;
        this.category = in.has("category") ? Category.CREATOR.createFromJSON(in.getJSONObject("category")) : null;
    }

    public TvProgram(Parcel in) {
        this.title = in.readString();
        this.externalId = in.readLong();
        this.startTime = in.readLong();
        this.endTime = in.readLong();
        this.genre = in.readParcelable(Genre.class.getClassLoader());
        this.category = in.readParcelable(Category.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeLong(externalId);
        dest.writeLong(startTime);
        dest.writeLong(endTime);
        dest.writeParcelable(genre, flags);
        dest.writeParcelable(category, flags);
    }

    public String getTitle() {
        return title;
    }

    public long getExternalId() {
        return externalId;
    }

    /**
     * Measures duration, not whether the program falls in the current week. The difference is
     * treated as milliseconds and truncated to whole days, then compared with 7. So 6.9 days gives
     * 6 and true, exactly 7 days gives false, and missing times give 0 and true.
     */
    public boolean onThisWeek() {
        return TimeUnit.MILLISECONDS.toDays(endTime - startTime) < 7;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public Genre getGenre() {
        return genre;
    }

    public Category getCategory() {
        return category;
    }

}
