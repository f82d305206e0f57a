/*
 * Shows a horizontal list whose data items come from ListAdapter and are followed by an optional
 * trailing view, giving every cell the same pixel size. getCount adds the trailing items to the
 * data count. getView picks either a data view or the trailing view by position, then applies the
 * size. The trailing view is inflated once, kept through a soft reference, and rebuilt only after
 * that reference has been cleared.
 */
package net.obretro.application.view.adapter;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.SoftReference;
import java.util.ArrayList;

import kz.mobikino.app.R;

public class AbsHorizontalListAdapter<T> extends ListAdapter<T>
{
	private final ArrayList<TrailingItem> mTrailingItems = new ArrayList<TrailingItem>();
	private final int mWidth;
	private final int mHeight;

	public AbsHorizontalListAdapter(Context context, int layoutId, int widthResId, int heightResId, EntityHolderCreator<T> creator)
	{
		super(context, layoutId, creator);
		mWidth = context.getResources().getDimensionPixelSize(widthResId);
		mHeight = context.getResources().getDimensionPixelSize(heightResId);
	}

	public AbsHorizontalListAdapter(Context context, int layoutId, int widthResId, EntityHolderCreator<T> creator)
	{
		super(context, layoutId, creator);
		mWidth = context.getResources().getDimensionPixelSize(widthResId);
		// A height of -1 makes getView fall back to MATCH_PARENT for the height of every cell.
		mHeight = -1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// Positions past the data run into the trailing list: with 5 items and one trailing item,
		// position 5 becomes trailing index 0. Any size that is not positive, including 0 from the
		// dimension resource, becomes MATCH_PARENT.
		View view = position < super.getCount()
				? super.getView(position, convertView, parent)
				: mTrailingItems.get(position - super.getCount()).getView(getContext());
		view.setLayoutParams(new ViewGroup.LayoutParams(
				mWidth > 0 ? mWidth : ViewGroup.LayoutParams.MATCH_PARENT,
				mHeight > 0 ? mHeight : ViewGroup.LayoutParams.MATCH_PARENT
		));
		return view;
	}

	@Override
	public int getCount()
	{
		return super.getCount() + mTrailingItems.size();
	}

	/**
	 * Counts only data items, without the trailing view, unlike getCount.
	 */
	public int getItemsCount()
	{
		return super.getCount();
	}

	public void setTrailingItem(int layoutId, ReverseHolder holder)
	{
		// Clearing first keeps at most one trailing item at a time.
		mTrailingItems.clear();
		mTrailingItems.add(new TrailingItem(layoutId, holder));
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer)
	{

	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer)
	{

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
			// Reuses the cached view unless the soft reference was never set or has been cleared.
			// A rebuilt view goes through holder.update again.
			View view = this.view != null ? this.view.get() : null;
			if (view == null)
			{
				final LayoutInflater inflater = LayoutInflater.from(context);
				view = inflater.inflate(layoutId, null);
				holder.update(view);
				this.view = new SoftReference<View>(view);
				view.setTag(R.id.not_cache, true);
			}
			return view;
		}
	}
}
