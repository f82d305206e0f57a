/*
 * Represents a channel package with an id, title, description, declared size and optional purchase
 * info. It is built from JSON, from a Parcel, from a title and size, or by copying another
 * package. filter narrows the channel list in place by genre, and hasChannel tests membership by
 * channel id. size holds the count from "channels_num"; filter does not update it.
 */
package net.obretro.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import net.obretro.api.ModelUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class TvPackage implements Parcelable {

    public static final ModelUtils.JsonCreator<TvPackage> CREATOR = new ModelUtils.JsonCreator<TvPackage>() {

        @Override
        public TvPackage createFromParcel(Parcel in) {
            return new TvPackage(in);
        }

        public TvPackage[] newArray(int size) {
            return new TvPackage[size];
        }

        @Override
        public TvPackage createFromJSON(JSONObject in) throws JSONException {
            return new TvPackage(in);
        }
    };

    /**
     * getChannels returns this list itself, so changes made by callers alter the package's own
     * channels.
     */
    private final ArrayList<TvChannel> channels = new ArrayList<TvChannel>();

    private final int id;
    private final String title;
    private final String description;
    private final int size;
    private final PurchaseInfo purchaseInfo;

    public TvPackage(Parcel in) {
        this.id = in.readInt();
        this.title = in.readString();
        this.description = in.readString();
        this.size = in.readInt();
        this.purchaseInfo = in.readParcelable(PurchaseInfo.class.getClassLoader());
        in.readTypedList(channels, TvChannel.CREATOR);
    }

    /**
     * Makes a package with id -1, a null description and no channels; size is only the given
     * number.
     */
    public TvPackage(String title, int size) {
        this.id = -1;
        this.title = title;
        this.description = null;
        this.size = size;
        this.purchaseInfo = null;
    }

    /**
     * Shallow copy: a new list holding the same TvChannel and PurchaseInfo objects. Filtering the
     * copy leaves the original's list intact.
     */
    public TvPackage(TvPackage tvPackage) {
        id = tvPackage.id;
        title = tvPackage.title;
        description = tvPackage.description;
        size = tvPackage.size;
        purchaseInfo = tvPackage.purchaseInfo;
        channels.addAll(tvPackage.channels);
    }

    public TvPackage(JSONObject json) throws JSONException {
        // A missing id gives -1, the same marker the title-and-size constructor uses.
        this.id = json.optInt("id", -1);
        this.title = json.getString("title");
        // optString returns "" when the key is absent, so a description from JSON is never null,
        // unlike with the title-and-size constructor.
        this.description = json.optString("description");
        this.size = json.getInt("channels_num");
        JSONObject o = json.optJSONObject("purchase_info");
        // Only an object value for "purchase_info" produces a PurchaseInfo; anything else leaves
        // it null.
        this.purchaseInfo = o == null ? null : new PurchaseInfo(json.getJSONObject("purchase_info"));
        ModelUtils.parseList(json.optJSONArray("channels"), channels, TvChannel.CREATOR);
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public int size() {
        return size;
    }

    public ArrayList<TvChannel> getChannels() {
        return channels;
    }

    public PurchaseInfo getPurchaseInfo() {
        return purchaseInfo;
    }

    /**
     * Removes rejected channels in place. The index advances only on a kept item, because remove
     * shifts later items left. For [A keep, B drop, C keep]: A kept at 0, B removed at 1, C moves
     * to 1 and is kept, loop ends at 2. A null or empty filter keeps everything.
     */
    public void filter(List<Integer> genreIds) {
        for (int i = 0; i < channels.size();) {
            if (channels.get(i).satisfies(genreIds)) {
                i++;
            } else {
                channels.remove(i);
            }
        }
    }

    /**
     * Compares ids as TvChannel.equals does and stops at the first match; channel must not be
     * null.
     */
    public boolean hasChannel(TvChannel channel) {
        boolean result = false;
        for (TvChannel c : channels) {
            if (channel.getId() == c.getId()) {
                result = true;
                break;
            }
        }
        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeInt(size);
        dest.writeParcelable(purchaseInfo, flags);
        dest.writeTypedList(channels);
    }

    @Override
    public String toString() {
        return "TvPackage{" +
                "id=" + id +
                ", title='" + title + '\'' +
                ", size=" + size +
                ", purchaseInfo=" + purchaseInfo +
                ", channels=" + channels +
                '}';
    }
}
