/*
 * Holds an ordered list of adverts, built from a JSON response or restored from a Parcel, and
 * written back in the same typed-list form. The JSON constructor picks the array under "data" when
 * that key exists, otherwise the one under "Adlist", and turns each element into an Advert through
 * Advert.CREATOR.
 */
package net.obretro.api.player;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import net.obretro.api.ModelUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Adlist implements Parcelable {

    public static final ModelUtils.JsonCreator<Adlist> CREATOR = new ModelUtils.JsonCreator<Adlist>() {
        @Override
        public Adlist createFromParcel(Parcel parcel) {
            return new Adlist(parcel);
        }

        @Override
        public Adlist[] newArray(int size) {
            return new Adlist[size];
        }

        @Override
        public Adlist createFromJSON(JSONObject jsonObject) throws JSONException {
            return new Adlist(jsonObject);
        }
    };

    private final ArrayList<Advert> adverts = new ArrayList<>();

    public Adlist() {

    }

    private Adlist(Parcel parcel) {
        parcel.readTypedList(adverts, Advert.CREATOR);
    }

    public Adlist(JSONObject jsonObject) throws JSONException {
        final JSONArray adsArray;
        // If "data" is present, it wins even when it is not an array, and then "Adlist" is never
        // read.
        if (jsonObject.has("data")) {
            adsArray = jsonObject.optJSONArray("data");
        } else {
            adsArray = jsonObject.optJSONArray("Adlist");
        }
        ModelUtils.parseList(adsArray, adverts, Advert.CREATOR);
    }

    public List<Advert> getAdverts() {
        // Returns the backing list itself, so changes made by callers alter this Adlist.
        return adverts;
    }

    public void add(Advert advert) {
        adverts.add(advert);
    }


    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeTypedList(adverts);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
