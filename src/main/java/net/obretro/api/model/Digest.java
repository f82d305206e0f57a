/*
 * Holds a digest response: slider ads, recommended videos, collections and video lists keyed by
 * category id. It is built from JSON or a Parcel and read through getters that return unmodifiable
 * views. In the Parcel form the three lists come first, then a count of category entries, then
 * that many id and list pairs, which the Parcel constructor reads back in the same order.
 */
package net.obretro.api.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

import java.util.Collections;
import java.util.List;

import net.obretro.api.ModelUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Digest implements Parcelable {

    private final List<DigestAd> ads;
    private final List<Video> recommended;
    private final List<Collection> collections;
    /**
     * Keyed by category id and filled only by the constructors.
     */
    private final SparseArray<List<Video>> videosByCategory = new SparseArray<List<Video>>();

    private Digest(Parcel in) {
        ads = in.createTypedArrayList(DigestAd.CREATOR);
        recommended = in.createTypedArrayList(Video.CREATOR);
        collections = in.createTypedArrayList(Collection.CREATOR);

        // The count comes before the id and list pairs, as writeToParcel writes them; a count of
        // zero leaves the map empty.
        int size = in.readInt();
        for (int i = 0; i < size; i++) {
            int categoryId = in.readInt();
            List<Video> list = in.createTypedArrayList(Video.CREATOR);
            videosByCategory.put(categoryId, list);
        }
    }

    public Digest(JSONObject in) throws JSONException {
        ads = ModelUtils.parseList(in.getJSONArray("sliders"), DigestAd.CREATOR);
        recommended = ModelUtils.parseList(in.getJSONArray("recommended"), Video.CREATOR);
        collections = ModelUtils.parseList(in.getJSONArray("collections"), Collection.CREATOR);

        // Each element pairs a category_id with its video_list. A repeated category_id replaces
        // the earlier list, because SparseArray.put overwrites.
        JSONArray videoList = in.getJSONArray("videos");
        int count = videoList.length();
        for (int i = 0; i < count; i++) {
            JSONObject item = videoList.getJSONObject(i);
            int categoryId  = item.getInt("category_id");
            List<Video> list = ModelUtils.parseList(item.getJSONArray("video_list"),
                    Video.CREATOR
            );
            videosByCategory.put(categoryId, list);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(ads);
        dest.writeTypedList(recommended);
        dest.writeTypedList(collections);

        int size = videosByCategory.size();
        dest.writeInt(size);
        // SparseArray iterates in ascending key order, so entries are written sorted by category
        // id.
        for (int i = 0; i < size; i++) {
            int categoryId = videosByCategory.keyAt(i);
            List<Video> list = videosByCategory.valueAt(i);
            dest.writeInt(categoryId);
            dest.writeTypedList(list);
        }
    }

    /**
     * Passes null through instead of wrapping it, so callers see null for a list that is absent.
     */
    private List<Video> unmodifiableOrNull(List<Video> videos) {
        return videos == null ? videos : Collections.unmodifiableList(videos);
    }

    public List<DigestAd> getAds() {
        return Collections.unmodifiableList(ads);
    }

    public List<Video> getRecommendedVideos() {
        return unmodifiableOrNull(recommended);
    }

    public List<Collection> getCollections() {
        return Collections.unmodifiableList(collections);
    }

    /**
     * Returns null when the category id had no entry in the videos array.
     */
    public List<Video> getVideosByCategory(int categoryId) {
        return unmodifiableOrNull(videosByCategory.get(categoryId));
    }

    public static final ModelUtils.JsonCreator<Digest> CREATOR = new ModelUtils.JsonCreator<Digest>() {

        @Override
        public Digest createFromParcel(Parcel in) {
            return new Digest(in);
        }

        @Override
        public Digest[] newArray(int size) {
            return new Digest[size];
        }

        @Override
        public Digest createFromJSON(JSONObject in) throws JSONException {
            // Unlike Configuration, this requires the "data" wrapper; getJSONObject throws
            // JSONException without it.
            return new Digest(in.getJSONObject("data"));
        }
    };
}
