/*
 * Describes one row of a digest screen: a title resource, layout flags, a height, a tag and the
 * horizontal-list adapter that fills it. Its own scroll listener copies each reported position
 * into listPosition, so the row's scroll offset lasts as long as the object does. Parceling keeps
 * the flags, height, tag and listPosition but not the adapter, so a restored item needs setAdapter
 * before its list can be shown.
 */
package net.obretro.application.view.adapter;

import android.os.Parcel;
import android.os.Parcelable;

import net.obretro.application.view.HorizontalListView;

public class DigestItem implements Parcelable {
    private final int titleId;
    private final boolean hasAll;
    private final int height;
    private final String tag;
    private final boolean hasSeparator;
    private final boolean hideSpacer;
    /**
     * Bound to this instance; each scroll report overwrites listPosition, which getListPosition
     * and writeToParcel then read.
     */
    private final HorizontalListView.OnScrollListener listener = new HorizontalListView.OnScrollListener() {
        @Override
        public void onScroll(int position) {
            DigestItem.this.listPosition = position;
        }
    };
    /**
     * Not parceled: after createFromParcel this stays null until setAdapter is called.
     */
    private AbsHorizontalListAdapter<?> adapter;
    private int listPosition;

    /**
     * Shorthand that leaves hideSpacer false.
     */
    public DigestItem(int titleId, boolean hasAll, boolean hasSeparator, int height, String tag) {
        this(titleId, false, hasAll, hasSeparator, height, tag);
    }

    public DigestItem(int titleId, boolean hideSpacer, boolean hasAll, boolean hasSeparator, int height, String tag) {
        this.titleId = titleId;
        this.hideSpacer = hideSpacer;
        this.hasAll = hasAll;
        this.hasSeparator = hasSeparator;
        this.height = height;
        this.tag = tag;
    }

    public void setAdapter(AbsHorizontalListAdapter<?> adapter) {
        this.adapter = adapter;
    }

    public int getTitleId() {
        return titleId;
    }

    public AbsHorizontalListAdapter<?> getAdapter() {
        return adapter;
    }

    public boolean hasAll() {
        return hasAll;
    }

    public int getHeight() {
        return height;
    }

    public String getTag() {
        return tag;
    }

    public HorizontalListView.OnScrollListener getListener() {
        return listener;
    }

    public int getListPosition() {
        return listPosition;
    }

    public boolean hasSeparator() {
        return hasSeparator;
    }

    public boolean isHideSpacer() {
        return hideSpacer;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(titleId);
        // Booleans go out as single bytes, 1 or 0; the creator treats only 1 as true.
        dest.writeByte((byte) (hideSpacer ? 1 : 0));
        dest.writeByte((byte) (hasAll ? 1 : 0));
        dest.writeByte((byte) (hasSeparator ? 1 : 0));
        dest.writeInt(height);
        dest.writeString(tag);
        dest.writeInt(listPosition);
    }

    public static final Parcelable.Creator<DigestItem> CREATOR = new Parcelable.Creator<DigestItem>() {
        @Override
        public DigestItem createFromParcel(Parcel in) {
            // Reads in the exact order writeToParcel wrote: int, byte, byte, byte, int, string, then
            // listPosition last.
            DigestItem digest = new DigestItem(
                    in.readInt(),
                    in.readByte() == 1,
                    in.readByte() == 1,
                    in.readByte() == 1,
                    in.readInt(),
                    in.readString()
            );
            // No constructor takes listPosition, so it is restored after construction from the
            // final value in the parcel.
            digest.listPosition = in.readInt();
            return digest;
        }

        @Override
        public DigestItem[] newArray(int size) {
            return new DigestItem[size];
        }
    };
}
