/*
 * Holds one advert's id, priority, the Vast resolved for it and a queue of tagged URLs that is
 * used up from the front. It keeps two copies of the URL list: originalUrls stays intact, and
 * workingUrls shrinks as pollUrl is called. restore refills the working copy from the original and
 * drops the Vast, so the advert can be run again from the start. Parcelling writes and reads the
 * fields in one fixed order.
 */
package net.obretro.player.advert;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import net.obretro.api.player.Advert;
import net.obretro.api.player.Vast;

public class LwAdvert implements Parcelable {

    private final int id;
    private final int priority;

    private Vast vast;
    private final List<Advert.TaggedUrl> originalUrls;
    private final List<Advert.TaggedUrl> workingUrls;

    /**
     * Both lists are separate copies of advertUrls, so polling never shrinks originalUrls, and
     * later changes to the caller's list reach neither copy. A null list fails here.
     */
    public LwAdvert(int id, int priority, List<Advert.TaggedUrl> advertUrls) {
        this.id = id;
        this.priority = priority;
        this.originalUrls = new ArrayList<>(advertUrls);
        this.workingUrls = new ArrayList<>(advertUrls);
    }

    public int getId() {
        return id;
    }

    public int getPriority() {
        return priority;
    }

    /**
     * Removes the head, so URLs come out in the order given. On an empty queue ArrayList.remove(0)
     * throws IndexOutOfBoundsException, so check isEmpty first.
     */
    public Advert.TaggedUrl pollUrl() {
        return workingUrls.remove(0);
    }

    public boolean isEmpty() {
        return workingUrls.isEmpty();
    }

    public Vast getVast() {
        return vast;
    }

    public void setVast(Vast vast) {
        this.vast = vast;
    }

    /**
     * Puts back every original URL in its original order and forgets the Vast.
     */
    public void restore() {
        workingUrls.clear();
        workingUrls.addAll(originalUrls);

        vast = null;
    }

    @Override
    public String toString() {
        // For example, id 3 after three polls of five URLs gives "#3: priority = 1, 2 urls left
        // from 5".
        return String.format("#%d: priority = %d, %d urls left from %d", id, priority,
                workingUrls.size(), originalUrls.size());
    }

    /**
     * Must read the fields in exactly the order writeToParcel writes them; changing one order
     * without the other shifts every later field.
     */
    private LwAdvert(Parcel source) {
        id = source.readInt();
        priority = source.readInt();

        vast = source.readParcelable(Vast.class.getClassLoader());
        originalUrls = source.createTypedArrayList(Advert.TaggedUrl.CREATOR);
        workingUrls = source.createTypedArrayList(Advert.TaggedUrl.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(priority);

        dest.writeParcelable(vast, flags);
        dest.writeTypedList(originalUrls);
        dest.writeTypedList(workingUrls);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<LwAdvert> CREATOR = new Creator<LwAdvert>() {
        @Override
        public LwAdvert createFromParcel(Parcel source) {
            return new LwAdvert(source);
        }

        @Override
        public LwAdvert[] newArray(int i) {
            return new LwAdvert[i];
        }
    };
}
