/*
 * Keeps the advert blocks of one content item and decides, for a given ad type and playback
 * position, which block to play or start loading. Blocks move through three lists: setup fills the
 * current list. A search either hands a ready block from the prepared list to the request to play,
 * or moves a matching current block to the pending list and asks the request to load it.
 * onBlockPrepared then moves it on to prepared or drops it. Sticky blocks stay in the current
 * list, and while loading or playing their ids are held so they are not matched twice.
 * setContentDuration must be called with a nonzero duration before labels exist. All state
 * round-trips through a Parcel in a fixed field order.
 */
package net.obretro.player.advert;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.obretro.api.player.Advert;
import net.obretro.player.PlayerConfig;

public class AdvertManager implements Parcelable {
    private static final boolean DEBUG = false;

    /**
     * Blocks not yet picked; a picked non-sticky block is removed, a picked sticky block remains
     * and is blocked by id instead.
     */
    private final List<AdvertBlock> mCurrentBlocks;
    /**
     * Blocks handed to a request for loading whose prepare outcome has not arrived yet.
     */
    private final List<AdvertBlock> mPendingBlocks;
    /**
     * Blocks that loaded successfully and wait for a play request of the same type at a matching
     * position.
     */
    private final List<AdvertBlock> mPreparedBlocks;
    /**
     * Ids of sticky blocks that are loading or playing; matches() rejects these ids so the same
     * sticky block is not loaded again meanwhile.
     */
    private final Set<Integer> mStickyPendingBlockIds;

    /**
     * Set by the first nonzero setContentDuration; only reset clears it, so blocks are prepared
     * once per setup.
     */
    private boolean mIsPrepared;
    /**
     * Wall-clock millis of the last advert end; 0 means no advert has ended, which turns the
     * timeout check off.
     */
    private long mLastAdvertEndTime;
    private long mAdvanceInterval = DEFAULT_ADVANCE_INTERVAL;
    /**
     * Sorted mid-roll start positions in percent, or null before preparation or when no block is a
     * mid-roll.
     */
    private double[] mLabels;

    private boolean mIgnoreTimeouts;

    public AdvertManager() {
        mCurrentBlocks = new ArrayList<>();
        mPendingBlocks = new ArrayList<>();
        mPreparedBlocks = new ArrayList<>();

        mStickyPendingBlockIds = new HashSet<>();
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one order without the
     * other corrupts restoring.
     */
    private AdvertManager(Parcel parcel) {
        //noinspection unchecked
        mCurrentBlocks = parcel.createTypedArrayList(AdvertBlock.CREATOR);
        //noinspection unchecked
        mPendingBlocks = parcel.createTypedArrayList(AdvertBlock.CREATOR);
        //noinspection unchecked
        mPreparedBlocks = parcel.createTypedArrayList(AdvertBlock.CREATOR);

        // The sticky id set travels as an int array, since Parcel has no set type.
        int[] blockIds = parcel.createIntArray();
        mStickyPendingBlockIds = new HashSet<>();

        for (int stickyBlockId : blockIds) {
            mStickyPendingBlockIds.add(stickyBlockId);
        }

        // Booleans are stored as 1 or 0 ints.
        mIsPrepared = parcel.readInt() > 0;
        mIgnoreTimeouts = parcel.readInt() > 0;
        mLastAdvertEndTime = parcel.readLong();
        mAdvanceInterval = parcel.readLong();
    }

    /**
     * reset runs first so blocks from an earlier config never survive; a null advert list leaves
     * the manager with no blocks.
     */
    public void setup(PlayerConfig config) {
        reset();

        List<Advert> adverts = config.getAdvertInfo().getAdverts();
        if (adverts != null) {
            List<AdvertBlock> blocks = AdvertUtils.mergeAdvertsIntoBlocks(adverts);
            mCurrentBlocks.addAll(blocks);
        }
    }

    /**
     * Timing settings and the last end time are kept, so the ad-free interval still counts across
     * a reset.
     */
    public void reset() {
        mIsPrepared = false;

        mCurrentBlocks.clear();
        mPendingBlocks.clear();
        mPreparedBlocks.clear();

        mStickyPendingBlockIds.clear();
    }

    public void setAdvanceInterval(long advance) {
        mAdvanceInterval = advance;
    }

    public void setIgnoreTimeouts(boolean ignoreTimeouts) {
        mIgnoreTimeouts = ignoreTimeouts;
    }

    /**
     * A zero duration is treated as unknown and ignored; only the first nonzero value after setup
     * prepares the blocks, later calls do nothing.
     */
    public void setContentDuration(long duration) {
        if (duration != 0L && !mIsPrepared) {
            for (AdvertBlock block : mCurrentBlocks) {
                block.prepare(duration);
            }

            mIsPrepared = true;
            invalidateLabels();
        }
    }

    private void invalidateLabels() {
        mLabels = mIsPrepared ?
                AdvertUtils.createAdvertLabels(mCurrentBlocks) : null;
    }

    public double[] getAdvertLabels() {
        return mLabels;
    }

    /**
     * Blocks are found by id, not by reference. The sticky id is released whatever the outcome. On
     * failure a sticky block's entry in the current list is restored so it can be picked again,
     * while a failed non-sticky block is simply dropped because it already left the current list.
     */
    public void onBlockPrepared(AdvertBlock block, boolean isSuccess) {
        mStickyPendingBlockIds.remove(block.getId());

        for (int i = 0; i < mPendingBlocks.size(); i++) {
            if (block.getId() == mPendingBlocks.get(i).getId()) {
                mPendingBlocks.remove(i);
                break;
            }
        }

        if (isSuccess) {
            mPreparedBlocks.add(block);
        } else if (block.isSticky()) {
            for (AdvertBlock currentBlock : mCurrentBlocks) {
                if (block.getId() == currentBlock.getId()) {
                    currentBlock.restore();
                    break;
                }
            }
        }
    }

    public void onAdvertEnded() {
        mLastAdvertEndTime = System.currentTimeMillis();
    }

    /**
     * Releasing the sticky id lets matches() pick this block again on a later search.
     */
    public void onBlockEnded(AdvertBlock block) {
        invalidateLabels();

        if (block.isSticky()) {
            mStickyPendingBlockIds.remove(block.getId());

            for (AdvertBlock currentBlock : mCurrentBlocks) {
                if (block.getId() == currentBlock.getId()) {
                    block.restore();
                    break;
                }
            }
        }
    }

    /**
     * A prepared block always wins over loading a new one. At most one block is acted on per call,
     * and the request records which action was taken.
     */
    public boolean search(BlockRequest request) {
        long adFreeInterval = calculateAdvertFreeInterval();
        return searchPrepared(request, adFreeInterval) || searchUnprepared(request, adFreeInterval);
    }

    // -1 when timeouts are ignored or no advert has ended yet
    private long calculateAdvertFreeInterval() {
        // Example: an advert ended at 100000 and now is 130000, so the interval is 30000 ms.
        return !mIgnoreTimeouts && mLastAdvertEndTime != 0L ?
                System.currentTimeMillis() - mLastAdvertEndTime : -1L;
    }

    private boolean searchPrepared(BlockRequest request, long advertFreeInterval) {
        boolean isFound = false;

        // Removing at index i inside the loop is only sound because the loop breaks right after.
        for (int i = 0; i < mPreparedBlocks.size(); i++) {
            AdvertBlock block = mPreparedBlocks.get(i);
            if (block.getPreparedType() != request.type) {
                continue;
            }

            if (AdvertBlockMatcher.isPositionMatches(block, request.position) &&
                    AdvertBlockMatcher.isTimeoutMatches(block, advertFreeInterval)) {

                isFound = true;
                mPreparedBlocks.remove(i);
                request.play(block);

                break;
            }
        }

        return isFound;
    }

    private boolean searchUnprepared(BlockRequest request, long advertFreeInterval) {
        boolean isFound = false;

        for (int i = 0; i < mCurrentBlocks.size(); i++) {
            AdvertBlock block = mCurrentBlocks.get(i);
            if (!matches(block, request.type, request.position, advertFreeInterval)) {
                continue;
            }

            isFound = true;
            // Sticky blocks are blocked by id rather than removed, so they can be matched again
            // after they end or fail.
            mPendingBlocks.add(block);

            if (block.isSticky()) {
                mStickyPendingBlockIds.add(block.getId());
            } else {
                mCurrentBlocks.remove(i);
            }

            request.load(block);

            break;
        }

        return isFound;
    }

    /**
     * Unlike the prepared search, both checks also get mAdvanceInterval, and sticky blocks already
     * in flight are excluded.
     */
    private boolean matches(
            AdvertBlock block,
            Advert.Type type,
            long position,
            long advertFreeInterval
    ) {
        return block.getPreparedType() == type &&
                AdvertBlockMatcher.isAdvancePositionMatches(
                        block, position, mAdvanceInterval
                ) &&
                AdvertBlockMatcher.isAdvanceTimeoutMatches(
                        block, position, mAdvanceInterval, advertFreeInterval
                ) &&
                !mStickyPendingBlockIds.contains(block.getId());
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        for (AdvertBlock block : mCurrentBlocks) {
            builder.append("\n  Block ").append(block);
        }

        return builder.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeTypedList(mCurrentBlocks);
        parcel.writeTypedList(mPendingBlocks);
        parcel.writeTypedList(mPreparedBlocks);

        // HashSet order is unspecified, so array order can vary between writes; the reader
        // rebuilds a set, so it does not matter.
        int[] blockIds = new int[mStickyPendingBlockIds.size()];
        int counter = 0;

        for (int stickyBlockId : mStickyPendingBlockIds) {
            blockIds[counter++] = stickyBlockId;
        }

        parcel.writeIntArray(blockIds);
        parcel.writeInt(mIsPrepared ? 1 : 0);
        parcel.writeInt(mIgnoreTimeouts ? 1 : 0);
        parcel.writeLong(mLastAdvertEndTime);
        parcel.writeLong(mAdvanceInterval);
    }

    public static final Creator<AdvertManager> CREATOR = new Creator<AdvertManager>() {
        @Override
        public AdvertManager createFromParcel(Parcel parcel) {
            return new AdvertManager(parcel);
        }

        @Override
        public AdvertManager[] newArray(int size) {
            return new AdvertManager[size];
        }
    };

    /**
     * Reusable in/out object for search: prepare sets type and position and clears the previous
     * result. That way success stays false and block stays null when nothing matched.
     */
    public static class BlockRequest {
        public static final int ACTION_UNDEFINED = 0;
        public static final int ACTION_PLAY_BLOCK = 1;
        public static final int ACTION_LOAD_BLOCK = 2;

        public Advert.Type type;
        public long position;
        public int action;
        public boolean success;
        public AdvertBlock block;

        public void prepare(Advert.Type type, long position) {
            success = false;
            block = null;
            action = ACTION_UNDEFINED;

            this.type = type;
            this.position = position;
        }

        public void load(AdvertBlock block) {
            success = true;
            action = ACTION_LOAD_BLOCK;

            this.block = block;
        }

        public void play(AdvertBlock block) {
            success = true;
            action = ACTION_PLAY_BLOCK;

            this.block = block;
        }
    }

    /**
     * Ten seconds unless setAdvanceInterval overrides it.
     */
    private static final long DEFAULT_ADVANCE_INTERVAL = 10000L;
    private static final long ONE_SECOND_IN_MILLIS = 1000L;
}
