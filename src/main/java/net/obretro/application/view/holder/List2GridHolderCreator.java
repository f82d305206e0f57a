/*
 * Supplies grid row holders to both the flat and the grouped list adapter, plus StringHolder for
 * group headers. Every row holder gets the same items-per-row count.
 */
package net.obretro.application.view.holder;

import android.view.View;

import net.obretro.application.view.adapter.GroupedListAdapter;
import net.obretro.application.view.adapter.ListAdapter;

public class List2GridHolderCreator<T> implements ListAdapter.EntityHolderCreator<List2GridRow<T>>,
        GroupedListAdapter.HolderCreator<String, List2GridRow<T>>
{
    /**
     * The row layout needs at least 2 × mItemsInRow children, because List2GridHolder reads odd
     * indexes up to 2 × mItemsInRow - 1.
     */
    private final int mItemsInRow;

    public List2GridHolderCreator(int itemsInRow)
    {
        mItemsInRow = itemsInRow;
    }

    @Override
    public ListAdapter.EntityHolder<List2GridRow<T>> createHolder(View convertView)
    {
        return new List2GridHolder<T>(convertView, mItemsInRow);
    }

    @Override
    public GroupedListAdapter.Holder<Void, String> createHeaderHolder(View convertView)
    {
        // Headers show the group's String key through StringHolder, whose section type is Void.
        return new StringHolder(convertView);
    }

    @Override
    public GroupedListAdapter.Holder<String, List2GridRow<T>> createChildHolder(View convertView)
    {
        return new List2GridHolder<T>(convertView, mItemsInRow);
    }
}
