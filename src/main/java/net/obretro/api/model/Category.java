/*
 * A Parcelable category with an id, a title and an array of genre ids. The ids are resolved into
 * Genre objects only when prepareGenres is called with a lookup table. The resolved list is not
 * parceled or parsed, so getGenres returns an empty list until prepareGenres runs. equals and
 * hashCode compare id, title and genreIds but not the resolved genres.
 */
package net.obretro.api.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.obretro.api.ModelUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class Category implements Parcelable {
    public final int id;
    public final String title;

    /**
     * The array starts empty so that prepareGenres and toString work on objects built with the
     * id/title constructor.
     */
    private int[] genreIds = {};
    private List<Genre> genres = new ArrayList<Genre>();

    public Category(int id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * Only the ids are restored here, so prepareGenres must run again after unparceling.
     */
    private Category(Parcel in) {
        id = in.readInt();
        title = in.readString();
        genreIds = in.createIntArray();
    }

    public Category(JSONObject in) throws JSONException {
        id = in.getInt("id");
        title = in.getString("title");
        genreIds = ModelUtils.asIntArray(in.optJSONArray("genres"));
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(id);
        out.writeString(title);
        out.writeIntArray(genreIds);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Clears the list first, then adds the Genre for each id in array order. Ids missing from the
     * mapper are skipped, and a repeated id adds its genre twice. For example, ids {3,5,9} with a
     * mapper holding only 3 and 9 give [genre 3, genre 9].
     */
    void prepareGenres(SparseArray<Genre> mapper) {
        genres.clear();
        for (int id : genreIds) {
            final Genre genre = mapper.get(id);
            if (genre != null) {
                genres.add(genre);
            }
        }
    }

    public List<Genre> getGenres() {
        // Returns a copy, so callers cannot change the internal list.
        return new ArrayList<Genre>(genres);
    }

    public int[] getGenreIds() {
        // Returns the field itself, not a copy. Changing its elements changes equals and hashCode.
        return genreIds;
    }

    /**
     * Does not rebuild the resolved genres. Call prepareGenres afterwards to bring them in line.
     */
    public void setGenreIds(int[] genreIds) {
        this.genreIds = genreIds;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof Category))
            return false;
        Category category = (Category) o;
        // title must be non-null here and in hashCode, because both call methods on it.
        return id == category.id &&
                title.equals(category.title) &&
                Arrays.equals(genreIds, category.genreIds);
    }

    @Override
    public int hashCode() {
        int result = id;
        result = 31 * result + title.hashCode();
        result = 31 * result + Arrays.hashCode(genreIds);
        return result;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("id  = ")
                .append(id)
                .append(", title = ")
                .append(title);
        // genreIds can be null after setGenreIds(null).
        if (genreIds == null)
            builder.append("\n  genre ids is null");
        else
            builder.append("\n  genre ids = ")
                    .append(Arrays.toString(genreIds));
        return builder.toString();
    }

    public static final ModelUtils.JsonCreator<Category> CREATOR = new ModelUtils.JsonCreator<Category>() {
        @Override
        public Category createFromParcel(Parcel source) {
            return new Category(source);
        }

        @Override
        public Category[] newArray(int size) {
            return new Category[size];
        }

        @Override
        public Category createFromJSON(JSONObject json) throws JSONException {
            return new Category(json);
        }
    };
}
