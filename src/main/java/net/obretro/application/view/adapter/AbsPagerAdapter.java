/*
 * Drives a ViewPager from a ListAdapter, where each page may be narrower than the pager so several
 * fit on screen, and an optional trailing page follows the data. instantiateItem builds each data
 * page by handing a pooled view to ListAdapter and tagging it with its position. The shared click
 * listener reads that tag to look up the item. destroyItem returns data pages to a pool of soft
 * references capped at the number of pages on screen, while the trailing page keeps its own cached
 * view. Subclasses supply the holder creator and may override getPage and getElementsCount to
 * group items.
 */
package net.obretro.application.view.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;

import kz.mobikino.app.R;

import net.obretro.application.utils.Utils;

public abstract class AbsPagerAdapter<T> extends PagerAdapter
{
	final Context mContext;
	private final ListAdapter<T> mAdapter;
	private final ArrayList<TrailingItem> mTrailingItems = new ArrayList<TrailingItem>();
	private final LinkedList<SoftReference<View>> mViewPool = new LinkedList<SoftReference<View>>();
	private final float mPageWidth;
	private final int mPagesOnScreen;
	private OnItemClickListener mOnItemClickListener;
	private final View.OnClickListener mOnClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			if (mOnItemClickListener != null) {
				// The tag is set in getView, so it holds the item's position in mAdapter rather
				// than the page index.
				final Integer position = (Integer) v.getTag(R.id.pager_position);
				mOnItemClickListener.OnItemClick(mAdapter.getItem(position));
			}
		}
	};

	AbsPagerAdapter(Context context, int layoutId, int itemWidthId, View container)
	{
		mContext = context;
		// getHolderCreator runs here, inside the base constructor, so subclasses can use mContext,
		// assigned just above, but not their own fields.
		mAdapter = new ListAdapter<T>(context, layoutId, getHolderCreator());
		if (itemWidthId == -1) {
			mPageWidth = 1;
		} else {
			// Page width is a fraction of the container: a 300 px item in a 1000 px container
			// gives 0.3, and floor(1/0.3) = 3 pages on screen. With itemWidthId -1 each page fills
			// the pager and one page is on screen.
			mPageWidth = context.getResources().getDimensionPixelSize(itemWidthId)
					/ (float) Utils.getContainerWidth(context.getResources(), container);
		}
		mPagesOnScreen = (int) Math.floor(1 / mPageWidth);
	}

	@Override
	public final int getCount()
	{
		// Data pages come first and trailing pages after, matching the split that instantiateItem
		// makes at getElementsCount.
		return getElementsCount() + mTrailingItems.size();
	}

	protected int getElementsCount() {
		return mAdapter.getCount();
	}

	public void setTrailingItem(int layoutId, ReverseHolder holder)
	{
		mTrailingItems.clear();
		mTrailingItems.add(new TrailingItem(layoutId, holder));
		notifyDataSetChanged();
	}

	@Override
	public float getPageWidth(int position)
	{
		return mPageWidth;
	}

	@Override
	public boolean isViewFromObject(View view, Object object)
	{
		return view == object;
	}

	@Override
	public final Object instantiateItem(ViewGroup container, int position)
	{
		View v = position < getElementsCount()
				? getPage(container, position)
				: mTrailingItems.get(position - getElementsCount()).getView(mContext);
		container.addView(v);
		return v;
	}

	protected View getPage(ViewGroup container, int position)
	{
		return getView(container, position, acquireView());
	}

	final View getView(ViewGroup container, int position, View view)
	{
		// Sets the position tag and the shared click listener; a recycled view simply gets both
		// overwritten.
		final View v = mAdapter.getView(position, view, container, true);
		v.setTag(R.id.pager_position, position);
		v.setOnClickListener(mOnClickListener);
		return v;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object)
	{
		// Trailing views stay out of the pool, so they are never handed to mAdapter as the view to
		// reuse for a data item.
		if (!isTrailingView(object)) {
			releaseView((View) object);
		}
		container.removeView((View) object);
	}

	private boolean isTrailingView(Object object)
	{
		for (TrailingItem item : mTrailingItems) {
			if (item.view != null && item.view.get() == object) {
				return true;
			}
		}
		return false;
	}

	protected abstract ListAdapter.EntityHolderCreator<T> getHolderCreator();

	View acquireView()
	{
		cleanupViewPool();
		// Returns null when the pool is empty, and that null goes on to mAdapter.getView as the
		// view to reuse.
		return mViewPool.size() > 0 ? mViewPool.poll().get() : null;
	}

	void releaseView(View view)
	{
		cleanupViewPool();
		mViewPool.offer(new SoftReference<View>(view));
		// Keeps only the most recent mPagesOnScreen views, dropping the oldest first.
		while (mViewPool.size() > mPagesOnScreen) {
			mViewPool.poll();
		}
	}

	private void cleanupViewPool()
	{
		for (Iterator<SoftReference<View>> it = mViewPool.iterator(); it.hasNext(); ) {
			SoftReference<View> ref = it.next();
			if (ref.get() == null) {
				it.remove();
			}
		}
	}

	public void clearViewPool()
	{
		for (Iterator<SoftReference<View>> it = mViewPool.iterator(); it.hasNext(); ) {
			SoftReference<View> ref = it.next();
			ref.clear();
			it.remove();
		}
		// Dropping the trailing references makes the next instantiateItem inflate and update the
		// trailing view again.
		for (TrailingItem item : mTrailingItems) {
			if (item.view != null) {
				item.view.clear();
				item.view = null;
			}
		}
	}

	public void setOnItemClickListener(OnItemClickListener<T> listener)
	{
		mOnItemClickListener = listener;
	}

	public void fillAll(Collection<T> items)
	{
		mAdapter.fillAll(items);
		notifyDataSetChanged();
	}

	public boolean isScrollEnabled()
	{
		// Paging is only needed when more pages exist than fit on screen: with 3 on screen and 3
		// pages it returns false.
		return getCount() > mPagesOnScreen;
	}

	private static class TrailingItem
	{
		private final int layoutId;
		private final ReverseHolder holder;
		private SoftReference<View> view;

		private TrailingItem(int layoutId, ReverseHolder holder)
		{
			this.layoutId = layoutId;
			this.holder = holder;
		}

		private View getView(Context context)
		{
			View view = this.view != null ? this.view.get() : null;
			if (view == null)
			{
				final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = inflater.inflate(layoutId, null);
				holder.update(view);
				this.view = new SoftReference<View>(view);
			}
			return view;
		}
	}

	public interface OnItemClickListener<T>
	{
		void OnItemClick(T object);
	}
}
