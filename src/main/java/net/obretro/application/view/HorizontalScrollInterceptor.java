/*
 * Stops the parent from taking over a horizontal drag that starts inside this layout. ACTION_DOWN
 * records the start point, each ACTION_MOVE checks the direction again, and once the move is
 * horizontal and longer than the system touch slop, the parent is asked not to intercept. The
 * return value always comes from FrameLayout, so this view never claims the gesture itself.
 */
package net.obretro.application.view;

import android.content.Context;
import android.support.v4.view.MotionEventCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import net.obretro.application.utils.Utils;

public class HorizontalScrollInterceptor extends FrameLayout {

    private static final String TAG = HorizontalScrollInterceptor.class.getSimpleName();

    /**
     * Scaled touch slop from ViewConfiguration, in pixels; a horizontal move must go further than
     * this before the parent is blocked.
     */
    private final float mTouchSlop;
    private float mStartX;
    private float mStartY;

    /**
     * Set by each ACTION_MOVE, cleared on ACTION_DOWN and read on ACTION_UP, so it reflects only
     * the latest move of the current gesture.
     */
    private boolean mWasHorizontalMove;

    public HorizontalScrollInterceptor(Context context) {
        super(context);
        mTouchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
    }

    public HorizontalScrollInterceptor(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
    }

    public HorizontalScrollInterceptor(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mTouchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        int action = MotionEventCompat.getActionMasked(event);

        final float x = event.getX();
        final float y = event.getY();

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                mStartX = x;
                mStartY = y;
                mWasHorizontalMove = false;
                break;
            case MotionEvent.ACTION_UP:
                if (mWasHorizontalMove) {
                    // If the last move was horizontal, the parent is asked again not to intercept
                    // when the finger lifts.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // The start and current x are passed to Utils.isHorizontalMove in both orders, so
                // a drag to the left and a drag to the right are both checked.
                mWasHorizontalMove = Utils.isHorizontalMove(x, mStartX, y, mStartY) || Utils.isHorizontalMove(mStartX, x, y, mStartY);
                if (mWasHorizontalMove && Utils.calculateDistance(x, mStartX, y, mStartY) > mTouchSlop) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
        }

        return super.onInterceptTouchEvent(event);
    }
}
