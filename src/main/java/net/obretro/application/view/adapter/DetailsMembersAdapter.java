/*
 * Pages through members three to a page, each page being one details_members_item layout whose
 * first three children each show one member. getElementsCount turns the member count into a page
 * count, and getPage maps a page index to its first member. For example, 7 members give ceil(7/3)
 * = 3 pages. Page 2 starts at member 6, binds child 0, and hides children 1 and 2.
 */
package net.obretro.application.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import kz.mobikino.app.R;

import net.obretro.api.model.Member;
import net.obretro.application.view.holder.MemberHolder;

public class DetailsMembersAdapter extends AbsPagerAdapter<Member>
{
	public DetailsMembersAdapter(Context context, int layoutId, int itemWidthId, View container)
	{
		super(context, layoutId, itemWidthId, container);
	}

	@Override
	protected ListAdapter.EntityHolderCreator<Member> getHolderCreator()
	{
		return new MemberHolderCreator(mContext);
	}

	@Override
	protected View getPage(ViewGroup container, int position)
	{
		// A pooled page is reused, and a new one is inflated only when the pool has none.
		ViewGroup page = (ViewGroup) acquireView();
		if (page == null) {
			page = (ViewGroup) LayoutInflater.from(mContext).inflate(R.layout.details_members_item, null);
		}
		int realPosition = getRealPosition(position);
		int limit = Math.min(3, super.getElementsCount() - realPosition);
		int i;
		for (i = 0; i < limit; i++) {
			View child = page.getChildAt(i);
			child.setVisibility(View.VISIBLE);
			// getView tags each child with its member position, so a click reports that member
			// rather than the page.
			getView(container, realPosition + i, child);
		}
		for (; i < 3; i++) {
			page.getChildAt(i).setVisibility(View.INVISIBLE);
		}
		return page;
	}

	private int getRealPosition(int position)
	{
		return position * 3;
	}

	@Override
	protected int getElementsCount()
	{
		int count = super.getElementsCount();
		if (count > 0) {
			count = (int) Math.ceil(count / 3.0);
		}
		return count;
	}

	public static class MemberHolderCreator implements ListAdapter.EntityHolderCreator<Member>
	{
		private final Context mContext;

		public MemberHolderCreator(Context context)
		{
			mContext = context;
		}

		@Override
		public ListAdapter.EntityHolder<Member> createHolder(View convertView)
		{
			return new MemberHolder(convertView, mContext);
		}
	}
}
