/*
 * Wraps one page of videos with a title, total count, offset and limit. It is built from a JSON
 * response, from an existing list, or from a Parcel. The JSON path tries several total-count keys,
 * and the videos themselves are parsed through Video.CREATOR.
 */
package net.obretro.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import net.obretro.api.ModelUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoList implements Parcelable {

    public static final String EXTRA_QUERY = "query";

    public static final ModelUtils.JsonCreator<VideoList> CREATOR = new ModelUtils.JsonCreator<VideoList>() {
        @Override
        public VideoList createFromParcel(Parcel in) {
            return new VideoList(in);
        }

        @Override
        public VideoList[] newArray(int size) {
            return new VideoList[size];
        }

        @Override
        public VideoList createFromJSON(JSONObject in) throws JSONException {
            // Unwraps a "data" object one level when present.
            return new VideoList(in.has("data") ? in.getJSONObject("data") : in);
        }
    };

    /**
     * Public, final and mutable: the reference is fixed, but contents can be added to or removed.
     */
    public final ArrayList<Video> videos = new ArrayList<>();

    public final String title;
    public final int total;
    public final int offset;
    public final int limit;

    public VideoList(Parcel in) {
        title = in.readString();
        total = in.readInt();
        offset = in.readInt();
        limit = in.readInt();
        // Reads the videos after the four header fields, mirroring writeToParcel.
        in.readTypedList(videos, Video.CREATOR);
    }

    public VideoList(ArrayList<Video> videos) {
        this.videos.addAll(videos);
        title = "";
        // Treats the list as one complete page. Five videos give total 5, offset 0 and limit 5.
        total = this.videos.size();
        offset = 0;
        limit = total;
    }

    public VideoList(JSONObject in) throws JSONException {
        title = in.optString("title");
        // Takes the first present key among "total_found", "total" and "total_num", else 0. For
        // example, {"total": 12} yields 12.
        total = in.optInt("total_found", in.optInt("total", in.optInt("total_num")));
        offset = in.optInt("offset");
        limit = in.optInt("limit");
        // video_list is required; getJSONArray throws when it is missing.
        ModelUtils.parseList(in.getJSONArray("video_list"), videos, Video.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeInt(total);
        dest.writeInt(offset);
        dest.writeInt(limit);
        dest.writeTypedList(videos);
    }

    @Override
    public int describeContents() {
        return 0;
    }

}
