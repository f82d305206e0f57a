/*
 * A Parcelable wrapper around a list of Collection objects. CREATOR accepts either a response
 * wrapped in "data" or the bare object, and in both cases the list comes from its "collections"
 * array, parsed item by item with Collection.CREATOR.
 */
package net.obretro.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import net.obretro.api.ModelUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CollectionsList implements Parcelable {

    public static final ModelUtils.JsonCreator<CollectionsList> CREATOR = new ModelUtils.JsonCreator<CollectionsList>() {
        @Override
        public CollectionsList createFromParcel(Parcel source) {
            return new CollectionsList(source);
        }

        @Override
        public CollectionsList[] newArray(int size) {
            return new CollectionsList[size];
        }

        @Override
        public CollectionsList createFromJSON(JSONObject json) throws JSONException {
            // Unwraps {"data": {...}} when present. Otherwise the object itself must hold
            // "collections".
            if (json.has("data")) {
                return new CollectionsList(json.getJSONObject("data"));
            } else {
                return new CollectionsList(json);
            }
        }
    };

    private final ArrayList<Collection> collections = new ArrayList<Collection>();

    public CollectionsList(Parcel in) {
        in.readTypedList(this.collections, Collection.CREATOR);
    }

    public CollectionsList(JSONObject in) throws JSONException {
        // "collections" is required; getJSONArray throws when it is missing or is not an array.
        JSONArray array = in.getJSONArray("collections");
        ModelUtils.parseList(array, collections, Collection.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(collections);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public ArrayList<Collection> getList() {
        // Returns the live internal list, so changes made by callers alter this object and what it
        // later writes to a Parcel.
        return collections;
    }
}
