/*
 * Holds a titled list of channel packages, parsed from JSON through CREATOR, which unwraps a
 * "data" envelope when there is one, or read from a Parcel. The parcel form writes the title and
 * then the typed package list, and reads them back in that order.
 */
package net.obretro.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import net.obretro.api.ModelUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class TvPackageList implements Parcelable {

    public static final ModelUtils.JsonCreator<TvPackageList> CREATOR = new ModelUtils.JsonCreator<TvPackageList>() {

        @Override
        public TvPackageList createFromParcel(Parcel in) {
            return new TvPackageList(in);
        }

        public TvPackageList[] newArray(int size) {
            return new TvPackageList[size];
        }

        @Override
        public TvPackageList createFromJSON(JSONObject in) throws JSONException {
            // A body with "data" parses the inner object; otherwise the object itself is treated
            // as the list.
            return new TvPackageList(in.has("data") ? in.getJSONObject("data") : in);
        }
    };

    public final String title;

    public final ArrayList<TvPackage> packages = new ArrayList<TvPackage>();

    public TvPackageList(Parcel in) {
        this.title = in.readString();
        in.readTypedList(this.packages, TvPackage.CREATOR);
    }

    public TvPackageList(JSONObject json) throws JSONException {
        // The title is optional; optString gives "" when it is absent.
        this.title = json.optString("title");
        // "packages" is required, and getJSONArray throws without it; each entry is built by
        // TvPackage's JSON constructor.
        ModelUtils.parseList(json.getJSONArray("packages"), packages, TvPackage.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeTypedList(packages);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getTitle() {
        return title;
    }

    public ArrayList<TvPackage> getPackages() {
        // Returns the live list, so callers' changes affect this object.
        return packages;
    }
}
