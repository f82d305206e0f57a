/*
 * Collects the videos listed under the "objects" array inside the "tvod" object of a JSON
 * response. It can also restore them from a Parcel as a typed list.
 */
package net.obretro.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import net.obretro.api.ModelUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchasedContent implements Parcelable {

    private final ArrayList<Video> purchasedVideos = new ArrayList<Video>();

    public static final ModelUtils.JsonCreator<PurchasedContent> CREATOR = new ModelUtils.JsonCreator<PurchasedContent>() {
        @Override
        public PurchasedContent createFromParcel(Parcel source) {
            return new PurchasedContent(source);
        }

        @Override
        public PurchasedContent[] newArray(int size) {
            return new PurchasedContent[size];
        }

        @Override
        public PurchasedContent createFromJSON(JSONObject json) throws JSONException {
            return new PurchasedContent(json);
        }
    };

    public PurchasedContent(Parcel in) {
        in.readTypedList(purchasedVideos, Video.CREATOR);
    }

    public PurchasedContent(JSONObject jObject) throws JSONException {
        // When "tvod" is missing or is not an object, the list stays empty instead of failing.
        JSONObject tvodObject = jObject.optJSONObject("tvod");
        if (tvodObject != null) {
            ModelUtils.parseList(tvodObject.optJSONArray("objects"), purchasedVideos, Video.CREATOR);
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(purchasedVideos);
    }

    public ArrayList<Video> getPurchasedVideos() {
        // Returns a new list, so callers can add or remove items without affecting this object.
        // The Video elements themselves are shared.
        return new ArrayList<Video>(purchasedVideos);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
