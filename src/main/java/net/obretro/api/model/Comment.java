/*
 * A Parcelable comment with author, parent id, date, text and a nested list of replies. Replies
 * are parsed and unparceled recursively through the same CREATOR. subCommentsCount is read from
 * the data as given and is kept apart from the size of the parsed reply list. Text and user name
 * go through ModelUtils.safeToHtml when read.
 */
package net.obretro.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Date;

import net.obretro.api.ModelUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Comment implements Parcelable {

    public static final ModelUtils.JsonCreator<Comment> CREATOR = new ModelUtils.JsonCreator<Comment>() {
        @Override
        public Comment createFromParcel(Parcel source) {
            return new Comment(source);
        }

        @Override
        public Comment[] newArray(int size) {
            return new Comment[size];
        }

        @Override
        public Comment createFromJSON(JSONObject json) throws JSONException {
            // Unwraps a "data" object when present. This also applies to each nested reply,
            // because replies are parsed through this same method.
            JSONObject data = json.has("data") ? json.getJSONObject("data") : json;
            return new Comment(data);
        }
    };

    public int id;
    public String userName;
    public String userAvatar;
    public int parent;
    public Date date;
    public String text;
    public int subCommentsCount;
    private final ArrayList<Comment> subComments = new ArrayList<Comment>();

    public Comment() {
    }

    public Comment(Parcel in) {
        this.id = in.readInt();
        this.userName = in.readString();
        this.userAvatar = in.readString();
        this.parent = in.readInt();
        // The date travels as epoch milliseconds, the value writeToParcel takes from getTime().
        this.date = new Date(in.readLong());
        this.text = in.readString();
        this.subCommentsCount = in.readInt();
        // Uses this class's own CREATOR, so replies are rebuilt to any depth in the same read
        // order.
        in.readTypedList(this.subComments, CREATOR);
    }

    public Comment(JSONObject json) throws JSONException {
        this.id = json.getInt("id");
        this.userName = json.getString("user_name");
        // The avatar is optional and becomes "" when missing. The other keys, apart from
        // "sub_comments", are required and throw when absent.
        this.userAvatar = json.optString("user_avatar");
        this.parent = json.getInt("parent_id");
        this.date = ModelUtils.parseDate(json.getString("date"));
        this.text = json.getString("text");
        // Taken from the data as given and never checked against the number of replies actually
        // parsed below.
        this.subCommentsCount = json.getInt("sub_comments_count");
        // optJSONArray returns null when "sub_comments" is missing or is not an array.
        final JSONArray subArray = json.optJSONArray("sub_comments");
        ModelUtils.parseList(subArray, subComments, CREATOR);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(this.id);
        out.writeString(this.userName);
        out.writeString(this.userAvatar);
        out.writeInt(this.parent);
        out.writeLong(this.date.getTime());
        out.writeString(this.text);
        out.writeInt(this.subCommentsCount);
        out.writeTypedList(this.subComments);
    }

    public int getId() {
        return id;
    }

    public CharSequence getUserName() {
        return ModelUtils.safeToHtml(userName);
    }

    public String getUserAvatar() {
        return userAvatar;
    }

    public Date getDate() {
        return date;
    }

    public CharSequence getText() {
        return ModelUtils.safeToHtml(text);
    }

    public int getSubCommentsCount() {
        return subCommentsCount;
    }

    public boolean isTopLevel() {
        // A parent id of 0 marks a top-level comment. Any other value marks a reply.
        return parent == 0;
    }

    public java.util.Collection<? extends Comment> getSubComments() {
        // Returns a copy, so callers cannot change the stored replies.
        return new ArrayList<Comment>(subComments);
    }
}
