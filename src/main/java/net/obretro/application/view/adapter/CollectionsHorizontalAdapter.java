/*
 * Shows Collection items in a horizontal list and reports a tap on a cell to an
 * OnItemClickListener, passing that cell's Collection. It reuses the CollectionHolder binding and
 * adds a click handler each time a holder is updated. The two constructors match
 * AbsHorizontalListAdapter's, one with a fixed item height and one without.
 */
package net.obretro.application.view.adapter;

import android.content.Context;
import android.view.View;

import net.obretro.api.model.Collection;
import net.obretro.application.view.holder.CollectionHolder;
import net.obretro.application.view.holder.CollectionHolderCreator;

public class CollectionsHorizontalAdapter extends AbsHorizontalListAdapter<Collection>
{
	public CollectionsHorizontalAdapter(Context context, int layoutId, int itemWidthId, int itemHeightId,
			AbsPagerAdapter.OnItemClickListener<Collection> listener)
	{
		super(context, layoutId, itemWidthId, itemHeightId, new HorizontalCollectionHolderCreator(context, listener));
	}

	public CollectionsHorizontalAdapter(Context context, int layoutId, int itemWidthId,
			AbsPagerAdapter.OnItemClickListener<Collection> listener)
	{
		super(context, layoutId, itemWidthId, new HorizontalCollectionHolderCreator(context, listener));
	}

	private static class HorizontalCollectionHolderCreator extends CollectionHolderCreator
	{
		private final AbsPagerAdapter.OnItemClickListener<Collection> mListener;

		public HorizontalCollectionHolderCreator(Context context, AbsPagerAdapter.OnItemClickListener<Collection> listener)
		{
			super(context);
			mListener = listener;
		}

		@Override
		public EntityHolder<Collection> createHolder(View convertView)
		{
			// mContext is inherited from CollectionHolderCreator and is set by its constructor.
			return new HorizontalCollectionHolder(convertView, mContext, mListener);
		}
	}

	private static class HorizontalCollectionHolder extends CollectionHolder
	{
		private final AbsPagerAdapter.OnItemClickListener<Collection> mListener;
		private final View mView;

		public HorizontalCollectionHolder(View convertView, Context context,
								AbsPagerAdapter.OnItemClickListener<Collection> listener)
		{
			super(convertView, context);
			mListener = listener;
			mView = convertView;
		}

		@Override
		public void update(final Collection object)
		{
			super.update(object);
			// The listener is replaced on every update, so a recycled view reports the Collection
			// it shows now, not one it showed earlier.
			mView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					mListener.OnItemClick(object);
				}
			});
		}
	}
}
