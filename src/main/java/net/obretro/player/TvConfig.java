/*
 * Holds the channel list for TV playback together with the index of the selected channel. It can
 * step backward or forward with wrap-around, optionally skipping VOD channels, and can also look
 * at a neighbour without changing the selection. It can select a channel by id and map an external
 * channel id to an internal one. It is Parcelable: only the list and the index are written, and
 * the derived flag and id map are rebuilt whenever an instance is built.
 */
package net.obretro.player;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseIntArray;

import java.util.ArrayList;
import java.util.List;

import net.obretro.api.model.TvChannel;

public class TvConfig implements Parcelable {

    private final List<TvChannel> mChannels;
    /**
     * Index into mChannels; it is not range-checked, so on an empty list every getter throws
     * IndexOutOfBoundsException.
     */
    private int mCurrentChannelPosition;

    /**
     * True when at least one channel is not VOD; the VOD-skipping loops rely on it to end, since
     * with only VOD channels they would cycle forever.
     */
    private boolean mIsRealChannelsAvailable;
    /**
     * Maps external id to internal id; if two channels share an external id, the one later in the
     * list wins.
     */
    private SparseIntArray mMapper;

    private TvConfig(List<TvChannel> channels, int position) {
        // Copies the caller's list so later changes to it do not shift positions here.
        mChannels = new ArrayList<>(channels);
        mCurrentChannelPosition = position;

        mIsRealChannelsAvailable = isRealChannelsAvailable(mChannels);

        prepareMapper();
    }

    public static TvConfig from(List<TvChannel> channels, int position) {
        return new TvConfig(channels, position);
    }

    private static boolean isRealChannelsAvailable(List<TvChannel> channels) {
        boolean result = false;
        for (int i = 0; i < channels.size(); i++) {
            TvChannel c = channels.get(i);
            if (c.isVod() == false) {
                result = true;
                break;
            }
        }

        return result;
    }

    private void prepareMapper() {
        mMapper = new SparseIntArray();

        for (TvChannel channel : mChannels) {
            mMapper.put(channel.getExternalId(), channel.getId());
        }
    }

    public List<TvChannel> getChannels() {
        return mChannels;
    }

    public int getChannelId() {
        return mChannels.get(mCurrentChannelPosition).getId();
    }

    /**
     * Wraps at the start: with 3 channels, position 0 becomes 2, otherwise it decrements.
     */
    private void selectPreviousChannel() {
        if (mCurrentChannelPosition == 0) {
            mCurrentChannelPosition = mChannels.size() - 1;
        } else {
            mCurrentChannelPosition--;
        }
    }

    /**
     * The do-while always moves at least once, then keeps stepping past VOD channels; if the
     * current channel is the only real one, it comes back to itself after a full circle.
     */
    public void selectPreviousChannel(boolean ignoreVodChannels) {
        if (mIsRealChannelsAvailable && ignoreVodChannels) {
            do {
                selectPreviousChannel();
            } while (getChannel().isVod());
        } else {
            selectPreviousChannel();
        }
    }

    private void selectNextChannel() {
        if (mCurrentChannelPosition == mChannels.size() - 1) {
            mCurrentChannelPosition = 0;
        } else {
            mCurrentChannelPosition++;
        }
    }

    public void selectNextChannel(boolean ignoreVodChannels) {
        if (mIsRealChannelsAvailable && ignoreVodChannels) {
            do {
                selectNextChannel();
            } while (getChannel().isVod());
        } else {
            selectNextChannel();
        }
    }

    /**
     * Linear search by id; on null or an unknown id it throws and leaves the current selection
     * untouched.
     */
    public void selectChannel(TvChannel targetChannel) {
        if (targetChannel == null) {
            throw new IllegalStateException("Provide valid TvChannel object instead of null.");
        }

        // search for appropriate channel position
        int position = -1;
        for (int i = 0; i < mChannels.size(); i++) {
            if (mChannels.get(i).getId() == targetChannel.getId()) {
                position = i;
                break;
            }
        }

        if (position == -1) {
            throw new IllegalStateException("Unknown TV channel, id = " + targetChannel.getId());
        }

        // apply selection
        mCurrentChannelPosition = position;
    }

    private int getPreviousChannelPosition(int currentPosition) {
        if (currentPosition == 0) {
            return mChannels.size() - 1;
        }

        return currentPosition - 1;
    }

    /**
     * Peeks using the same stepping as selectPreviousChannel, but on a local copy, so the
     * selection does not change.
     */
    public TvChannel getPreviousChannel(boolean ignoreVodChannels) {
        int position = mCurrentChannelPosition;

        if (mIsRealChannelsAvailable && ignoreVodChannels) {
            do {
                position = getPreviousChannelPosition(position);
            } while (mChannels.get(position).isVod());
        } else {
            position = getPreviousChannelPosition(position);
        }

        return mChannels.get(position);
    }

    private int getNextChannelPosition(int currentPosition) {
        if (currentPosition == mChannels.size() - 1) {
            return 0;
        }

        return currentPosition + 1;
    }

    /**
     * Mirror of getPreviousChannel: with 3 channels and position 2, the next position wraps to 0.
     */
    public TvChannel getNextChannel(boolean ignoreVodChannels) {
        int position = mCurrentChannelPosition;

        if (mIsRealChannelsAvailable && ignoreVodChannels) {
            do {
                position = getNextChannelPosition(position);
            } while (mChannels.get(position).isVod());
        } else {
            position = getNextChannelPosition(position);
        }

        return mChannels.get(position);
    }

    public String getTitle() {
        return mChannels.get(mCurrentChannelPosition).getTitle();
    }

    public TvChannel getChannel() {
        return mChannels.get(mCurrentChannelPosition);
    }

    /**
     * Returns -1 when the external id is not in the map.
     */
    public int getChannelId(int externalChannelId) {
        return mMapper.get(externalChannelId, -1);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();

        builder.append("\tCurrent channel:\n\t[").append(mCurrentChannelPosition).append("]");
        // The range check lets toString work even when the position is invalid.
        if (mCurrentChannelPosition >= 0 && mCurrentChannelPosition < mChannels.size()) {
            builder.append(" ").append(mChannels.get(mCurrentChannelPosition));
        }
        builder.append("\n");
        builder.append("\t").append("Available channels:").append("\n");
        int i = 0;
        for (TvChannel c : mChannels) {
            builder.append("\t").append("[").append(i++).append("] ").append(c).append("\n");
        }

        return builder.toString();
    }

    //region Parcelable

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Data
        dest.writeTypedList(mChannels);
        // Write order must match the read order in the Parcel constructor: list first, then
        // position.
        dest.writeInt(mCurrentChannelPosition);
    }

    public static final Creator<TvConfig> CREATOR = new Creator<TvConfig>() {
        @Override
        public TvConfig createFromParcel(Parcel in) {
            return new TvConfig(in);
        }

        @Override
        public TvConfig[] newArray(int size) {
            return new TvConfig[size];
        }
    };

    private TvConfig(Parcel in) {
        // Data
        mChannels = in.createTypedArrayList(TvChannel.CREATOR);
        mCurrentChannelPosition = in.readInt();

        // The flag and the mapper are not parcelled, so they are derived again from the restored
        // list.
        mIsRealChannelsAvailable = isRealChannelsAvailable(mChannels);

        prepareMapper();
    }

    //endregion
}
