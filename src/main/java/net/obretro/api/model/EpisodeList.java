/*
 * Holds an ordered list of episodes, parsed from a JSON array or restored from a Parcel.
 */
package net.obretro.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import net.obretro.api.ModelUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EpisodeList implements Parcelable {
    public final ArrayList<Episode> episodes = new ArrayList<Episode>();

    public EpisodeList(Parcel in) {
        // readTypedList fills the existing final list, so episodes must already be initialised
        // where it is declared.
        in.readTypedList(episodes, Episode.CREATOR);
    }

    public EpisodeList(JSONArray json) throws JSONException {
        ModelUtils.parseList(json, episodes, Episode.CREATOR);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(episodes);
    }

    public static final ModelUtils.JsonCreator<EpisodeList> CREATOR = new ModelUtils.JsonCreator<EpisodeList>() {
        @Override
        public EpisodeList createFromParcel(Parcel in) {
            return new EpisodeList(in);
        }

        @Override
        public EpisodeList[] newArray(int size) {
            return new EpisodeList[size];
        }

        @Override
        public EpisodeList createFromJSON(JSONObject in) throws JSONException {
            // Expects the episodes as an array under "data"; a missing key or a value that is not
            // an array makes getJSONArray throw JSONException.
            return new EpisodeList(in.getJSONArray("data"));
        }
    };
}
