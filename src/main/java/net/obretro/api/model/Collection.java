/*
 * A Parcelable collection with an id, a title and an Image. It is built either from a JSON object
 * whose "id", "title" and nested "image" are all required, or from a Parcel in the same field
 * order. The title is passed through ModelUtils.safeToHtml each time it is read.
 */
package net.obretro.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import net.obretro.api.ModelUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class Collection implements Parcelable {

    public static final ModelUtils.JsonCreator<Collection> CREATOR = new ModelUtils.JsonCreator<Collection>() {
        @Override
        public Collection createFromParcel(Parcel source) {
            return new Collection(source);
        }

        @Override
        public Collection[] newArray(int size) {
            return new Collection[size];
        }

        @Override
        public Collection createFromJSON(JSONObject json) throws JSONException {
            return new Collection(json);
        }
    };
    private final int id;
    private final String title;
    private final Image image;

    public Collection(JSONObject in) throws JSONException {
        this.id = in.getInt("id");
        this.title = in.getString("title");
        // getJSONObject throws if "image" is missing or is not an object. The nested object is
        // parsed by Image's own constructor.
        this.image = new Image(in.getJSONObject("image"));
    }

    public Collection(Parcel in) {
        this.id = in.readInt();
        this.title = in.readString();
        // Image's class loader is needed to rebuild the nested Parcelable. The order must match
        // writeToParcel: id, title, image.
        this.image = in.readParcelable(Image.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.id);
        dest.writeString(this.title);
        dest.writeParcelable(this.image, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public int getId() {
        return id;
    }

    /**
     * The raw title is kept, and the conversion runs again on every call.
     */
    public CharSequence getTitle() {
        return ModelUtils.safeToHtml(title);
    }

    public Image getImage() {
        return image;
    }
}
