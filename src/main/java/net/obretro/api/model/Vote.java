/*
 * Holds immutable like, dislike and vote counts, read from JSON or from a Parcel and written back
 * to a Parcel in that same order.
 */
package net.obretro.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import net.obretro.api.ModelUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class Vote implements Parcelable {

    private final int like;
    private final int dislike;
    private final int vote;

    /**
     * A missing key reads as 0 through optInt.
     */
    public Vote(JSONObject in) throws JSONException {
        like = in.optInt("like");
        dislike = in.optInt("dislike");
        vote = in.optInt("vote");
    }

    /**
     * Reads in the order writeToParcel writes: like, dislike, vote.
     */
    public Vote(Parcel in) {
        like = in.readInt();
        dislike = in.readInt();
        vote = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(like);
        dest.writeInt(dislike);
        dest.writeInt(vote);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public int getLike() {
        return like;
    }

    public int getDislike() {
        return dislike;
    }

    public int getVote() {
        return vote;
    }

    /**
     * The JSON factory expects the counts inside a "data" object and throws JSONException when it
     * is absent.
     */
    public static final ModelUtils.JsonCreator<Vote> CREATOR
            = new ModelUtils.JsonCreator<Vote>() {
        @Override
        public Vote createFromParcel(Parcel in) {
            return new Vote(in);
        }

        @Override
        public Vote[] newArray(int size) {
            return new Vote[size];
        }

        @Override
        public Vote createFromJSON(JSONObject in) throws JSONException {
            return new Vote(in.getJSONObject("data"));
        }
    };
}
