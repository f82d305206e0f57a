/*
 * Carries display and playback details for one media item (titles, description, 3D and live flags,
 * poster URL, country, year and two ratings) between Android components. It has two transport
 * forms. The Parcelable form uses CREATOR and writeToParcel, which must read and write the fields
 * in the same order. The Bundle form uses pack and from, with every key built on EXTRA_BASE.
 * Builder assembles an instance through chained setters, and all fields stay public and mutable
 * afterwards.
 */
package net.obretro.utils;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public class VrPlaybackMetadata implements Parcelable {

    /**
     * Every extra key shares this prefix, so Bundle entries carry the "net.obretro.vr.metadata_"
     * namespace.
     */
    private static String EXTRA_BASE = "net.obretro.vr.metadata_";

    /**
     * Each key is the shared prefix plus a field suffix, so EXTRA_TITLE ends in "title"; pack and
     * from must use the same key for a field or a Bundle round trip loses it.
     */
    private static String EXTRA_TITLE = EXTRA_BASE + "title";
    private static String EXTRA_ORIGINAL_TITLE = EXTRA_BASE + "original_title";
    private static String EXTRA_DESCRIPTION = EXTRA_BASE + "description";
    private static String EXTRA_IS_3D = EXTRA_BASE + "is_3d";
    private static String EXTRA_IS_LIVE = EXTRA_BASE + "is_live";
    private static String EXTRA_POSTER_URL = EXTRA_BASE + "poster_url";
    private static String EXTRA_COUNTRY = EXTRA_BASE + "country";
    private static String EXTRA_YEAR = EXTRA_BASE + "year";
    private static String EXTRA_RATING_IMDB = EXTRA_BASE + "rating_imdb";
    private static String EXTRA_RATING_KINOPOISK = EXTRA_BASE + "rating_kinopoisk";

    /**
     * These defaults hold only for an instance from the no-argument constructor that is left
     * untouched, or from from() given a null Bundle; build() and from() with a real Bundle
     * overwrite every field.
     */
    public String title = "";
    public String originalTitle = "";
    public String description = "";
    public boolean is3d = false;
    public boolean isLive = false;
    public String posterUrl = "";
    public String country = "";
    public String year = "";
    /**
     * Ratings are kept as text, and "0.0" is also what from() substitutes when a rating key is
     * absent.
     */
    public String ratingImdb = "0.0";
    public String ratingKinopoisk = "0.0";


    /**
     * Android looks up this static field by name to rebuild instances from a Parcel, so it must
     * stay public, static and named CREATOR.
     */
    public static final Parcelable.Creator<VrPlaybackMetadata> CREATOR = new Parcelable.Creator<VrPlaybackMetadata>() {

        @Override
        public VrPlaybackMetadata createFromParcel(Parcel in) {
            return new VrPlaybackMetadata(in);
        }

        @Override
        public VrPlaybackMetadata[] newArray(int size) {
            return new VrPlaybackMetadata[size];
        }
    };


    public VrPlaybackMetadata() {

    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; a Parcel stores no field names,
     * so reordering either side shifts values into the wrong fields. Any positive int reads back
     * as true.
     */
    private VrPlaybackMetadata(Parcel in) {
        this.title = in.readString();
        this.originalTitle = in.readString();
        this.description = in.readString();
        this.is3d = in.readInt() > 0;
        this.isLive = in.readInt() > 0;
        this.posterUrl = in.readString();
        this.country = in.readString();
        this.year = in.readString();
        this.ratingImdb = in.readString();
        this.ratingKinopoisk = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.title);
        dest.writeString(this.originalTitle);
        dest.writeString(this.description);
        // Booleans travel as 1 or 0, matched by the readInt() > 0 checks in the Parcel
        // constructor.
        dest.writeInt(this.is3d ? 1 : 0);
        dest.writeInt(this.isLive ? 1 : 0);
        dest.writeString(this.posterUrl);
        dest.writeString(this.country);
        dest.writeString(this.year);
        dest.writeString(this.ratingImdb);
        dest.writeString(this.ratingKinopoisk);
    }

    @Override
    public int describeContents() {
        // Zero declares that the parcel holds no special objects such as file descriptors.
        return 0;
    }

    @Override
    public String toString() {
        return "VrPlaybackMetadata{" +
                "title='" + title + '\'' +
                ", originalTitle='" + originalTitle + '\'' +
                ", description='" + description + '\'' +
                ", is3d=" + is3d +
                ", isLive=" + isLive +
                ", posterUrl='" + posterUrl + '\'' +
                ", country='" + country + '\'' +
                ", year='" + year + '\'' +
                ", ratingImdb='" + ratingImdb + '\'' +
                ", ratingKinopoisk='" + ratingKinopoisk + '\'' +
                '}';
    }

    /**
     * A null Bundle yields an instance with all defaults. Otherwise getString returns null for a
     * missing string key, and getBoolean returns false for a missing flag. The two ratings are the
     * exception and fall back to "0.0".
     */
    public static VrPlaybackMetadata from(Bundle extras) {
        VrPlaybackMetadata metadata = new VrPlaybackMetadata();
        if (extras != null) {
            metadata.title = extras.getString(EXTRA_TITLE);
            metadata.originalTitle = extras.getString(EXTRA_ORIGINAL_TITLE);
            metadata.description = extras.getString(EXTRA_DESCRIPTION);
            metadata.is3d = extras.getBoolean(EXTRA_IS_3D);
            metadata.isLive = extras.getBoolean(EXTRA_IS_LIVE);
            metadata.posterUrl = extras.getString(EXTRA_POSTER_URL);
            metadata.country = extras.getString(EXTRA_COUNTRY);
            metadata.year = extras.getString(EXTRA_YEAR);
            // The containsKey test picks the fallback only when the key is absent: a Bundle
            // without the IMDB key gives "0.0", while one holding the key returns its stored
            // string as is.
            metadata.ratingImdb = extras.containsKey(EXTRA_RATING_IMDB) ? extras.getString(EXTRA_RATING_IMDB) : "0.0";
            metadata.ratingKinopoisk = extras.containsKey(EXTRA_RATING_KINOPOISK) ? extras.getString(EXTRA_RATING_KINOPOISK) : "0.0";
        }
        return metadata;
    }

    /**
     * The inverse of from(): every field is written under its own key. A null argument gives an
     * empty Bundle, which from() reads back as null strings, false flags and "0.0" ratings.
     */
    public static Bundle pack(VrPlaybackMetadata metadata) {
        Bundle extras = new Bundle();
        if (metadata != null) {
            extras.putString(EXTRA_TITLE, metadata.title);
            extras.putString(EXTRA_ORIGINAL_TITLE, metadata.originalTitle);
            extras.putString(EXTRA_DESCRIPTION, metadata.description);
            extras.putBoolean(EXTRA_IS_3D, metadata.is3d);
            extras.putBoolean(EXTRA_IS_LIVE, metadata.isLive);
            extras.putString(EXTRA_POSTER_URL, metadata.posterUrl);
            extras.putString(EXTRA_COUNTRY, metadata.country);
            extras.putString(EXTRA_YEAR, metadata.year);
            extras.putString(EXTRA_RATING_IMDB, metadata.ratingImdb);
            extras.putString(EXTRA_RATING_KINOPOISK, metadata.ratingKinopoisk);
        }
        return extras;
    }

    /**
     * build() copies fields directly, so anything not set stays null or false rather than taking
     * the class defaults; a Builder given only a title yields ratingImdb null, not "0.0".
     */
    public static class Builder {

        private String title;
        private String description;
        private boolean is3d;
        private boolean isLive;
        private String originalTitle;
        private String posterLink;
        private String country;
        private String year;
        private String ratingImdb;
        private String ratingKinopoisk;

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public Builder description(String description) {
            this.description = description;
            return this;
        }

        public Builder mode3d(boolean is3d) {
            this.is3d = is3d;
            return this;
        }

        public Builder liveStream(boolean isLive) {
            this.isLive = isLive;
            return this;
        }

        public Builder originalTitle(String originalTitle) {
            this.originalTitle = originalTitle;
            return this;
        }

        /**
         * Stored as posterLink here but copied into posterUrl by build().
         */
        public Builder posterLink(String posterLink) {
            this.posterLink = posterLink;
            return this;
        }

        public Builder country(String country) {
            this.country = country;
            return this;
        }

        public Builder year(String year) {
            this.year = year;
            return this;
        }

        public Builder ratingImdb(String rating) {
            this.ratingImdb = rating;
            return this;
        }

        public Builder ratingKinopoisk(String rating) {
            this.ratingKinopoisk = rating;
            return this;
        }

        /**
         * Each call creates a fresh instance from the current builder values, so one builder can
         * produce several independent objects.
         */
        public VrPlaybackMetadata build() {
            VrPlaybackMetadata metadata = new VrPlaybackMetadata();
            metadata.title = this.title;
            metadata.description = this.description;
            metadata.is3d = this.is3d;
            metadata.isLive = this.isLive;
            metadata.originalTitle = this.originalTitle;
            metadata.posterUrl = this.posterLink;
            metadata.country = this.country;
            metadata.year = this.year;
            metadata.ratingImdb = this.ratingImdb;
            metadata.ratingKinopoisk = this.ratingKinopoisk;
            return metadata;
        }
    }

}
