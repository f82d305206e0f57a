/*
 * Holds one season and its episodes, built from JSON or a Parcel. The episode list is a final list
 * owned by the season. setEpisodes replaces its contents in place, and getEpisodes returns that
 * live list, so holders of it see later changes. Episodes are parsed and parcelled through
 * Episode.CREATOR.
 */
package net.obretro.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import net.obretro.api.ModelUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One season of a series, from a video's "season_list"; its episodes may come with it or be loaded
 * later by id and set here.
 */
public class Season implements Parcelable {

    private final int id;
    private final String title;
    private final ArrayList<Episode> episodes = new ArrayList<Episode>();

    public Season(JSONObject json) throws JSONException {
        // The id is required: getInt throws JSONException when it is missing, and then no season
        // is built.
        id = json.getInt("id");
        title = json.optString("title");
        // The episodes are parsed into the list that already exists, not into a new one.
        ModelUtils.parseList(json.optJSONArray("episodes"), episodes, Episode.CREATOR);
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public List<Episode> getEpisodes() {
        return episodes;
    }

    public void setEpisodes(ArrayList<Episode> episodes) {
        // Clearing and refilling keeps the same list object, so anyone who got it from getEpisodes
        // sees the new episodes.
        this.episodes.clear();
        this.episodes.addAll(episodes);
    }

    public static final ModelUtils.JsonCreator<Season> CREATOR = new ModelUtils.JsonCreator<Season>() {
        public Season createFromParcel(Parcel in) {
            return new Season(in);
        }

        public Season[] newArray(int size) {
            return new Season[size];
        }

        @Override
        public Season createFromJSON(JSONObject json) throws JSONException {
            return new Season(json);
        }
    };

    private Season(Parcel in) {
        id = in.readInt();
        title = in.readString();
        // readTypedList fills the existing list, matching writeTypedList in writeToParcel. The
        // order of id, title, then episodes must stay the same in both.
        in.readTypedList(episodes, Episode.CREATOR);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(title);
        dest.writeTypedList(episodes);
    }
}
