/*
 * Represents a TV channel that can be built from JSON, from a Parcel, or from one of two
 * constructors that each set only some fields. After JSON or parcel construction, the raw genre
 * ids are turned into genre names through the Api singleton's current configuration. That lookup
 * runs only once, in the constructor, so channels built while no configuration is available, or
 * built by hand, keep an empty name list. satisfies and contains test genre filters against the
 * raw ids, and TvPackage.filter relies on satisfies.
 */
package net.obretro.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import net.obretro.api.Api;
import net.obretro.api.ModelUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Channel model; equality and hash use only obretroId, so two channels with the same id are equal
 * even if other fields differ.
 */
public class TvChannel implements Parcelable {

    public static final ModelUtils.JsonCreator<TvChannel> CREATOR = new ModelUtils.JsonCreator<TvChannel>() {

        @Override
        public TvChannel createFromParcel(Parcel in) {
            return new TvChannel(in);
        }

        @Override
        public TvChannel[] newArray(int size) {
            return new TvChannel[size];
        }

        @Override
        public TvChannel createFromJSON(JSONObject in) throws JSONException {
            return new TvChannel(in);
        }
    };

    /**
     * Resolved genre names. They are not written to the parcel; they are rebuilt from the
     * configuration when a channel is read back.
     */
    private final ArrayList<String> genresString = new ArrayList<String>();

    private int obretroId;
    private int epgId;
    private String title;
    private boolean isFavorite;
    private boolean isVod;
    private boolean isAvailable;
    private Image image;
    private PurchaseInfo purchaseInfo;
    /**
     * Both hand-written constructors set an empty array, so hasGenre is false and satisfies passes
     * only a null or empty filter for those channels.
     */
    private final int[] genreIds;

    /**
     * isAvailable stays false and purchaseInfo null; genre names are never resolved here.
     */
    public TvChannel(int obretroId, int epgId, String title, boolean isVod, Image image) {
        this.obretroId = obretroId;
        this.epgId = epgId;
        this.title = title;
        this.isVod = isVod;
        this.image = image;
        this.genreIds = new int[] {};
        this.isFavorite = false;
    }

    /**
     * epgId defaults to 0, not -1, so hasExternalId returns true; title is null, and isVod and
     * isFavorite are false.
     */
    public TvChannel(int obretroId, PurchaseInfo purchaseInfo, boolean isAvailable, Image image) {
        this.obretroId = obretroId;
        this.purchaseInfo = purchaseInfo;
        this.genreIds = new int[] {};

        this.isAvailable = isAvailable;
        this.image = image;
    }

    private TvChannel(Parcel in) {
        this.obretroId = in.readInt();
        this.epgId = in.readInt();
        this.title = in.readString();
        // Booleans travel as ints, 1 for true and 0 for false. The read order must mirror
        // writeToParcel field by field, or every later field is misread.
        this.isVod = in.readInt() > 0;
        this.isFavorite = in.readInt() > 0;
        this.isAvailable = in.readInt() > 0;
        this.image = in.readParcelable(Image.class.getClassLoader());
        this.purchaseInfo = in.readParcelable(PurchaseInfo.class.getClassLoader());
        this.genreIds = in.createIntArray();

        // Genre names are resolved against the configuration that is current when the parcel is
        // read, which may differ from the one used when it was written.
        updateWithConfiguration(Api.getInstance().getConfiguration());
    }

    public TvChannel(JSONObject in) throws JSONException{
        this.obretroId = in.getInt("id");
        // -1 marks a missing EPG id, which is what hasExternalId tests.
        this.epgId = in.optInt("epg_id", -1);
        this.title = in.getString("title");
        // optBoolean gives false when the key is absent.
        this.isVod = in.optBoolean("vod_channel");
        this.isFavorite = in.optBoolean("is_favorite");
        this.isAvailable = in.optBoolean("is_available");

        // "image" and "genres" are required; their getters throw JSONException when the key is
        // missing.
        this.image = new Image(in.getJSONObject("image"));
        this.genreIds = ModelUtils.asIntArray(in.getJSONArray("genres"));
        JSONObject o = in.optJSONObject("purchase_info");
        // optJSONObject also returns null when the value is not an object, so only an object value
        // produces a PurchaseInfo.
        this.purchaseInfo = o != null ? new PurchaseInfo(in.getJSONObject("purchase_info")) : null;
        updateWithConfiguration(Api.getInstance().getConfiguration());
    }

    /**
     * Appends names to the list; a null configuration leaves it empty. It is called only from
     * constructors, so names are never added twice.
     */
    private void updateWithConfiguration(Configuration configuration) {
        if(configuration != null) {
            genresString.addAll(configuration.getGenres(genreIds));
        }
    }

    public int getId() {
        return obretroId;
    }

    public int getExternalId() {
        return epgId;
    }

    public boolean hasExternalId() {
        return epgId != -1;
    }

    public String getTitle() {
        return title;
    }

    public String getLogoUrl() {
        // Uses the big image variant, and returns null when there is no image.
        return image == null ? null : image.big;
    }

    public boolean isVod() {
        return isVod;
    }

    public Image getImage() {
        return image;
    }

    public PurchaseInfo getPurchaseInfo() { return purchaseInfo; }

    /**
     * True when the channel carries at least one of the filter genres; a null or empty filter
     * accepts every channel. For example, ids {3, 7} with filter [5, 7] match at 7, while filter
     * [5] returns false.
     */
    public boolean satisfies(List<Integer> filterGenreIds) {
        if (filterGenreIds == null || filterGenreIds.isEmpty()) {
            return true;
        } else {
            for (int anId : filterGenreIds) {
                if (contains(anId)) {
                    return true;
                }
            }
        }
        return false;
    }

    public int[] getGenreIds() {
        return genreIds;
    }

    /**
     * Returns "" when no names were resolved, even if hasGenre is true.
     */
    public String getFirstGenre() {
        return !genresString.isEmpty() ? genresString.get(0) : "";
    }

    /**
     * Checks raw ids, so this can be true while getFirstGenre returns "" because no configuration
     * was available.
     */
    public boolean hasGenre() {
        return genreIds.length > 0;
    }

    public boolean isFavorite() {
        return isFavorite;
    }

    public boolean isAvailable() { return isAvailable; }

    private boolean contains(int anId) {
        boolean contains = false;
        for (int genreId : genreIds) {
            if (genreId == anId) {
                contains = true;
                break;
            }
        }
        return contains;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof TvChannel)) {
            return false;
        }

        TvChannel tvChannel = (TvChannel) o;

        // Only obretroId decides equality, and instanceof lets subclasses compare equal to a
        // TvChannel.
        if (obretroId != tvChannel.obretroId) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Consistent with equals: channels with the same id land in the same hash bucket.
        return obretroId;
    }

    @Override
    public String toString() {
        return String.format("'%s': id=%d, epg=%d", title, obretroId, epgId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(obretroId);
        dest.writeInt(epgId);
        dest.writeString(title);
        dest.writeInt(isVod ? 1 : 0);
        dest.writeInt(isFavorite ? 1 : 0);
        dest.writeInt(isAvailable ? 1 : 0);
        dest.writeParcelable(image, flags);
        dest.writeParcelable(purchaseInfo, flags);
        // Written last, and must stay last to match the Parcel constructor.
        dest.writeIntArray(genreIds);
    }
}
