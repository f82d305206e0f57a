/*
 * Lays out adapter items side by side in a horizontally scrolling strip, creating child views only
 * for the visible range and recycling removed ones through a queue. Touch input reaches a
 * GestureDetector whose callbacks only move a target scroll position, mNextX, or start a Scroller
 * fling. The layout work happens in computeScroll, run while drawing after each invalidate: it
 * applies a pending selection or data change, advances the scroller, drops children that left the
 * viewport, adds new ones at either edge and positions them. Every step keeps the index pair
 * mLeftViewIndex/mRightViewIndex and mDisplayOffset consistent with the children.
 */
package net.obretro.application.view;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.MotionEventCompat;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewDebug;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

import com.obretro.application.R;

import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicInteger;

import net.obretro.application.utils.Utils;
import net.obretro.utils.Ln;

public class HorizontalListView extends AdapterView<ListAdapter> {

    /**
     * Receives mCurrentX after every computeScroll pass, even when the position did not change.
     */
    public interface OnScrollListener {

        void onScroll(int position);

    }

    private static final boolean TRACE = false;
    private static final boolean TRACE_SELECTION = false;

    private static final String KEY_PARENT_STATE = "KEY_PARENT_STATE";
    private static final String KEY_SELECTION_STATE = "KEY_SELECTION_STATE";

    /**
     * Adapter index just before the first child (-1 at the list start) and index of the next item
     * to add on the right, so the children cover positions mLeftViewIndex+1 to mRightViewIndex-1.
     */
    private int mLeftViewIndex = -1;
    private int mRightViewIndex = 0;
    /**
     * mCurrentX is the scroll position last laid out, mNextX the position the next computeScroll
     * moves to; setNextX keeps mNextX within 0..getMaxX.
     */
    protected int mCurrentX;
    protected int mNextX;
    /**
     * Left coordinate of the first child; zero or negative when that child is partly scrolled off
     * the left edge.
     */
    private int mDisplayOffset = 0;
    protected Scroller mScroller;
    private GestureDetector mGesture;
    /**
     * Views removed through removeView, handed back to the adapter as convertView when new items
     * are created.
     */
    private Queue<View> mRemovedViewQueue = new LinkedList<View>();
    private OnItemSelectedListener mOnItemSelected;
    private OnItemClickListener mOnItemClicked;
    private OnScrollListener mOnScrollListener;
    private float mStartX;
    private float mStartY;
    private int TOUCH_SLOP;
    /**
     * Set while a move is checked against the slop in onInterceptTouchEvent, so the first onScroll
     * after interception is dropped instead of moving the list.
     */
    private boolean mIgnoreNextscroll;

    private boolean mDataChanged = false;
    /**
     * Pending selection set by setSelection and consumed by the next computeScroll; null means
     * none pending.
     */
    private Integer setSelectionTo = null;
    /**
     * Adapter position marked as selected; set to INVALID_POSITION while the scroller animates.
     */
    private int highlightedIndex = -1;
    protected ListAdapter mAdapter;

    private int separatorWidth = 0;

    String lastMessage;

    /**
     * The static counter starts at 1, so instances get tags HorizontalListView1,
     * HorizontalListView2 and so on in creation order.
     */
    String tag = "HorizontalListView"+ instanceCounter.getAndIncrement();

    private static AtomicInteger instanceCounter = new AtomicInteger(1);

    private DataSetObserver mDataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            // Only a flag is set here; the rebind happens in the computeScroll that the invalidate
            // leads to.
            synchronized(HorizontalListView.this) {
                mDataChanged = true;
            }
            invalidate();
        }

        @Override
        public void onInvalidated() {
            // Invalidation drops all children and scroll state at once rather than waiting for the
            // next frame.
            reset();
            invalidate();
        }
    };

    private GestureDetector.OnGestureListener mOnGesture = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            log("onDown");
            return HorizontalListView.this.onDown(e);
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            log("onFling");
            return HorizontalListView.this.onFling(e1, e2, velocityX, velocityY);
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            log("onScroll " + distanceX);
            if (mIgnoreNextscroll) {
                mIgnoreNextscroll = false;
                return false;
            }

            // distanceX is positive when the finger moves left, so mNextX grows and later items
            // come into view.
            setNextX(mNextX + (int) distanceX);
            invalidate();
            return true;
        }

        // Hit-tests each child's bounds; the position is the first visible position plus the child
        // index, so a tap on child 2 with mLeftViewIndex 4 reports position 7. The click listener
        // fires before the selection listener, and false is returned either way.
        public boolean onSingleTapConfirmed(MotionEvent e) {
            log("onSingleTapConfirmed");
            Rect viewRect = new Rect();
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                int left = child.getLeft();
                int right = child.getRight();
                int top = child.getTop();
                int bottom = child.getBottom();
                viewRect.set(left, top, right, bottom);
                if (viewRect.contains((int) e.getX(), (int) e.getY())) {
                    int position = getFirstVisiblePosition() + i;
                    if (HorizontalListView.this.mOnItemClicked != null) {
                        HorizontalListView.this.mOnItemClicked.onItemClick(HorizontalListView.this
                                , child
                                , position
                                , mAdapter.getItemId(position));
                    }
                    if (HorizontalListView.this.mOnItemSelected != null) {
                        HorizontalListView.this.mOnItemSelected.onItemSelected(HorizontalListView.this
                                , child
                                , position
                                , mAdapter.getItemId(position));
                    }
                    break;
                }

            }
            return false;
        }
    };


    /**
     * Skips a message equal to the previous one, so the same event repeated in a row is logged
     * once.
     */
    private synchronized void log(String message) {

        if (lastMessage == null || !lastMessage.equals(message)) {
            lastMessage = message;
            Ln.d(tag, message);
        }

    }

    private void logSelection(String message, int newValue) {
        log("selection " + message + " li " + mLeftViewIndex + "->" + newValue);
    }

    private void logBorder(String message, int newValue) {
        log("border " + message + " ri " + mRightViewIndex + "->" + newValue);
    }

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.HorizontalListView);
        // index 0 of the HorizontalListView styleable: separator width
        separatorWidth = a.getDimensionPixelSize(0, 0);
        a.recycle();

        initView();
    }

    /**
     * Puts the strip back to empty at x 0; the scroller and gesture detector are created only on
     * the first call and reused by later resets.
     */
    private synchronized void initView() {
        mLeftViewIndex = -1;
        mRightViewIndex = 0;
        mDisplayOffset = 0;
        mCurrentX = 0;
        mNextX = 0;
        if (mScroller == null) {
            mScroller = new Scroller(getContext());
        }
        if (mGesture == null) {
            mGesture = new GestureDetector(getContext(), mOnGesture);
        }

        ViewConfiguration configuration = ViewConfiguration.get(getContext());
        TOUCH_SLOP = configuration.getScaledTouchSlop();
    }

    @Override
    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        mOnItemSelected = listener;
    }

    public void setOnScrollListener(OnScrollListener listener) {
        mOnScrollListener = listener;
    }

    @Override
    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClicked = listener;
    }

    @Override
    public int getFirstVisiblePosition() {
        // Derived from mLeftViewIndex, so it is 0 before any layout has happened.
        return this.mLeftViewIndex+1;
    }

    @Override
    public int getLastVisiblePosition() {
        // Equals mRightViewIndex-1 while the index invariant holds; with no children it is the
        // first visible position minus one.
        return getFirstVisiblePosition() + getChildCount() - 1;
    }

    public int getCurrentX() {
        return mCurrentX;
    }

    @Override
    public ListAdapter getAdapter() {
        return mAdapter;
    }

    @Override
    @ViewDebug.CapturedViewProperty
    public int getSelectedItemPosition() {
        // In touch mode no selection is reported, whatever highlightedIndex holds.
        return isInTouchMode() ? INVALID_POSITION : highlightedIndex;
    }

    public View getSelectedView() {
        // Maps the adapter position to a child index; getChildAt gives null when that item is not
        // among the current children.
        return highlightedIndex != INVALID_POSITION ? getChildAt(highlightedIndex - getFirstVisiblePosition()) : null;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {

        // Unregistering the old adapter first keeps its later changes from flagging this view.
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mDataObserver);
        }

        mAdapter = adapter;
        if (adapter != null) {
            mAdapter.registerDataSetObserver(mDataObserver);
        }
        // reset also empties the recycle queue, so views built by the old adapter are never passed
        // to the new one as convertView.
        reset();
    }

    private synchronized void reset() {
        initView();
        removeAllViewsInLayout();
        mRemovedViewQueue.clear();
        invalidate();
    }

    @Override
    public void setSelection(int position) {
        // Ignored with no adapter or no items; otherwise the position is only stored and applied,
        // clamped, in computeScroll.
        if (mAdapter == null || mAdapter.getCount() == 0) {
            return;
        }
        setSelectionTo = position;
        invalidate();
    }

    /**
     * Rebuilds the children so that the given item is first visible, or as near as the list end
     * allows, and derives matching scroll values; the x values assume every item is as wide as the
     * average visible child.
     */
    private void _setSelection(final int position) {

        if (mAdapter == null) {
            return;
        }

        mScroller.forceFinished(true);

        // Clamps into the adapter range, e.g. -3 becomes 0 and 15 with 10 items becomes 9.
        int pos = Math.max(0, Math.min(mAdapter.getCount()-1, position));

        View child;
        while ((child = getChildAt(0)) != null) {
            removeView(child);
        }
        mLeftViewIndex = pos - 1;
        mRightViewIndex = pos;

        final int w = getWidth();
        int visibleW = 0;
        // Adds items from pos rightwards until they cover the width or the adapter ends, reusing
        // queued views.
        while (visibleW < w && mRightViewIndex < mAdapter.getCount()) {
            child = mAdapter.getView(mRightViewIndex, mRemovedViewQueue.poll(), this);
            addAndMeasureChild(child, getChildCount());
            visibleW += child.getMeasuredWidth();
            mRightViewIndex++;
        }
        // The items from pos to the end did not fill the width, so earlier items are added on the
        // left.
        if (visibleW < w) {
            while (visibleW < w && mLeftViewIndex >= 0) {
                child = mAdapter.getView(mLeftViewIndex, mRemovedViewQueue.poll(), this);
                addAndMeasureChild(child, 0);
                visibleW += child.getMeasuredWidth();
                mLeftViewIndex--;
            }
            // All items together are narrower than the view, so there is nothing to scroll and
            // everything starts at 0.
            if (visibleW < w) {
                mNextX = 0;
                mCurrentX = 0;
                mDisplayOffset = 0;
            }
            else {
                // Example: width 1000, ten items of 300, pos 9: items 9, 8, 7, 6 give visibleW
                // 1200, so childrenTotalW is 300*10=3000, x becomes 2000 and the offset -200
                // pushes the first child partly off the left edge.
                int childrenTotalW = (visibleW / getChildCount()) * mAdapter.getCount();
                mCurrentX = mNextX = childrenTotalW - w;
                mDisplayOffset = w - visibleW;
            }
        }
        else {
            mDisplayOffset = 0;
            // Example: width 1000, items of 300, pos 2: items 2 to 5 give visibleW 1200, so x
            // becomes (1200/4)*2=600 and item 2 starts at the left edge.
            int offset = (visibleW / getChildCount()) * pos;
            mNextX = offset;
            mCurrentX = offset;
        }
        positionItems(0);

        invalidate();
    }

    /**
     * Attaches the child without requesting a layout pass, then measures it; missing params
     * default to MATCH_PARENT in both directions.
     */
    private void addAndMeasureChild(final View child, int viewPos) {
        LayoutParams params = child.getLayoutParams();
        if(params == null) {
            params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        }

        addViewInLayout(child, viewPos, params, true);

        final int wms;
        if (params.width > 0) {
            wms = MeasureSpec.makeMeasureSpec(params.width, MeasureSpec.EXACTLY);
        }
        else {
            // MATCH_PARENT and WRAP_CONTENT are negative constants, so they take this branch and
            // are bounded by this view's width; the height below follows the same rule.
            wms = MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.AT_MOST);
        }
        child.measure(wms, params.height > 0 ? MeasureSpec.makeMeasureSpec(params.height, MeasureSpec.EXACTLY)
                : MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.AT_MOST));
    }

    /**
     * Runs once per drawn frame; an early return skips the scroll step for that frame, and the
     * steps below must run in this order because each relies on the indexes the previous one left.
     */
    @Override
    public void computeScroll() {
        if (mAdapter == null) {
            return;
        }
        // A pending selection takes priority and also absorbs any pending data change, since
        // _setSelection rebuilds all children anyway.
        if (setSelectionTo != null) {
            final int position = setSelectionTo;
            setSelectionTo = null;
            final int pos = Math.max(0, Math.min(mAdapter.getCount()-1, position));
            _setSelection(pos);
            mDataChanged = false;
            highlightedIndex = pos;
            return;
        }
        if (mDataChanged) {
            mDataChanged = false;
            // If the visible range now runs past the item count, the list jumps to the last item;
            // e.g. showing 6..9 when the count drops to 8 selects item 7.
            final boolean updateOffsetAfterDataChange = (getLastVisiblePosition() >= mAdapter.getCount());
            if (updateOffsetAfterDataChange) {
                mScroller.forceFinished(true);
                _setSelection(mAdapter.getCount()-1);
                return;
            }
            refreshItems();
        }

        if (getChildCount() > 0) {
            // Recomputes the position as though every item were as wide as the first child, e.g.
            // first visible 3, width 300, offset -50 gives 950; the difference shifts both values
            // so a pending drag distance is kept.
            final int realCurrentX = getFirstVisiblePosition() * getChildAt(0).getMeasuredWidth() - mDisplayOffset;
            final int offset = realCurrentX - mCurrentX;
            if (offset != 0) {
                mCurrentX += offset;
                mNextX += offset;
            }
        }

        // While a fling or scrollTo runs, the scroller's position becomes the target and another
        // frame is requested.
        if(mScroller.computeScrollOffset()) {
            final int scrollx = mScroller.getCurrX();
            setNextX(scrollx);
            postInvalidate();
            highlightedIndex = INVALID_POSITION;
        }

        final int nextX = mNextX;
        // dx is this frame's pixel shift, negative when moving towards later items; removal and
        // filling test edges as they will be after the shift, and positionItems then applies it.
        final int dx = mCurrentX - nextX;
        removeNonVisibleItems(dx);
        fillList(dx);
        positionItems(dx);

        mCurrentX = nextX;

        if (mOnScrollListener != null) {
            mOnScrollListener.onScroll(mCurrentX);
        }
        // Clamping again after layout applies getMaxX as soon as the last item has come on screen.
        setNextX(mNextX);

    }

    /**
     * Removing every child from the right end brings mRightViewIndex back to the first visible
     * position; refilling from the same left offset rebinds visible items to changed data without
     * scrolling.
     */
    protected void refreshItems() {
        View child;
        while((child = getChildAt(getChildCount()-1)) != null) {
            removeView(child);
            mRightViewIndex--;
        }

        fillListRight(mDisplayOffset, 0);
        positionItems(0);
    }

    /**
     * Clamps to 0..getMaxX; reaching either bound stops a running fling so it does not keep
     * pushing past the end.
     */
    private void setNextX(int nextX) {
        if(nextX<0) {
            nextX = 0;
            mScroller.forceFinished(true);
        }
        if (nextX>getMaxX()) {
            nextX = getMaxX();
            mScroller.forceFinished(true);
        }

        mNextX = nextX;
    }

    /**
     * Starts from the last child's right edge, or from mDisplayOffset when there are no children,
     * then extends the left side from the first child's left edge.
     */
    private void fillList(final int dx) {
        int edge = mDisplayOffset;
        View child = getChildAt(getChildCount()-1);
        if(child != null) {
            edge = child.getRight();
        }
        fillListRight(edge, dx);

        edge = 0;
        child = getChildAt(0);
        if(child != null) {
            edge = child.getLeft();
        }
        fillListLeft(edge, dx);

    }

    private void fillListRight(int rightEdge, final int dx) {
        int count = 0;
        // Adds items until the shifted right edge reaches the view width or the adapter runs out;
        // index -1 appends after the last child.
        while((rightEdge + dx) < getWidth() && mRightViewIndex < mAdapter.getCount()) {
            View child = mAdapter.getView(mRightViewIndex, mRemovedViewQueue.poll(), this);
            count++;
            addAndMeasureChild(child, -1);
            rightEdge += child.getMeasuredWidth();

            mRightViewIndex++;
        }

    }

    private void fillListLeft(int leftEdge, final int dx) {
        int count = 0;
        // Adds earlier items at index 0 while a gap remains at the shifted left edge; moving
        // mDisplayOffset left by each width keeps the existing children where they were.
        while((leftEdge + dx) > 0 && mLeftViewIndex >= 0) {
            View child = mAdapter.getView(mLeftViewIndex, mRemovedViewQueue.poll(), this);
            count++;
            addAndMeasureChild(child, 0);
            leftEdge -= child.getMeasuredWidth();
            mLeftViewIndex--;
            mDisplayOffset -= child.getMeasuredWidth();
        }
    }

    private void removeNonVisibleItems(final int dx) {
        int count1 = 0, count2 = 0;
        View child = getChildAt(0);
        // Children whose right edge will be at or left of 0 after the shift are dropped; each
        // removal moves mDisplayOffset right by its width so the next child keeps its place as the
        // new first.
        while(child != null && (child.getRight() + dx) <= 0) {
            count1++;
            mDisplayOffset += child.getMeasuredWidth();
            removeView(child);
            mLeftViewIndex++;
            child = getChildAt(0);

        }

        child = getChildAt(getChildCount()-1);
        // Children whose left edge will be at or beyond the width after the shift are dropped from
        // the right end.
        while(child != null && (child.getLeft() + dx) >= getWidth()) {
            count2++;
            removeView(child);
            mRightViewIndex--;
            child = getChildAt(getChildCount()-1);
        }
    }

    @Override
    public void removeView(View child) {
        // Views tagged with the not_cache id are removed but never queued for reuse.
        if (child.getTag(kz.mobikino.app.R.id.not_cache) == null) {
            mRemovedViewQueue.offer(child);
        }
        removeViewInLayout(child);
    }

    private void positionItems(final int dx) {
        if (getChildCount() > 0){
            // Applies the shift, then lays children out left to right from mDisplayOffset at their
            // measured size, top at 0, with separatorWidth between neighbours.
            mDisplayOffset += dx;
            int left = mDisplayOffset;
            for (int i = 0; i < getChildCount(); i++){
                View child = getChildAt(i);
                final int childWidth = child.getMeasuredWidth();
                child.layout(left, 0, left + childWidth, child.getMeasuredHeight());
                left += separatorWidth + childWidth;
            }
        }
    }

    /**
     * Animates from mNextX to x; computeScroll feeds each scroller position through setNextX, so
     * the target is still clamped.
     */
    public synchronized void scrollTo(int x) {
        mScroller.startScroll(mNextX, 0, x - mNextX, 0);
        invalidate();
    }

    /**
     * Jumps without animation; setNextX clamps the value and the next frame lays it out.
     */
    public synchronized void setCurrentX(int x) {
        setNextX(x);
        invalidate();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        final int action = MotionEventCompat.getActionMasked(event);
        final float currX = event.getX();
        final float currY = event.getY();

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                mStartX = currX;
                mStartY = currY;
                // A down while the scroller is still running is intercepted, so the touch goes to
                // the gesture detector whose onDown stops the fling.
                return !mScroller.isFinished();
            case MotionEvent.ACTION_MOVE:
                // The move is claimed from the children once it is farther than the scaled touch
                // slop from the down point.
                mIgnoreNextscroll = true;
                if (Utils.calculateDistance(currX, mStartX, currY, mStartY) > TOUCH_SLOP) {
                    return true;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                mIgnoreNextscroll = false;
                break;
        }

        return super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // All touch handling goes through the gesture detector, whose callbacks update the scroll
        // target.
        return mGesture.onTouchEvent(ev);
    }

    protected boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        synchronized(HorizontalListView.this){
            // The velocity is negated because a finger moving right must lower x; the range is
            // 0..getMaxX, which is Integer.MAX_VALUE until the last item has been added.
            mScroller.fling(mNextX, 0, (int)-velocityX, 0, 0, getMaxX(), 0, 0);
        }
        invalidate();

        return true;
    }

    protected boolean onDown(MotionEvent e) {
        mScroller.forceFinished(true);
        return true;
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();
        bundle.putParcelable(KEY_PARENT_STATE, super.onSaveInstanceState());
        // Only the first visible position is saved; on restore it goes through the deferred
        // setSelection path.
        bundle.putInt(KEY_SELECTION_STATE, getFirstVisiblePosition());
        return bundle;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            setSelection(bundle.getInt(KEY_SELECTION_STATE, 0));
            state = bundle.getParcelable(KEY_PARENT_STATE);
        }
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        log("============================");
        log("onConfigurationChanged selected index " + getFirstVisiblePosition());

        // Selecting the current first item again rebuilds the children for the new width on the
        // next frame.
        setSelection(getFirstVisiblePosition());

    }

    /**
     * The right bound is known only once the last adapter item has been added: current x plus how
     * far the last child reaches past the right edge, e.g. x 2000, last right 1100, width 1000
     * gives 2100. Before that the scroll is unbounded.
     */
    private int getMaxX() {
        if (mAdapter != null && mRightViewIndex >= mAdapter.getCount()) {
            final View view = getChildAt(getChildCount()-1);
            if (view != null) {
                final int i = mCurrentX + view.getRight() - getWidth();
                return i > 0 ? i : 0;
            }
        }
        return Integer.MAX_VALUE;
    }
}
