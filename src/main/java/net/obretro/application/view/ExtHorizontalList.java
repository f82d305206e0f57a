/*
 * Hosts one HorizontalListView that fills this view and forwards adapter, listener and position
 * calls to it, so callers reach the inner list only through this wrapper. Positions are adapter
 * indexes: setCurrentItem asks the list to make an item the first visible one, and getCurrentItem
 * reports whichever item is first visible now.
 */
package net.obretro.application.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;

import net.obretro.application.view.adapter.ListAdapter;

public class ExtHorizontalList extends HorizontalScrollInterceptor {

    private HorizontalListView mList;

    private float mStartX;
    private float mStartY;
    private float mTouchSlop;


    public ExtHorizontalList(Context context) {
        super(context);

        init();
    }

    public ExtHorizontalList(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public ExtHorizontalList(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init();
    }

    private void init() {
        // Layout params of MATCH_PARENT on both axes make the list take this view's full size; the
        // touch slop is read once from the platform configuration.
        mList = new HorizontalListView(getContext(), null);
        ViewPager.LayoutParams lp = new ViewPager.LayoutParams();
        lp.width = ViewPager.LayoutParams.MATCH_PARENT;
        lp.height = ViewPager.LayoutParams.MATCH_PARENT;
        addView(mList, lp);

        ViewConfiguration configuration = ViewConfiguration.get(getContext());
        mTouchSlop = configuration.getScaledTouchSlop();
    }

    @Override
    public void setOnTouchListener(View.OnTouchListener l) {
        // Touch listeners go to the inner list, so they see touches on the items rather than on
        // this wrapper.
        mList.setOnTouchListener(l);
    }

    public void setAdapter(ListAdapter<?> adapter) {
        mList.setAdapter(adapter);
    }
    
    public void setCurrentX(int x) {
        mList.setCurrentX(x);
    }

    public void setCurrentItem(int item) {
        // The list only stores the position and applies it on its next draw, so getCurrentItem can
        // still report the old item right after this call.
        mList.setSelection(item);
    }

    public int getCurrentItem() {
        return mList.getFirstVisiblePosition();
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        mList.setOnItemClickListener(listener);
    }

    public void setOnScrollListener(HorizontalListView.OnScrollListener listener) {
        mList.setOnScrollListener(listener);
    }

    public android.widget.ListAdapter getAdapter() {
        return mList.getAdapter();
    }

    public int getCurrentX() {
        return mList.getCurrentX();
    }

}
