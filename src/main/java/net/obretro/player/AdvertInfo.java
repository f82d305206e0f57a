/*
 * Holds the advert source for a video: an advert URI, a resolved list of adverts, or both, plus a
 * flag marking the source as external. Each factory method builds one of these forms. fromAdlist
 * copies the flag and URI from an earlier info and attaches a list, which turns an info that has
 * only a URI into a ready one. The class is Parcelable so that it can be put into a Bundle or
 * Intent.
 */
package net.obretro.player;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

import net.obretro.api.model.VideoStream;
import net.obretro.api.player.Advert;

public class AdvertInfo implements Parcelable {

    private boolean external;
    private String uri;
    private List<Advert> adverts;

    public AdvertInfo() {
    }

    public String getUri() {
        return uri;
    }

    public List<Advert> getAdverts() {
        return adverts;
    }

    /**
     * Ready means a list has been attached, even an empty one. fromExternalUri and fromStream
     * build infos that are not ready yet.
     */
    public boolean isReady() {
        return adverts != null;
    }

    public boolean isExternal() {
        return external;
    }

    public static AdvertInfo fromExternalUri(String uri) {
        AdvertInfo advertInfo = new AdvertInfo();
        advertInfo.external = true;
        advertInfo.uri = uri;
        return advertInfo;
    }

    /**
     * The given info is left unchanged; a new instance is returned with its flag and uri.
     */
    public static AdvertInfo fromAdlist(AdvertInfo info, List<Advert> adlist) {
        AdvertInfo advertInfo = new AdvertInfo();
        advertInfo.external = info.external;
        advertInfo.uri = info.uri;
        advertInfo.adverts = adlist;
        return advertInfo;
    }

    public static AdvertInfo fromExternalAdlist(List<Advert> adlist) {
        AdvertInfo advertInfo = new AdvertInfo();
        advertInfo.external = true;
        advertInfo.adverts = adlist;
        return advertInfo;
    }

    /**
     * An info built from a stream keeps external false.
     */
    public static AdvertInfo fromStream(VideoStream stream) {
        AdvertInfo advertInfo = new AdvertInfo();
        advertInfo.uri = stream.getAdvertUri();
        return advertInfo;
    }

    // the advert list is preceded by its size, so that a null list
    // stays null (and the info stays not ready) after unparcelling

    private AdvertInfo(Parcel p) {
        // Fields are read in the order writeToParcel writes them: flag, uri, count, then the list.
        external = (p.readInt() > 0);
        uri = p.readString();

        // Here the count only marks null; createTypedArrayList reads the list's own length from
        // the parcel.
        int count = p.readInt();
        if (count >= 0) {
            // -1 means that we have null list, otherwise it is ArrayList
            adverts = p.createTypedArrayList(Advert.CREATOR);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(external ? 1 : 0);
        dest.writeString(uri);
        int count = (adverts == null) ? -1 : adverts.size();
        dest.writeInt(count);
        if (count >= 0) {
            // -1 means that we have null list, otherwise it is ArrayList
            dest.writeTypedList(adverts);
        }
    }

    public static final Creator<AdvertInfo> CREATOR = new Creator<AdvertInfo>() {
        @Override
        public AdvertInfo createFromParcel(Parcel source) {
            return new AdvertInfo(source);
        }

        @Override
        public AdvertInfo[] newArray(int size) {
            return new AdvertInfo[size];
        }
    };
}
