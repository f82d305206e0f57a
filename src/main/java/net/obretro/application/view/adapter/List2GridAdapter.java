/*
 * Shows a flat list of items as a grid by storing them in rows of fixed width, each list row
 * inflating that many item views side by side. addItems and fillItems pass items to addItem, which
 * fills the last row until it is full and then starts a new one, while mRealCount tracks the total
 * they added. Item clicks are mapped back from a tag holding the flat index to the row and column
 * of the item.
 */
package net.obretro.application.view.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.Collection;
import java.util.List;

import kz.mobikino.app.R;

import net.obretro.application.utils.Utils;
import net.obretro.application.view.holder.List2GridHolderCreator;
import net.obretro.application.view.holder.List2GridRow;

public class List2GridAdapter<T> extends ListAdapter<List2GridRow<T>> {

    private final EntityHolderCreator<T> mItemHolderCreator;
    private final int mItemLayout;
    private final int mItemsInRow;
    private AbsPagerAdapter.OnItemClickListener<T> mOnItemClickListener;
    private int mRealCount;

    private final View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mOnItemClickListener != null) {
                // The tag holds rowIndex * mItemsInRow + column; e.g. with 3 per row, index 7
                // gives row 7 / 3 = 2, column 7 % 3 = 1.
                Integer position = (Integer) v.getTag(R.id.pager_position);
                mOnItemClickListener.OnItemClick(getItem(position / mItemsInRow).get(position % mItemsInRow));
            }
        }
    };

    public List2GridAdapter(Context context, int itemsInRow, int itemLayout, EntityHolderCreator<T> itemHolderCreator) {
        // itemsInRow goes to the row holder creator as given, while mItemsInRow is clamped to at
        // least 1 so the division and modulo here never see zero; e.g. 0 becomes 1.
        super(context, -1, new List2GridHolderCreator(itemsInRow));
        this.mItemHolderCreator = itemHolderCreator;
        this.mItemLayout = itemLayout;
        this.mItemsInRow = Math.max(1, itemsInRow);
    }

    public void setOnItemClickListener(AbsPagerAdapter.OnItemClickListener<T> onItemClickListener) {
        mOnItemClickListener = onItemClickListener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LinearLayout overall;
        if (convertView == null) {
            overall = (LinearLayout) mInflater.inflate(R.layout.list2grid_item_holder, null);
            overall.setFocusable(false);
            // Rows are built as spacer, item, spacer, item, ..., spacer; each item view keeps its
            // holder in its plain tag and shares one click listener.
            Utils.addSpacer(overall);
            for (int i = 0; i < mItemsInRow; i++) {
                View v = mInflater.inflate(mItemLayout, overall, false);
                @SuppressWarnings("unchecked")
                EntityHolder<T> holder = mItemHolderCreator.createHolder(v);
                overall.addView(v);
                v.setFocusable(true);
                v.setOnClickListener(mOnClickListener);
                v.setTag(holder);
                Utils.addSpacer(overall);
            }
        } else {
            overall = (LinearLayout) convertView;
        }
        for (int i = 0; i < mItemsInRow; i++) {
            // With one child per addSpacer call, one spacer before the first item and one after
            // each, item i sits at child 2i + 1: for 3 per row, items are at 1, 3 and 5.
            View v = overall.getChildAt(i * 2 + 1);
            // Set on every bind, since a recycled row may now stand for a different row index.
            v.setTag(R.id.pager_position, mItemsInRow * position + i);
        }
        return super.getView(position, overall, parent, true);
    }

    /**
     * Rejects row-level adds; items must go through addItems, fillItems or addItem so they are
     * packed into rows.
     */
    @Override
    public void addAll(List<List2GridRow<T>> items) {
        throw new IllegalAccessError("This method should not be used");
    }

    @Override
    public void fillAll(Collection<List2GridRow<T>> items) {
        throw new IllegalAccessError("This method should not be used");
    }

    public void addItems(List<T> items) {
        if (items != null) {
            setNotifyOnChange(false);
            for (T t : items) {
                addItem(t);
            }
            mRealCount += items.size();
            setNotifyOnChange(true);
            notifyDataSetChanged();
        }
    }

    public void fillItems(List<T> items) {
        if (items != null) {
            setNotifyOnChange(false);
            clear();
            for (T i : items) {
                addItem(i);
            }
            // Unlike addItems, this count replaces the previous total; calling addItem directly
            // leaves it unchanged.
            mRealCount = items.size();
            notifyDataSetChanged();
        }
    }

    /**
     * Creates the first row when the adapter is empty, so addItem always has a row to fill.
     */
    private List2GridRow<T> getLastItem() {
        List2GridRow<T> lastRow = null;
        if (getCount() > 0) {
            lastRow = getItem(getCount() - 1);
        }
        if (lastRow == null) {
            lastRow = addNewRow();
        }
        return lastRow;
    }

    private List2GridRow<T> addNewRow() {
        List2GridRow<T> addRow = new List2GridRow<>(mItemsInRow);
        add(addRow);
        return addRow;
    }

    public void addItem(T object) {
        List2GridRow<T> lastRow = getLastItem();
        if (lastRow.isFull()) {
            lastRow = addNewRow();
        }
        lastRow.add(object);
    }

    /**
     * Converts a row index to the flat index of its first item, e.g. row 2 with 3 per row gives 6;
     * zero and negative values pass through.
     */
    public int getAbsPosition(int pos) {
        return pos > 0 ? pos * mItemsInRow : pos;
    }

    /**
     * Inverse of getAbsPosition: flat index 7 with 3 per row is row 2; zero and negative values
     * pass through.
     */
    public int getRowByPosition(int pos) {
        return pos > 0 ? pos / mItemsInRow : pos;
    }

    public int getRealCount() {
        return mRealCount;
    }

}
