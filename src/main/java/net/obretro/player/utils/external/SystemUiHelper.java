package net.obretro.player.utils.external;

import android.app.Activity;
import android.os.Build;
import android.view.View;

/**
 * Shows and hides the system UI (status and navigation bars) of an activity through the system UI
 * visibility flags of its decor view, and reports every change, including the bars coming back
 * because the user touched the screen.
 * <p>
 * Levels: {@link #LEVEL_LOW_PROFILE} dims the bars, {@link #LEVEL_HIDE_STATUS_BAR} also hides the
 * status bar (Jelly Bean and later), {@link #LEVEL_LEAN_BACK} also hides the navigation bar until
 * the next touch.
 */
public class SystemUiHelper {

    public static final int LEVEL_LOW_PROFILE = 0;
    public static final int LEVEL_HIDE_STATUS_BAR = 1;
    public static final int LEVEL_LEAN_BACK = 2;

    /**
     * With {@link #LEVEL_LEAN_BACK} on KitKat and later, the bars are hidden in sticky immersive
     * mode: a swipe from the edge shows them translucent for a moment, and no change is reported.
     */
    public static final int FLAG_IMMERSIVE_STICKY = 0x1;

    private final int mLevel;
    private final int mFlags;
    private final OnVisibilityChangeListener mListener;
    private View mDecorView;

    /**
     * Starts as showing, so the first hide() reports a change and a first show() reports nothing.
     */
    private boolean mIsShowing = true;

    /**
     * The decor view takes only one such listener, so a second helper on the same activity
     * replaces this one's.
     */
    public SystemUiHelper(Activity activity, int level, int flags) {
        this(activity, level, flags, null);
    }

    public SystemUiHelper(Activity activity, int level, int flags, OnVisibilityChangeListener listener) {
        mLevel = level;
        mFlags = flags;
        mListener = listener;

        mDecorView = activity.getWindow().getDecorView();
        mDecorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                // The system clears the hiding flags itself, e.g. when a touch brings the
                // navigation bar back.
                setIsShowing((visibility & createTestFlags()) == 0);
            }
        });
    }

    public boolean isShowing() {
        return mIsShowing;
    }

    public void show() {
        if (mDecorView != null) {
            // This replaces the whole flag set, so it also clears flags that other code set on the
            // decor view.
            mDecorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            setIsShowing(true);
        }
    }

    public void hide() {
        if (mDecorView != null) {
            mDecorView.setSystemUiVisibility(createHideFlags());
            setIsShowing(false);
        }
    }

    public void toggle() {
        // The choice follows the recorded state, which stops tracking the system after clean().
        if (mIsShowing) {
            hide();
        } else {
            show();
        }
    }

    /**
     * Stops listening to the decor view; the bars stay as they are. show() and hide() do nothing
     * afterwards.
     */
    public void clean() {
        if (mDecorView != null) {
            mDecorView.setOnSystemUiVisibilityChangeListener(null);
            mDecorView = null;
        }
    }

    private int createHideFlags() {
        // Every level dims the bars; higher levels add flags on top of this one.
        int flags = View.SYSTEM_UI_FLAG_LOW_PROFILE;

        // FULLSCREEN exists only from Jelly Bean, so on older systems this level hides no more
        // than LEVEL_LOW_PROFILE.
        if (mLevel >= LEVEL_HIDE_STATUS_BAR && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            flags |= View.SYSTEM_UI_FLAG_FULLSCREEN;
        }

        if (mLevel >= LEVEL_LEAN_BACK) {
            flags |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;

            // Without the sticky flag, the next touch clears HIDE_NAVIGATION and the listener then
            // reports the bars as shown.
            if ((mFlags & FLAG_IMMERSIVE_STICKY) != 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                flags |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            }
        }

        return flags;
    }

    /**
     * The flag whose presence means the UI of this level is hidden.
     */
    private int createTestFlags() {
        // The flag tested is the last one that createHideFlags adds for the level, so clearing it
        // counts as the bars showing.
        if (mLevel >= LEVEL_LEAN_BACK) {
            return View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        } else if (mLevel == LEVEL_HIDE_STATUS_BAR && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            return View.SYSTEM_UI_FLAG_FULLSCREEN;
        }
        return View.SYSTEM_UI_FLAG_LOW_PROFILE;
    }

    /**
     * The listener hears only real changes, so a show() while showing reports nothing.
     */
    private void setIsShowing(boolean isShowing) {
        if (mIsShowing != isShowing) {
            mIsShowing = isShowing;

            if (mListener != null) {
                mListener.onVisibilityChange(isShowing);
            }
        }
    }

    public interface OnVisibilityChangeListener extends net.obretro.player.utils.OnVisibilityChangeListener {
    }
}
