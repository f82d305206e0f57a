/*
 * Tracks the current playback state as an int code, plus one saved previous state. changeTo saves
 * the current state and then replaces it. restore brings the saved state back and clears the saved
 * slot, which gives a single level of undo. Both values are parcelled so the state survives being
 * saved and restored.
 */
package net.obretro.player;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

public class TvPlaybackState implements Parcelable {

    private static final boolean DEBUG = false;

    private static final String TAG = TvPlaybackState.class.getName();

    public static final int STATE_UNKNOWN = 0;

    public static final int STATE_ERROR = 1;

    public static final int STATE_LOADING = 2;

    public static final int STATE_PLAYING = 3;

    public static final int STATE_ENDED = 4;

    public static final int STATE_RETRY = 5;

    /**
     * Indexed by the state codes, so the order must match the constants 0 to 5; toString and log
     * throw ArrayIndexOutOfBoundsException for any other code.
     */
    private static final String[] STATE_NAMES = new String[] {
            "STATE_UNKNOWN",
            "STATE_ERROR",
            "STATE_LOADING",
            "STATE_PLAYING",
            "STATE_ENDED",
            "STATE_RETRY",
    };

    private int mCurrentState;
    /**
     * Only one level is kept: two changeTo calls in a row lose the older state.
     */
    private int mCachedState;

    public TvPlaybackState() {
        mCurrentState = STATE_UNKNOWN;
        mCachedState = STATE_UNKNOWN;
    }

    public int get() {
        return mCurrentState;
    }

    public void changeTo(int newState) {
        if (DEBUG) {
            log(mCurrentState, newState, null);
        }

        // Example: in LOADING, changeTo(ERROR) stores LOADING; restore then gives LOADING again
        // and resets the cached state to UNKNOWN.
        mCachedState = mCurrentState;
        mCurrentState = newState;
    }

    public void restore() {
        if (DEBUG) {
            log(mCurrentState, mCachedState, null);
        }

        mCurrentState = mCachedState;
        // After a restore, a second restore falls back to STATE_UNKNOWN.
        mCachedState = STATE_UNKNOWN;
    }

    private static void log(int currentState, int newState, String additionalInfo) {
        if (true) {
            // Reads a fixed stack frame to name the caller; adding or removing a call level
            // changes which method is reported.
            String method = Thread.currentThread().getStackTrace()[5].getMethodName();

            String info = String.format("State transition [%s()]: %s -> %s",
                    method,
                    STATE_NAMES[currentState],
                    STATE_NAMES[newState]);
            if (!TextUtils.isEmpty(additionalInfo)) {
                info += " [" + additionalInfo + "]";
            }

            Log.e(TAG, info);
        }
    }

    @Override
    public String toString() {
        return STATE_NAMES[mCurrentState];
    }

    //region Parcelable Support

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // - State -
        dest.writeInt(mCurrentState);
        // Must stay in the same order as the reads in the Parcel constructor.
        dest.writeInt(mCachedState);
    }

    public static final Creator<TvPlaybackState> CREATOR = new Creator<TvPlaybackState>() {
        @Override
        public TvPlaybackState createFromParcel(Parcel in) {
            return new TvPlaybackState(in);
        }

        @Override
        public TvPlaybackState[] newArray(int size) {
            return new TvPlaybackState[size];
        }
    };

    private TvPlaybackState(Parcel in) {
        // The default constructor runs first, but both of its values are then replaced by the
        // parcelled ones.
        this();

        // - State -
        mCurrentState = in.readInt();
        mCachedState = in.readInt();
    }

    //endregion
}
