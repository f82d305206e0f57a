/*
 * A Parcelable page of comments: total, offset and limit counters plus the parsed Comment list.
 * Unlike Comment and CollectionsList, its CREATOR requires the "data" wrapper and throws when it
 * is absent. The Parcel layout is the three ints followed by the typed list, and both constructors
 * fill the same public fields.
 */
package net.obretro.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import net.obretro.api.ModelUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommentsList implements Parcelable {

    public static final ModelUtils.JsonCreator<CommentsList> CREATOR = new ModelUtils.JsonCreator<CommentsList>() {
        @Override
        public CommentsList createFromParcel(Parcel source) {
            return new CommentsList(source);
        }

        @Override
        public CommentsList[] newArray(int size) {
            return new CommentsList[size];
        }

        @Override
        public CommentsList createFromJSON(JSONObject json) throws JSONException {
            // getJSONObject throws if "data" is missing, so a bare page object cannot be parsed
            // through CREATOR.
            return new CommentsList(json.getJSONObject("data"));
        }
    };

    public final int total;
    public final int offset;
    public final int limit;
    public final ArrayList<Comment> comments = new ArrayList<Comment>();

    /**
     * The read order must match writeToParcel: total, offset, limit, then the comments.
     */
    public CommentsList(Parcel in) {
        this.total = in.readInt();
        this.offset = in.readInt();
        this.limit = in.readInt();
        in.readTypedList(this.comments, Comment.CREATOR);
    }

    /**
     * total, offset and limit are all required. They are stored as given and are not checked
     * against how many comments the array holds.
     */
    public CommentsList(JSONObject json) throws JSONException {
        this.total = json.getInt("total");
        this.offset = json.getInt("offset");
        this.limit = json.getInt("limit");
        JSONArray array = json.getJSONArray("comments");
        // Each element goes through Comment.CREATOR, so every comment's replies are parsed along
        // with it.
        ModelUtils.parseList(array, comments, Comment.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(total);
        dest.writeInt(this.offset);
        dest.writeInt(this.limit);
        dest.writeTypedList(comments);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
