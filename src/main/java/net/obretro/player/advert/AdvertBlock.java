/*
 * Groups adverts that share type, time units and start and end times into one roll block. They are
 * held as lightweight entries in ascending priority value and consumed from a working queue. The
 * constructor fixes the block's timing from the first advert. prepare(duration) turns the start
 * and end into both milliseconds and percents, and the getters for those values refuse to run on
 * an unprepared timed block. startAdvert, retryAdvert and endAdvert step through the queue, and
 * registerMedia records which media files have played. restore() refills the queue and forgets
 * played media. The block is parcelable: fields are written and read back in one fixed order.
 */
package net.obretro.player.advert;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.obretro.api.player.Advert;

public class AdvertBlock implements Parcelable {

    /**
     * Sorted once in the constructor and never changed later; restore() rebuilds the working queue
     * from it.
     */
    private List<LwAdvert> mOriginalAdverts = new ArrayList<>();
    /**
     * Queue consumed from the front; it holds the same entry objects as the original list.
     */
    private List<LwAdvert> mWorkingAdverts = new ArrayList<>();
    /**
     * Holds file names only, with path and query removed by sanitizeMediaFileUrl, so the same file
     * served from different URLs counts once.
     */
    private final Set<String> mPlayedMedia = new HashSet<>();


    private int mId;
    private int mStartTime;
    private int mEndTime;
    /**
     * Comes from the advert with the smallest priority value.
     */
    private long mTimeoutInMillis;

    private Advert.VideoState mState;
    private Advert.TimeUnit mUnits;
    private Advert.Type mOriginalType;
    /**
     * A post-roll whose state is PLAY becomes a mid-roll; every other type is kept as is.
     */
    private Advert.Type mPreparedType;

    private boolean mPrepared;
    private long mStartTimeInMillis;
    private long mEndTimeInMillis;
    private int mStartTimeInPercents;
    private int mEndTimeInPercents;
    /**
     * The unrounded start percent, kept alongside the truncated int value.
     */
    private double mAccurateStartTimeInPercents;

    /**
     * Set by skipSubsequentAdverts; makes isEmpty() report true even while adverts remain queued.
     */
    private boolean mSkipSubsequent;
    private LwAdvert mCurrentAdvert;

    /**
     * The list must not be empty: its first advert is the anchor whose times, units, state and
     * type the whole block uses.
     */
    public AdvertBlock(int id, List<Advert> adverts) {
        mId = id;

        final Advert anchor = adverts.get(0);
        mStartTime = anchor.getStartTime();
        mEndTime = anchor.getEndTime();
        mUnits = anchor.getUnits();
        mState = anchor.getState();
        mOriginalType = anchor.getType();
        if (mOriginalType == Advert.Type.POST_ROLL && mState == Advert.VideoState.PLAY) {
            mPreparedType = Advert.Type.MID_ROLL;
        } else {
            mPreparedType = mOriginalType;
        }

        // -1 means no priority has been seen yet. The smallest priority value wins, and on a tie
        // the earliest advert's timeout is kept.
        int lowestPriority = -1;
        for (Advert advert : adverts) {
            // Every advert, the anchor included, must pass isCompatible with the anchor, or
            // construction fails.
            if (!isCompatible(anchor, advert)) {
                throw new IllegalStateException("Incompatible adverts are merged into one roll block.");
            }
            if (lowestPriority < 0 || advert.getPriority() < lowestPriority) {
                lowestPriority = advert.getPriority();
                mTimeoutInMillis = advert.getTimeoutInMillis();
            }

            // The id is the advert's position in the input list, given before sorting, so ids
            // follow input order rather than priority.
            int advertId = mOriginalAdverts.size();
            final LwAdvert lightweight = new LwAdvert(advertId, advert.getPriority(),
                    advert.getUrls());
            mOriginalAdverts.add(lightweight);
        }

        // Ascending priority value. Collections.sort is stable, so adverts with equal priority
        // keep their input order.
        Collections.sort(mOriginalAdverts, new Comparator<LwAdvert>() {

            @Override
            public int compare(LwAdvert lhs, LwAdvert rhs) {
                return lhs.getPriority() - rhs.getPriority();
            }
        });
        mWorkingAdverts.addAll(mOriginalAdverts);
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; any change to one must be
     * mirrored in the other.
     */
    private AdvertBlock(Parcel in) {
        mId = in.readInt();

        mOriginalAdverts = in.createTypedArrayList(LwAdvert.CREATOR);
        mWorkingAdverts = in.createTypedArrayList(LwAdvert.CREATOR);
        // The set is written as a list, so it is read into a list and then copied into the set.
        List<String> played = new ArrayList<>();
        in.readStringList(played);
        mPlayedMedia.addAll(played);

        mStartTime = in.readInt();
        mEndTime = in.readInt();
        mTimeoutInMillis = in.readLong();

        // Each enum is rebuilt from the ordinal that writeToParcel stored.
        mState = Advert.VideoState.from(in.readInt());
        mUnits = Advert.TimeUnit.from(in.readInt());
        mOriginalType = Advert.Type.from(in.readInt());
        mPreparedType = Advert.Type.from(in.readInt());

        // Booleans travel as ints, where any positive value means true.
        mPrepared = in.readInt() > 0;
        mStartTimeInMillis = in.readLong();
        mEndTimeInMillis = in.readLong();
        mStartTimeInPercents = in.readInt();
        mEndTimeInPercents = in.readInt();
        mAccurateStartTimeInPercents = in.readDouble();

        mSkipSubsequent = in.readInt() > 0;
        // May read back null when no advert was current at write time.
        mCurrentAdvert = in.readParcelable(LwAdvert.class.getClassLoader());
    }

    /**
     * Convenience form that gives the block id 0.
     */
    public AdvertBlock(List<Advert> adverts) {
        this(0, adverts);
    }

    /**
     * Only the queue and the played media are reset. The skip flag, the current advert and the
     * prepared times stay as they were.
     */
    public void restore() {
        mPlayedMedia.clear();
        mWorkingAdverts.clear();
        mWorkingAdverts.addAll(mOriginalAdverts);
    }

    /**
     * A non-positive duration leaves the block unprepared, so prepare can be called again once a
     * real duration is known. Only a successful preparation makes a second call throw.
     */
    public void prepare(long durationInMillis) {
        if (mPrepared) {
            throw new IllegalStateException("No need to prepare roll block twice");
        }
        if (durationInMillis <= 0) {/* do nothing */
        } else {
            mPrepared = true;

            // X -> millis
            if (mUnits == Advert.TimeUnit.SECONDS) {
                // For example, start 30 s on a 600000 ms video gives 30000 ms, 30000 * 100 /
                // 600000 = 5 percent, and an accurate value of 5.0.
                mStartTimeInMillis = mStartTime * 1000;
                mEndTimeInMillis = mEndTime * 1000;
                // Integer division truncates. Start 45 s of 700000 ms gives 6 here, while the
                // accurate field keeps about 6.43.
                mStartTimeInPercents = (int) (mStartTimeInMillis * 100 / durationInMillis);
                mEndTimeInPercents = (int) (mEndTimeInMillis * 100 / durationInMillis);
                mAccurateStartTimeInPercents = (double) (mStartTimeInMillis * 100) / durationInMillis;

            } // X -> %
            else {
                // In percent units the percents are taken as given. For example, 25 percent of
                // 200000 ms gives 25 * 200000 / 100 = 50000 ms.
                mStartTimeInPercents = mStartTime;
                mEndTimeInPercents = mEndTime;
                mAccurateStartTimeInPercents = mStartTime;
                mStartTimeInMillis = (mStartTimeInPercents * durationInMillis / 100);
                mEndTimeInMillis = (mEndTimeInPercents * durationInMillis / 100);
            }
        }
    }


    /**
     * Only timed blocks are guarded; an untimed, unprepared block returns its zero defaults.
     */
    private void check() {
        if (!mPrepared && isTimed()) {
            throw new IllegalStateException("Trying to access unprepared time-label field.");
        }
    }

    public int getId() {
        return mId;
    }

    /**
     * Judged by the prepared type, so a post-roll converted to a mid-roll answers as a mid-roll.
     */
    public boolean isTimed() {
        return mPreparedType.isTimed();
    }

    public int getInitialSize() {
        return mOriginalAdverts.size();
    }

    public long getStartTimeInMillis() {
        check();
        return mStartTimeInMillis;
    }

    public long getEndTimeInMillis() {
        check();
        return mEndTimeInMillis;
    }

    public int getStartTimeInPercents() {
        check();
        return mStartTimeInPercents;
    }

    public int getEndTimeInPercents() {
        check();
        return mEndTimeInPercents;
    }

    public double getAccurateStartTimeInPercents() {
        check();
        return mAccurateStartTimeInPercents;
    }

    public long getTimeoutInMillis() {
        return mTimeoutInMillis;
    }

    public Advert.VideoState getState() {
        return mState;
    }

    public Advert.Type getOriginalType() {
        return mOriginalType;
    }

    public Advert.Type getPreparedType() {
        return mPreparedType;
    }

    /**
     * Returns true if block must always be available if exists (for example
     * through rewinding playback back and forth), and can't be removed from
     * roll controller adverts callqueue manually after use. <p/>
     * <p/>
     * Post-roll adverts which preceded by playing are requeued as mid-roll
     * adverts to be played as early as possible, and they are non-sticky.
     */
    public boolean isSticky() {
        return !mPreparedType.isConsumable();
    }

    /**
     * True once the skip flag is set, even if adverts remain in the queue.
     */
    public boolean isEmpty() {
        return mSkipSubsequent || mWorkingAdverts.isEmpty();
    }

    /**
     * Takes the head of the queue, which has the lowest remaining priority value. The skip flag is
     * ignored here, so callers check isEmpty() first.
     */
    public void startAdvert() {
        if (mWorkingAdverts.isEmpty()) {
            throw new IllegalStateException("Requesting new advert from exhausted roll block.");
        }
        mCurrentAdvert = mWorkingAdverts.remove(0);
    }

    /**
     * Puts the current advert back at the head, so the next startAdvert returns it again. The
     * current field itself is left set.
     */
    public void retryAdvert() {
        mWorkingAdverts.add(0, mCurrentAdvert);
    }

    public void endAdvert() {
        mCurrentAdvert = null;
    }

    public void skipSubsequentAdverts() {
        mSkipSubsequent = true;
    }

    public LwAdvert getAdvert() {
        return mCurrentAdvert;
    }

    /**
     * Counts adverts taken from the queue. With 3 originals and 2 still queued it returns 1; after
     * retryAdvert or restore() it goes back down.
     */
    public int getAdvertIndex() {
        return mOriginalAdverts.size() - mWorkingAdverts.size();
    }

    public boolean isPrepared() {
        return mPrepared;
    }

    /**
     * Both registering and lookup strip the path and query, so matching is by file name alone.
     */
    public void registerMedia(String mediaFile) {
        mediaFile = sanitizeMediaFileUrl(mediaFile);
        mPlayedMedia.add(mediaFile);
    }

    public boolean isMediaRegistered(String mediaFile) {
        mediaFile = sanitizeMediaFileUrl(mediaFile);
        return mPlayedMedia.contains(mediaFile);
    }

    /**
     * Cuts at the last '?' and then keeps what follows the last '/'. For example,
     * "path/ad.mp4?t=1" becomes "ad.mp4". A name with no slash is kept whole, because lastIndexOf
     * returns -1.
     */
    private static String sanitizeMediaFileUrl(String url) {
        final int qPos = url.lastIndexOf("?");
        final int endPos = qPos == -1 ? url.length() : qPos;
        String withoutQuery = url.substring(0, endPos);

        int lastSlashPos = withoutQuery.lastIndexOf('/');
        return withoutQuery.substring(lastSlashPos + 1, withoutQuery.length());
    }


    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();
        final String units;

        // When the type was converted, the prepared type is shown first and the original after the
        // arrow.
        builder.append("#").append(mId).append(": ").append(mPreparedType.name());
        if (mPreparedType != mOriginalType) {
            builder.append(" -> ").append(mOriginalType.name());
        }
        builder.append(" (").append(mState.name()).append(")");
        if (mPrepared) {
            // Prepared times are printed in whole seconds, truncated by integer division.
            builder.append("[").append(mStartTimeInMillis / 1000).append(" s")
                    .append(", ").append(mEndTimeInMillis / 1000).append(" s").append("] ->");
        }
        units = mUnits == Advert.TimeUnit.SECONDS ? " s" : "%";
        builder.append(" [").append(mStartTime).append(" ").append(units).append(", ")
                .append(mEndTime).append(" ").append(units).append("]");

        builder.append(" timeout = ").append(mTimeoutInMillis / 1000).append(" s");

        // Lists only the adverts still queued, not those already started.
        for (LwAdvert advert : mWorkingAdverts) {
            builder.append("\n\t").append(advert);
        }

        return builder.toString();
    }


    /**
     * The order here defines the parcel layout that the private Parcel constructor reads.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mId);

        dest.writeTypedList(mOriginalAdverts);
        dest.writeTypedList(mWorkingAdverts);
        // The set is copied to a list for writing, so the order of played media in the parcel is
        // unspecified.
        List<String> played = new ArrayList<>(mPlayedMedia);
        dest.writeStringList(played);

        dest.writeInt(mStartTime);
        dest.writeInt(mEndTime);
        dest.writeLong(mTimeoutInMillis);

        dest.writeInt(mState.ordinal());
        dest.writeInt(mUnits.ordinal());
        dest.writeInt(mOriginalType.ordinal());
        dest.writeInt(mPreparedType.ordinal());

        dest.writeInt(mPrepared ? 1 : 0);
        dest.writeLong(mStartTimeInMillis);
        dest.writeLong(mEndTimeInMillis);
        dest.writeInt(mStartTimeInPercents);
        dest.writeInt(mEndTimeInPercents);
        dest.writeDouble(mAccurateStartTimeInPercents);

        dest.writeInt(mSkipSubsequent ? 1 : 0);
        dest.writeParcelable(mCurrentAdvert, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<AdvertBlock> CREATOR = new Parcelable.Creator<AdvertBlock>() {

        public AdvertBlock createFromParcel(Parcel in) {
            return new AdvertBlock(in);
        }

        public AdvertBlock[] newArray(int size) {
            return new AdvertBlock[size];
        }
    };


    /**
     * Compares type, units, start and end only. State, priority and timeout may differ between
     * merged adverts, and the anchor's state is used for the block.
     */
    public static boolean isCompatible(Advert lhs, Advert rhs) {
        return lhs.getType() == rhs.getType() && lhs.getUnits() == rhs.getUnits()
                && lhs.getStartTime() == rhs.getStartTime() && lhs.getEndTime() == rhs.getEndTime();
    }
}
