/*
 * Fills one grid row, a horizontal LinearLayout, from a List2GridRow. Each item is passed to the
 * EntityHolder stored as the tag of its cell. Cells beyond the row's item count are made
 * invisible, so they keep their space while showing nothing.
 */
package net.obretro.application.view.holder;

import android.view.View;
import android.widget.LinearLayout;

import net.obretro.application.view.adapter.GroupedListAdapter;
import net.obretro.application.view.adapter.ListAdapter;

public class List2GridHolder<T> implements ListAdapter.EntityHolder<List2GridRow<T>>,
        GroupedListAdapter.Holder<String, List2GridRow<T>>
{
    private final LinearLayout mRow;
    private final int mItemsInRow;

    List2GridHolder(View view, int itemsInRow)
    {
        mItemsInRow = itemsInRow;
        mRow = (LinearLayout) view;
    }

    @Override
    public void update(List2GridRow<T> object)
    {
        int i = 0;
        // Stops at the smaller of the row's capacity and its actual count, so a short last row
        // never reads past its items.
        for( ; i < Math.min(mItemsInRow, object.getCount()); i++)
        {
            // Item i is read at child index 2i+1. With 3 items per row, the cells are children 1,
            // 3 and 5, and each must already carry its holder as a tag.
            View v = mRow.getChildAt(i*2 + 1);

            @SuppressWarnings("unchecked")
            ListAdapter.EntityHolder<T> holder = (ListAdapter.EntityHolder<T>) v.getTag();
            holder.update(object.get(i));
            v.setVisibility(View.VISIBLE);
        }

        // Continues from where the first loop stopped. With 3 per row and 2 items, only child 5 is
        // hidden.
        for(; i < mItemsInRow; i++)
            mRow.getChildAt(i*2 + 1).setVisibility(View.INVISIBLE);
    }

    @Override
    public void update(String section, List2GridRow<T> object)
    {
        // The section is ignored, so grouped and flat lists draw rows the same way.
        update(object);
    }
}
