/*
 * A genre value made of an id and a title, built directly, from JSON or from a Parcel.
 * Configuration maps genres by id and lists them through toString.
 */
package net.obretro.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import net.obretro.api.ModelUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class Genre implements Parcelable {
    public final int id;
    public final String title;

    public Genre(int id, String title) {
        this.id = id;
        this.title = title;
    }

    public Genre(JSONObject json) throws JSONException {
        // Both keys are required, and getString yields a non-null title, which equals and hashCode
        // rely on because they call methods on title directly.
        this.id = json.getInt("id");
        this.title = json.getString("title");
    }

   /**
    * Reads id and then title, the order in which writeToParcel writes them.
    */
   private Genre(Parcel in) {
        id    = in.readInt();
        title = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(title);
    }

    /**
     * Two genres are equal only when both id and title match; id 5 "Drama" differs from id 5
     * "drama".
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Genre)) return false;

        Genre genre = (Genre) o;

        return id == genre.id
                && title.equals(genre.title);
    }

    @Override
    public int hashCode() {
        int result = id;
        result = 31 * result + title.hashCode();
        return result;
    }

    public static final ModelUtils.JsonCreator<Genre> CREATOR = new ModelUtils.JsonCreator<Genre>() {
       @Override
       public Genre createFromParcel(Parcel in) {
           return new Genre(in);
       }

       @Override
       public Genre[] newArray(int size) {
           return new Genre[size];
       }

       @Override
       public Genre createFromJSON(JSONObject in) throws JSONException {
           return new Genre(in);
       }
    };

    /**
     * Returns only the title, so the id does not appear in Configuration.toString listings.
     */
    @Override
    public String toString() {
        return title;
    }
}
