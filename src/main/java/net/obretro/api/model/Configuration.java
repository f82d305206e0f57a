/*
 * Holds the catalogue reference data for one geo: genres, categories and member types, built from
 * JSON, from a Parcel or from plain lists. Every constructor fills the three lists first and then
 * calls updateMappers, which builds id and type lookups and hands the genre lookup to each
 * category. Most lookup methods read only those maps, while getGenreTitle scans the list. The
 * lists are exposed only as unmodifiable views, and isTvChannelsAvailable checks the geo against a
 * fixed set of country codes.
 */
package net.obretro.api.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.obretro.api.ModelUtils;
import net.obretro.utils.LangUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class Configuration implements Parcelable {
    public static final int ALL = -1;

    public static final int SERIES = 4;
    public static final int TV_SHOWS = 9;
    public static final int CARTOONS = 6;
    public static final int FILMS = 16;

    public static final int TV = 23;

    public static final String GEO_DEFAULT = "ua";

    private static final String GEO_UA = "ua";
    private static final String GEO_RU = "ru";
    private static final String GEO_BY = "by";
    private static final String GEO_LV = "lv";
    private static final String GEO_CZ = "cz";
    private static final String GEO_SK = "sk";
    private static final String GEO_PL = "pl";
    private static final String GEO_DE = "de";
    private static final String GEO_GB = "gb";

    /**
     * Filled once by the static block below and read only by isTvChannelsAvailable, whose match
     * ignores case.
     */
    private static final Set<String> TV_COMPATIBLE_COUNTRIES = new HashSet<>();

    static {
        TV_COMPATIBLE_COUNTRIES.add(GEO_UA);
        TV_COMPATIBLE_COUNTRIES.add(GEO_RU);
        TV_COMPATIBLE_COUNTRIES.add(GEO_BY);
        TV_COMPATIBLE_COUNTRIES.add(GEO_LV);
        TV_COMPATIBLE_COUNTRIES.add(GEO_CZ);
        TV_COMPATIBLE_COUNTRIES.add(GEO_SK);
        TV_COMPATIBLE_COUNTRIES.add(GEO_PL);
        TV_COMPATIBLE_COUNTRIES.add(GEO_DE);
        TV_COMPATIBLE_COUNTRIES.add(GEO_GB);
    }

    private final String geo;

    private final ArrayList<Genre> genres     = new ArrayList<>();
    private final ArrayList<Category> categories = new ArrayList<>();
    private final ArrayList<MemberType> memberTypes = new ArrayList<>();

    /**
     * These lookups are never parceled or serialized, so every constructor must call updateMappers
     * after filling the lists, or the lookup methods return nothing.
     */
    private final SparseArray<Genre> genreMapper = new SparseArray<>();
    private final SparseArray<Category> categoryMapper = new SparseArray<>();
    private final Map<String, String> memberTypeMapper = new HashMap<>();

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one side without the
     * other corrupts the result.
     */
    private Configuration(Parcel in) {
        geo = in.readString();
        in.readTypedList(genres, Genre.CREATOR);
        in.readTypedList(categories, Category.CREATOR);
        in.readTypedList(memberTypes, MemberType.CREATOR);
        updateMappers();
    }

    /**
     * Copies the callers' list contents into this object's own lists, so later changes to the
     * passed lists do not reach the lookups; a null list makes addAll throw NullPointerException.
     */
    public Configuration(List<Genre> genres, List<Category> categories,
                         List<MemberType> memberTypes, String geo) {
        this.geo = geo;
        this.genres.addAll(genres);
        this.categories.addAll(categories);
        this.memberTypes.addAll(memberTypes);
        updateMappers();
    }

    public Configuration(JSONObject in) throws JSONException {
        // A missing geo key falls back to GEO_UA, but the three arrays are required: getJSONArray
        // throws JSONException if any is absent.
        geo = in.optString("geo", GEO_UA);

        ModelUtils.parseList(in.getJSONArray("genres"), genres, Genre.CREATOR);
        ModelUtils.parseList(in.getJSONArray("categories"), categories, Category.CREATOR);
        ModelUtils.parseList(in.getJSONArray("member_types"), memberTypes, MemberType.CREATOR);

        updateMappers();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(geo);
        dest.writeTypedList(genres);
        dest.writeTypedList(categories);
        dest.writeTypedList(memberTypes);
    }

    /**
     * Genres must be mapped before the category loop, because each category receives the finished
     * genre map. SparseArray.put replaces on a repeated id, so with two genres of id 5 the later
     * one wins here, while getGenreTitle returns the earlier one. Member types map type to title
     * the same way, with the last entry winning.
     */
    private void updateMappers() {
        for (Genre genre : genres)
            genreMapper.put(genre.id, genre);

        for (Category category : categories) {
            category.prepareGenres(genreMapper);
            categoryMapper.put(category.id, category);
        }

        for (MemberType memberType : memberTypes)
            memberTypeMapper.put(memberType.type, memberType.title);
    }

    public List<Genre> getGenres() {
        return Collections.unmodifiableList(genres);
    }

    public List<Category> getCategories() {
        return Collections.unmodifiableList(categories);
    }

    public List<MemberType> getMemberTypes() {
        return Collections.unmodifiableList(memberTypes);
    }

    /**
     * Returns null for a type that is not in the configuration.
     */
    public String getMemberTypeTitle(String memberType) {
        return memberTypeMapper.get(memberType);
    }

    /**
     * Returns null, not an empty list, when the category id is unknown.
     */
    public List<Genre> getGenresByCategoryId(int categoryId) {
        Category category = categoryMapper.get(categoryId);
        return category == null ? null : category.getGenres();
    }

    /**
     * Maps ids to titles in the given order, skipping unknown ids and collapsing repeats through
     * the LinkedHashSet. For ids 3, 99, 3, where only 3 is known as "Drama", the result is just
     * ["Drama"]. Two ids that share a title also give a single entry.
     */
    java.util.Collection<String> getGenres(int... ids) {
        Set<String> result = new LinkedHashSet<>();
        for (int id : ids) {
            Genre genre = genreMapper.get(id);
            if (genre != null)
                result.add(genre.title);
        }
        return result;
    }

    /**
     * Same rules as getGenres(int...), applied to category titles.
     */
    java.util.Collection<String> getCategories(int... ids) {
        Set<String> result = new LinkedHashSet<>();
        for (int id : ids) {
            Category category = categoryMapper.get(id);
            if (category != null)
                result.add(category.title);
        }
        return result;
    }

    /**
     * Scans the list rather than genreMapper, returning the first match, or null when no genre
     * matches.
     */
    public String getGenreTitle(int genreId) {
        for (Genre genre : genres)
            if (genre.id == genreId)
                return genre.title;
        return null;
    }

    /**
     * A null or empty geo gives false; "UA" and "ua" both give true, and "fr" gives false.
     */
    public boolean isTvChannelsAvailable() {
        if (!TextUtils.isEmpty(geo)) {
            for (String country : TV_COMPATIBLE_COUNTRIES)
                if (country.equalsIgnoreCase(geo))
                    return true;
        }
        return false;
    }

    public String getGeo() {
        return geo;
    }

    public static final ModelUtils.JsonCreator<Configuration> CREATOR = new ModelUtils.JsonCreator<Configuration>() {
        @Override
        public Configuration createFromParcel(Parcel in) {
            return new Configuration(in);
        }

        @Override
        public Configuration[] newArray(int size) {
            return new Configuration[size];
        }

        @Override
        public Configuration createFromJSON(JSONObject in) throws JSONException {
            // Accepts either a wrapper holding a "data" object or the configuration object itself.
            return new Configuration(in.has("data") ? in.getJSONObject("data") : in);
        }
    };

    /**
     * geo is compared as well, so two objects that differ only in geo are not equal; hashCode also
     * includes geo.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Configuration)) return false;

        Configuration that = (Configuration) o;

        return TextUtils.equals(geo, that.geo)
                && LangUtils.areEquals(genres, that.genres)
                && LangUtils.areEquals(categories, that.categories)
                && LangUtils.areEquals(memberTypes, that.memberTypes);
    }

    /**
     * Folds the fields with factor 31 in the same order that equals compares them; a field added
     * to equals must be added here too, so that equal objects still hash alike.
     */
    @Override
    public int hashCode() {
        int result = geo != null ? geo.hashCode() : 0;
        result = 31 * result + LangUtils.hashCodeOf(genres);
        result = 31 * result + LangUtils.hashCodeOf(categories);
        result = 31 * result + LangUtils.hashCodeOf(memberTypes);
        return result;
    }

    @Override
    public String toString() {
        // Each section restarts its index at zero, so the first item of every section is shown as
        // #0.
        StringBuilder builder = new StringBuilder();
        builder.append("geo = ").append(geo);

        int index = 0;
        builder.append("\nMember types: ");
        for (MemberType memberType : memberTypes)
            builder.append("\n  #").append(index++).append(": ").append(memberType);

        index = 0;
        builder.append("\nGenres: ");
        for (Genre genre : genres)
            builder.append("\n  #").append(index++).append(": ").append(genre);

        index = 0;
        builder.append("\nCategories: ");
        for (Category category : categories)
            builder.append("\n  #").append(index++).append(": ").append(category);

        return builder.toString();
    }
}
