/*
 * Wraps a ViewPager that fills this view and lets its adapter switch paging off. Scrolling counts
 * as enabled when the pager has no adapter or the adapter's isScrollEnabled returns true. The
 * inner pager's own touch and intercept handling also needs an adapter to be set. While paging is
 * off, onInterceptTouchEvent watches the gesture and, once it moves past the touch slop, lets the
 * parent take the touch back.
 */
package net.obretro.application.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import net.obretro.application.utils.Utils;
import net.obretro.application.view.adapter.AbsPagerAdapter;
import net.obretro.application.view.animation.SliderTransformer;

public class ExtViewPager extends HorizontalScrollInterceptor {
    
    private ViewPager mPager;

    private float mStartX;
    private float mStartY;
    private float mTouchSlop;

    public ExtViewPager(Context context) {
        super(context);
        
        init();
    }

    public ExtViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }
    
    public ExtViewPager(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init();
    }

    /**
     * Acts only when paging is disabled: ACTION_DOWN stores the start point, and a later move
     * whose distance from it exceeds the scaled slop releases the parent and declines
     * interception; every other case falls through to the superclass.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!isScrollEnabled()) {
            switch (ev.getAction()) {

            case MotionEvent.ACTION_DOWN:
                mStartX = ev.getX();
                mStartY = ev.getY();
                break;

            case MotionEvent.ACTION_MOVE:
                if (Utils.calculateDistance(mStartX, ev.getX(), mStartY, ev.getY()) > mTouchSlop) {
                    // Letting the parent intercept again hands a drag that this pager will not
                    // page over to an enclosing scrolling view.
                    getParent().requestDisallowInterceptTouchEvent(false);
                    return false;
                }
                break;
            }
        }
        
        return super.onInterceptTouchEvent(ev);
    }

    private void init() {
        // The inner pager answers false to every touch and intercept call when no adapter is set
        // or the adapter disables scrolling, so those events fall back to this view and its
        // parent.
        mPager = new ViewPager(getContext()) {

            @Override
            public boolean onTouchEvent(MotionEvent ev) {
                return (getAdapter() != null && ExtViewPager.this.isScrollEnabled() && super.onTouchEvent(ev));
            }

            @Override
            public boolean onInterceptTouchEvent(MotionEvent ev) {
                return (getAdapter() != null && ExtViewPager.this.isScrollEnabled() && super.onInterceptTouchEvent(ev));
            }

        };
        ViewPager.LayoutParams lp = new ViewPager.LayoutParams();
        lp.width = ViewPager.LayoutParams.MATCH_PARENT;
        lp.height = ViewPager.LayoutParams.MATCH_PARENT;
        addView(mPager, lp);

        ViewConfiguration configuration = ViewConfiguration.get(getContext());
        mTouchSlop = configuration.getScaledTouchSlop();
    }

    @Override
    public void setOnTouchListener(View.OnTouchListener l) {
        mPager.setOnTouchListener(l);
    }

    public void setAdapter(AbsPagerAdapter<?> adapter) {
        mPager.setAdapter(adapter);
    }

    private boolean isScrollEnabled() {
        // The cast holds because setAdapter accepts only AbsPagerAdapter; a null adapter counts as
        // scrolling enabled.
        AbsPagerAdapter<?> adapter = (AbsPagerAdapter<?>) mPager.getAdapter();
        return adapter == null || adapter.isScrollEnabled();
    }

    public void setPageTransformer(boolean reverse, SliderTransformer transformer) {
        mPager.setPageTransformer(reverse, transformer);
    }

    public void setCurrentItem(int item, boolean smoothScroll) {
        mPager.setCurrentItem(item, smoothScroll);
    }

    public int getCurrentItem() {
        return mPager.getCurrentItem();
    }

    public AbsPagerAdapter<?> getAdapter() {
        return (AbsPagerAdapter<?>) mPager.getAdapter();
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mPager.setOnPageChangeListener(listener);
    }

}
