/*
 * Lists digest sections, one row per DigestItem, each row showing a header and a horizontal list
 * fed by the item's own adapter. All rows share the digest_item layout as a single type.
 * hasNoElements and cleanup look through those inner adapters' item counts to find sections
 * without data.
 */
package net.obretro.application.view.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import java.util.LinkedHashMap;
import java.util.Map;

import kz.mobikino.app.R;

import net.obretro.application.view.ExtHorizontalList;

public class DigestAdapter extends MultiTypeAdapter
{
	public DigestAdapter(Context context, LinkedHashMap<Integer, DigestItem> values)
	{
		super(context, new DigestItemCreator(context));
		//noinspection unchecked
		for (Map.Entry<Integer, DigestItem> entry : values.entrySet())
		{
			// Rows follow the map's insertion order; the keys are not used.
			add(entry.getValue(), newType(R.layout.digest_item), true);
		}
	}

	public boolean hasNoElements()
	{
		// Returns true when no section has items; sections with no adapter count as empty.
		for (int i = 0; i < getCount(); i++)
		{
			DigestItem item = (DigestItem) getItem(i).getObject();
			//noinspection unchecked
			if (item.getAdapter() != null && item.getAdapter().getItemsCount() > 0)
			{
				return false;
			}
		}
		return true;
	}

	public void cleanup()
	{
		int removed = 0;
		// i only advances when nothing was removed, because a removal shifts the next row into
		// slot i. Sections with no adapter are kept. For example, counts 0, 2, 0 remove the first
		// and last rows and notify once.
		for (int i = 0; i < mItems.size(); ) {
			DigestItem item = (DigestItem) mItems.get(i).getObject();
			if (item.getAdapter() != null && item.getAdapter().getItemsCount() == 0) {
				mItems.remove(i);
				removed++;
			} else {
				i++;
			}
		}
		if (removed > 0) {
			notifyDataSetChanged();
		}
	}

	private static class DigestItemCreator implements MultiTypeHolderCreator
	{
		private final Context context;

		private DigestItemCreator(Context context)
		{
			this.context = context;
		}

		@Override
		public MultiTypeHolder createHolder(View convertView, int type)
		{
			return new DigestHolder(context, convertView, type);
		}
	}

	static class DigestHolder implements MultiTypeHolder
	{
		private final Context context;
		@InjectView(R.id.item_spacer)
		View spacer;
		@InjectView(R.id.item_separator)
		View separator;
		@InjectView(R.id.item_header)
		View header;
		@InjectView(R.id.item_title)
		TextView title;
		@InjectView(R.id.item_all)
		View all;
		@InjectView(R.id.item_list)
		ExtHorizontalList list;

		public DigestHolder(Context context, View convertView, int type)
		{
			this.context = context;
			ButterKnife.inject(this, convertView);
		}

		@Override
		public void update(Object object, int position)
		{
			DigestItem item = (DigestItem) object;
			String itemTitle = context.getString(item.getTitleId());
			title.setText(itemTitle);

			header.setVisibility(TextUtils.isEmpty(itemTitle) ? View.GONE : View.VISIBLE);
			header.setTag(item.getTag());
			// The first row never shows a spacer and keeps its separator invisible. Later rows
			// follow hasSeparator, and isHideSpacer then hides the spacer in every case.
			if (position == 0)
			{
				spacer.setVisibility(View.GONE);
				separator.setVisibility(View.INVISIBLE);
			} else
			{
				spacer.setVisibility(item.hasSeparator() ? View.VISIBLE : View.GONE);
				separator.setVisibility(item.hasSeparator() ? View.VISIBLE : View.INVISIBLE);
			}

			if (item.isHideSpacer())
			{
				spacer.setVisibility(View.GONE);
			}

			all.setVisibility(item.hasAll() ? View.VISIBLE : View.GONE);

			list.getLayoutParams().height = item.getHeight();
			// The adapter, scroll offset and scroll listener are set only on the first bind of
			// this list. Later binds of the same holder change the header, spacing and height but
			// keep those three.
			if (list.getAdapter() == null)
			{
				updateAdapter(item);
				list.setCurrentX(item.getListPosition());
				//noinspection unchecked
				list.setOnScrollListener(item.getListener());
			}
		}

		private void updateAdapter(DigestItem object)
		{
			list.setAdapter(object.getAdapter());
		}
	}
}
