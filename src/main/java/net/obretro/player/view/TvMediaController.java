/*
 * Renders the on-screen control bar for live TV playback: previous and next channel, channel list,
 * schedule, a lock toggle, a program-restart button and a panel describing the current program.
 * One click listener sends each button press to the TvMediaControllerListener, which falls back to
 * a no-op instance so it is never null. Setters and lock()/unlock() only store state. prepare()
 * applies the lock flag, gradient flag, restart availability, screen width and program to
 * backgrounds, icons and visibilities, so callers change state and then call prepare(). The lock
 * flag survives view recreation through SavedState, and configuration changes refresh only the
 * restart button.
 */
package net.obretro.player.view;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.os.ParcelableCompat;
import android.support.v4.os.ParcelableCompatCreatorCallbacks;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;

import net.obretro.api.model.epg.EpgProgram;
import net.obretro.player.components.R;

public class TvMediaController extends LinearLayout {

    /**
     * Width threshold in dp, compared with Configuration.screenWidthDp; at 599 dp or less the
     * restart button stays hidden.
     */
    private static final int MIN_SCREEN_WIDTH_WITH_RESTART_VOD_BUTTON = 600;

    /**
     * Shared no-op listener used before setListener() is called and after setListener(null), so
     * the click handler can call mListener without null checks.
     */
    private static final TvMediaControllerListener sDummyListener = new TvMediaControllerListener() {
        @Override
        public void onPreviousChannel() {
            // do nothing
        }

        @Override
        public void onNextChannel() {
            // do nothing
        }

        @Override
        public void onChannels() {
            // do nothing
        }

        @Override
        public void onSchedule() {
            // do nothing
        }

        @Override
        public void onLockStateChanged(boolean isLocked) {
            // do nothing
        }

        @Override
        public void onProgramRestart() {
            // do nothing
        }
    };

    /**
     * Holds the four navigation buttons (prev, next, channels, schedule). The lock and restart
     * buttons are kept out of this list, so enableActions, disableActions and lock-mode hiding
     * leave them alone, and the lock button stays reachable for unlocking.
     */
    private List<View> mButtons;

    private CurrentProgramView mProgramView;
    private DateFormat mProgramDateFormat;
    private EpgProgram mProgram;

    private ImageButton mLockButton;
    private ImageButton mRestartVodButton;

    /**
     * Lock state; while true, prepare() hides the navigation buttons, the restart button and the
     * program panel.
     */
    private boolean mIsControlsLocked;
    private boolean mIsBackgroundGradientEnabled;
    private boolean mIsRestartAvailable;
    /**
     * Current screen width in dp, seeded in init() and updated in onConfigurationChanged().
     */
    private int mScreenWidthInDp;

    private TvMediaControllerListener mListener = sDummyListener;

    public TvMediaController(Context context) {
        super(context);
        init();
    }

    public TvMediaController(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TvMediaController(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // Seeds the width from the current configuration so setupProgramRestartButton() has a
        // value before any configuration change arrives.
        mScreenWidthInDp = getResources().getConfiguration().screenWidthDp;

        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Inflates into this view with attach set to true; this must happen before the
        // findViewById calls below, or they find nothing.
        inflater.inflate(R.layout.player_components__tv_controller, this, true);

        setOrientation(VERTICAL);

        mProgramView = (CurrentProgramView) findViewById(R.id.current_program);

        OnClickListener clickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                int id = v.getId();
                if (id == R.id.prev) {
                    mListener.onPreviousChannel();
                } else if (id == R.id.next) {
                    mListener.onNextChannel();
                } else if (id == R.id.channels) {
                    mListener.onChannels();
                } else if (id == R.id.schedule) {
                    mListener.onSchedule();
                } else if (id == R.id.lock) {
                    // The lock toggle flips the flag, refreshes the views through prepare(), and
                    // only then notifies the listener, so the listener already sees the new
                    // layout.
                    mIsControlsLocked = !mIsControlsLocked;
                    prepare();
                    mListener.onLockStateChanged(mIsControlsLocked);
                } else if (id == R.id.restart) {
                    mListener.onProgramRestart();
                }
            }
        };

        mLockButton = (ImageButton) findViewById(R.id.lock);
        mLockButton.setOnClickListener(clickListener);
        mRestartVodButton = (ImageButton) findViewById(R.id.restart);
        mRestartVodButton.setOnClickListener(clickListener);

        mButtons = new ArrayList<>();
        mButtons.add(findViewById(R.id.prev));
        mButtons.add(findViewById(R.id.next));
        mButtons.add(findViewById(R.id.channels));
        mButtons.add(findViewById(R.id.schedule));

        for (int i = 0; i < mButtons.size(); i++) {
            mButtons.get(i).setOnClickListener(clickListener);
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        // Only the lock flag is saved; the program, gradient and restart flags are not, so the
        // owner must set them again after recreation.
        final Parcelable superState = super.onSaveInstanceState();
        SavedState ss = new SavedState(superState);
        ss.isControlsLocked = mIsControlsLocked;
        return ss;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        SavedState ss = (SavedState) state;

        super.onRestoreInstanceState(ss.getSuperState());
        // Restores the flag without calling prepare(), so the views reflect it only on the next
        // prepare().
        mIsControlsLocked = ss.isControlsLocked;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only the restart button depends on width, so only it is re-evaluated; e.g. rotating from
        // 640 dp to 360 dp hides it and leaves the rest untouched.
        mScreenWidthInDp = newConfig.screenWidthDp;

        setupProgramRestartButton();
    }

    public void setListener(TvMediaControllerListener listener) {
        // Null resets to the no-op listener.
        mListener = listener != null ? listener : sDummyListener;
    }

    public void setProgramDateFormat(DateFormat format) {
        mProgramDateFormat = format;
    }

    public void setRestartAvailable(boolean isRestartAvailable) {
        // Stored only; takes effect on the next prepare() or configuration change.
        mIsRestartAvailable = isRestartAvailable;
    }

    public void setProgram(EpgProgram program) {
        // Stored only; the panel is shown or hidden on the next prepare().
        mProgram = program;
    }

    public boolean isLocked() {
        return mIsControlsLocked;
    }

    /**
     * lock() and unlock() change the flag only, with no prepare() and no listener callback; call
     * prepare() to update the views.
     */
    public void lock() {
        mIsControlsLocked = true;
    }

    public void unlock() {
        mIsControlsLocked = false;
    }

    public boolean isVisible() {
        return getVisibility() == View.VISIBLE;
    }

    public void show() {
        setVisibility(View.VISIBLE);
    }

    public void hide() {
        setVisibility(View.GONE);
    }

    public void disableLock() {
        // Greys out the lock button and, if currently locked, unlocks and refreshes the views;
        // onLockStateChanged is not called on this path.
        mLockButton.setEnabled(false);

        if (mIsControlsLocked) {
            mIsControlsLocked = false;
            prepare();
        }
    }

    public void disableGradientBackground() {
        // Stored only; read by the unlocked branch of prepare().
        mIsBackgroundGradientEnabled = false;
    }

    public void enableActions() {
        // Enables only the four navigation buttons, not lock or restart.
        for (int i = 0; i < mButtons.size(); i++) {
            mButtons.get(i).setEnabled(true);
        }
    }

    public void disableActions() {
        for (int i = 0; i < mButtons.size(); i++) {
            mButtons.get(i).setEnabled(false);
        }
    }

    /**
     * Applies all stored state to the views in this order: container background, lock icon and
     * background, navigation buttons, restart button, then the program panel.
     */
    public void prepare() {
        if (mIsControlsLocked) {
            // Locked: the container is transparent, the lock button gets its own gradient, and the
            // navigation buttons are removed from layout with GONE.
            setBackgroundResource(R.color.transparent);
            mLockButton.setImageResource(R.drawable.player_components__ic_lock_enabled);
            mLockButton.setBackgroundResource(R.drawable.player_components__lock_gradient_background);

            setButtonsVisibility(false);
        } else {
            // Unlocked: the gradient goes behind the whole bar only if enabled, the lock button is
            // plain, and the navigation buttons are visible.
            setBackgroundResource(mIsBackgroundGradientEnabled
                                          ? R.drawable.player_components__content_controller_gradient_background
                                          : R.color.transparent);
            mLockButton.setImageResource(R.drawable.player_components__ic_lock_disabled);
            mLockButton.setBackgroundResource(R.color.transparent);

            setButtonsVisibility(true);
        }

        setupProgramRestartButton();
        setupProgramView();
    }

    private void setupProgramRestartButton() {
        // All three must hold: unlocked, restart available, and width at least 600 dp; e.g.
        // unlocked and available at 540 dp still gives GONE.
        if (!mIsControlsLocked
                && mIsRestartAvailable
                && mScreenWidthInDp >= MIN_SCREEN_WIDTH_WITH_RESTART_VOD_BUTTON) {
            mRestartVodButton.setVisibility(View.VISIBLE);
        } else {
            mRestartVodButton.setVisibility(View.GONE);
        }
    }

    private void setupProgramView() {
        // Shown only when a program is set and the controls are unlocked; the stored date format
        // is passed along as is.
        if (mProgram != null && !mIsControlsLocked) {
            mProgramView.setVisibility(View.VISIBLE);
            mProgramView.setup(mProgram, mProgramDateFormat);
        } else {
            mProgramView.setVisibility(View.GONE);
        }
    }

    private void setButtonsVisibility(boolean isVisible) {
        int visibility = isVisible ? View.VISIBLE : View.GONE;
        for (int i = 0; i < mButtons.size(); i++) {
            mButtons.get(i).setVisibility(visibility);
        }
    }

    /**
     * One callback per button; onLockStateChanged receives the new lock state after the views are
     * updated.
     */
    public interface TvMediaControllerListener {
        void onPreviousChannel();
        void onNextChannel();
        void onChannels();
        void onSchedule();
        void onLockStateChanged(boolean isLocked);
        void onProgramRestart();
    }

    /**
     * Parcels the lock flag after the superclass state; write and read order must match.
     */
    static class SavedState extends BaseSavedState {
        boolean isControlsLocked;

        SavedState(Parcelable superState) {
            super(superState);
        }

        private SavedState(Parcel in, ClassLoader loader) {
            super(in);
            // Read as an int; any positive value means locked, matching the 1 or 0 written below.
            this.isControlsLocked = in.readInt() > 0;
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(isControlsLocked ? 1 : 0);
        }

        /**
         * The ParcelableCompat creator passes the class loader through to the private constructor.
         */
        public static final Creator<SavedState> CREATOR = ParcelableCompat
                .newCreator(new ParcelableCompatCreatorCallbacks<SavedState>() {
                    @Override
                    public SavedState createFromParcel(Parcel in, ClassLoader loader) {
                        return new SavedState(in, loader);
                    }

                    @Override
                    public SavedState[] newArray(int size) {
                        return new SavedState[size];
                    }
                });
    }
}
