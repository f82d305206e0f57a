/*
 * Pages through Collection items with AbsPagerAdapter, one Collection per page, each bound through
 * a CollectionHolderCreator built from the adapter's context, with no grouping of its own.
 */
package net.obretro.application.view.adapter;

import android.content.Context;
import android.view.View;

import net.obretro.api.model.Collection;
import net.obretro.application.view.holder.CollectionHolderCreator;

public class CollectionsPagerAdapter extends AbsPagerAdapter<Collection>
{
	public CollectionsPagerAdapter(Context context, int layoutId, int itemWidthId, View container)
	{
		super(context, layoutId, itemWidthId, container);
	}

	@Override
	protected ListAdapter.EntityHolderCreator<Collection> getHolderCreator()
	{
		return new CollectionHolderCreator(mContext);
	}
}
