/*
 * Describes what the player should do next, either play the main media or play an advert block, as
 * a Parcelable value that can travel in a Bundle or Intent. Instances come only from the two
 * factory methods or from a Parcel.
 */
package net.obretro.player.utils;

import android.os.Parcel;
import android.os.Parcelable;

import net.obretro.player.advert.AdvertBlock;

public class PlayerPendingAction implements Parcelable {

    public static final int PLAY_MEDIA = 1;
    public static final int PLAY_ADVERT = 2;

    public final int state;
    /**
     * Null for PLAY_MEDIA; only playAdvert sets it.
     */
    public final AdvertBlock block;

    private PlayerPendingAction(int state, AdvertBlock block) {
        this.state = state;
        this.block = block;
    }

    public static PlayerPendingAction playMedia() {
        return new PlayerPendingAction(PLAY_MEDIA, null);
    }

    public static PlayerPendingAction playAdvert(AdvertBlock block) {
        return new PlayerPendingAction(PLAY_ADVERT, block);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Reads the fields in the same order writeToParcel writes them, state first and then the
     * block.
     */
    private PlayerPendingAction(Parcel in) {
        state = in.readInt();
        block = in.readParcelable(AdvertBlock.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(state);
        // writeParcelable also accepts the null block of a PLAY_MEDIA action.
        dest.writeParcelable(block, flags);
    }

    public static final Parcelable.Creator<PlayerPendingAction> CREATOR =
            new Parcelable.Creator<PlayerPendingAction>() {

                @Override
                public PlayerPendingAction createFromParcel(Parcel in) {
                    return new PlayerPendingAction(in);
                }

                @Override
                public PlayerPendingAction[] newArray(int size) {
                    return new PlayerPendingAction[size];
                }
            };
}
