/*
 * Tracks the player's current state as an int code together with two remembered codes: the state
 * before the last change and the most recent media state. changeTo records the outgoing state
 * before switching, restore steps back one change and clears that record, and restoreToMedia
 * returns to the last media state, for example after an advert block. Every transition is passed
 * to the shared validator before any field changes, and a rejected one throws
 * IllegalStateException with both state names. The three codes are written to and read from a
 * Parcel in the same order.
 */
package net.obretro.player;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

import net.obretro.player.utils.PlaybackStateValidator;

public class PlaybackState implements Parcelable {

	public static final int STATE_UNKNOWN = 0;
	public static final int STATE_ERROR = 1;
	public static final int STATE_RETRY = 2;
	public static final int STATE_CONFIG_PREPARING = 3;
	public static final int STATE_ROLLBLOCK = 4;
	public static final int STATE_MEDIA_STARTING = 5;
	public static final int STATE_MEDIA_PLAYING = 6;
	public static final int STATE_MEDIA_PAUSED = 7;
	public static final int STATE_MEDIA_RESUMED = 8;
	public static final int STATE_MEDIA_ENDED = 9;

	private static final String TAG = PlaybackState.class.getName();

	private static final boolean DEBUG = false;

	private static final boolean STATE_VALIDATION_ENABLED = false;

	private static final PlaybackStateValidator sValidator = PlaybackStateValidator.obtain(STATE_VALIDATION_ENABLED);

	/**
	 * Indexed by state code, so the entries must stay in the same order as the constants above;
	 * toString and the error message look names up by code, and a code outside 0..9 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private static final String[] STATE_NAMES = new String[]{
			"STATE_UNKNOWN",
			"STATE_ERROR",
			"STATE_RETRY",
			"STATE_CONFIG_PREPARING",
			"STATE_ROLLBLOCK",
			"STATE_MEDIA_STARTING",
			"STATE_MEDIA_PLAYING",
			"STATE_MEDIA_PAUSED",
			"STATE_MEDIA_RESUMED",
			"STATE_MEDIA_ENDED"
	};

	/**
	 * Holds codes 5..9; changeTo copies a new state into mCachedMediaState only when it is in this
	 * set.
	 */
	private static final Set<Integer> sMediaStates = new HashSet<Integer>();

	static {
		sMediaStates.add(STATE_MEDIA_STARTING);
		sMediaStates.add(STATE_MEDIA_PLAYING);
		sMediaStates.add(STATE_MEDIA_PAUSED);
		sMediaStates.add(STATE_MEDIA_RESUMED);
		sMediaStates.add(STATE_MEDIA_ENDED);
	}

	private int mCurrentState;
	private int mCachedState;
	private int mCachedMediaState;

	public PlaybackState() {
		mCurrentState = mCachedState = mCachedMediaState = STATE_UNKNOWN;
	}

	public int get() {
		return mCurrentState;
	}

	/**
	 * Example: from STATE_MEDIA_PLAYING to STATE_ROLLBLOCK leaves mCachedState = PLAYING and
	 * mCurrentState = ROLLBLOCK, while mCachedMediaState stays PLAYING because ROLLBLOCK is not a
	 * media state.
	 */
	public void changeTo(int newState) {
		validate(mCurrentState, newState);

		mCachedState = mCurrentState;
		mCurrentState = newState;

		if (isMediaState(newState)) {
			mCachedMediaState = newState;
		}
	}

	public void restore() {
		int restored = mCachedState;

		validate(mCurrentState, restored);

		mCurrentState = mCachedState;
		// Clearing the cache means a second restore in a row validates and moves to STATE_UNKNOWN;
		// mCachedMediaState is left as it is.
		mCachedState = STATE_UNKNOWN;
	}

	public void restoreToMedia() {
		int restored = mCachedMediaState;

		validate(mCurrentState, restored);

		// mCachedState is not updated here, so a later restore goes back to whatever was recorded
		// before this call, not to the state being left.
		mCurrentState = mCachedMediaState;
	}

	private static void log(int currentState, int newState, String info) {
		String caller = Thread.currentThread().getStackTrace()[5].getMethodName();
		String message = String.format("State transition [%s()]: %s -> %s", caller, STATE_NAMES[currentState], STATE_NAMES[newState]);
		if (!TextUtils.isEmpty(info)) {
			message += " [" + info + "]";
		}
		Log.e(TAG, message);
	}

	private static void validate(int currentState, int newState) {
		if (!sValidator.isValidStateTransition(currentState, newState)) {
			String message = String.format("State transition %s -> %s is invalid.", STATE_NAMES[currentState], STATE_NAMES[newState]);
			throw new IllegalStateException(message);
		}
	}

	public static boolean isMediaState(int state) {
		return sMediaStates.contains(state);
	}

	@Override
	public String toString() {
		return STATE_NAMES[mCurrentState];
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(mCurrentState);
		dest.writeInt(mCachedState);
		dest.writeInt(mCachedMediaState);
	}

    /**
     * Reads the ints in the same order writeToParcel wrote them; this() first sets all three to
     * STATE_UNKNOWN before they are overwritten.
     */
    private PlaybackState(Parcel in) {
        this();
        mCurrentState = in.readInt();
        mCachedState = in.readInt();
        mCachedMediaState = in.readInt();
    }

	public static final Parcelable.Creator<PlaybackState> CREATOR = new Parcelable.Creator<PlaybackState>() {
		@Override
		public PlaybackState createFromParcel(Parcel source) {
			return new PlaybackState(source);
		}

		@Override
		public PlaybackState[] newArray(int size) {
			return new PlaybackState[size];
		}
	};
}
