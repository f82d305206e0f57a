package net.obretro.application.view.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import kz.mobikino.app.R;

import net.obretro.application.utils.Utils;
import net.obretro.application.view.holder.List2GridRow;

/**
 * Grouped twin of List2GridAdapter: each group shows its header row, then its items as rows of
 * mItemsInRow cells; each child of the underlying GroupedListAdapter is one row.
 */
public class List2GridGroupedAdapter<H, C> extends GroupedListAdapter<H, List2GridRow<C>> {

    private final HolderCreator<H, C> mItemHolderCreator;
    private final int mItemLayout;
    private final int mItemsInRow;
    private AbsPagerAdapter.OnItemClickListener<C> mOnItemClickListener;

    private final View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        @SuppressWarnings("unchecked")
        public void onClick(View v) {
            if (mOnItemClickListener != null) {
                // The tag holds row position * items per row + column, as in List2GridAdapter.
                Integer position = (Integer) v.getTag(R.id.pager_position);
                // Adapter positions include headers, and so do the row positions that getView uses
                // in the tag. E.g. 3 per row and tag 7 give item 2, column 1.
                Object row = getItem(position / mItemsInRow);
                // A position that resolves to a header item reports a click on null.
                mOnItemClickListener.OnItemClick(row instanceof List2GridRow
                        ? ((List2GridRow<C>) row).get(position % mItemsInRow) : null);
            }
        }
    };

    public List2GridGroupedAdapter(Context context, int headerLayoutId, int itemsInRow, int itemLayoutId,
                                   HolderCreator<H, C> itemHolderCreator) {
        // Rows are built in getView, so the child layout id is never inflated.
        super(context, headerLayoutId, -1, new RowHolderCreator<H, C>(itemHolderCreator));
        mItemHolderCreator = itemHolderCreator;
        mItemLayout = itemLayoutId;
        // At least 1, so the divisions in the click listener never divide by zero.
        mItemsInRow = Math.max(1, itemsInRow);
    }

    public void setOnItemClickListener(AbsPagerAdapter.OnItemClickListener<C> onItemClickListener) {
        mOnItemClickListener = onItemClickListener;
    }

    /**
     * Adds a group; null items make an empty group, whose header is not shown.
     */
    public void addItems(H header, List<C> items) {
        ArrayList<List2GridRow<C>> rows = new ArrayList<List2GridRow<C>>();
        if (items != null) {
            List2GridRow<C> row = null;
            for (C item : items) {
                // A new row starts when the last one is full, so only the last row of a group can
                // be short.
                if (row == null || row.isFull()) {
                    row = new List2GridRow<C>(mItemsInRow);
                    rows.add(row);
                }
                row.add(item);
            }
        }
        addSection(header, rows);
        if (rows.isEmpty()) {
            // Hides the header of an empty group.
            updateSectionHeaderVisibility(header, false);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (getItemViewType(position) != CHILD) {
            return super.getView(position, convertView, parent);
        }
        LinearLayout overall;
        if (convertView == null) {
            overall = (LinearLayout) mInflater.inflate(R.layout.list2grid_item_holder, null);
            // The row itself takes no focus. Each cell is focusable and clickable on its own.
            overall.setFocusable(false);
            // Spacers sit before and after every cell, so cell i is child i * 2 + 1.
            Utils.addSpacer(overall);
            for (int i = 0; i < mItemsInRow; i++) {
                View v = mInflater.inflate(mItemLayout, overall, false);
                Holder<H, C> holder = mItemHolderCreator.createChildHolder(v);
                overall.addView(v);
                v.setFocusable(true);
                v.setOnClickListener(mOnClickListener);
                // RowHolder.update finds the cell's holder through this tag.
                v.setTag(holder);
                Utils.addSpacer(overall);
            }
        } else {
            overall = (LinearLayout) convertView;
        }
        for (int i = 0; i < mItemsInRow; i++) {
            // Set on every bind, because a reused row view moves to another position.
            overall.getChildAt(i * 2 + 1).setTag(R.id.pager_position, mItemsInRow * position + i);
        }
        // The row built here carries no holder tag of its own, so one is forced.
        return super.getView(position, overall, parent, true);
    }

    /**
     * Headers come from the item creator; rows get a holder that binds each cell through the
     * holder kept in the cell's tag.
     */
    private static class RowHolderCreator<H, C> implements HolderCreator<H, List2GridRow<C>> {
        private final HolderCreator<H, C> mItemHolderCreator;

        RowHolderCreator(HolderCreator<H, C> itemHolderCreator) {
            mItemHolderCreator = itemHolderCreator;
        }

        @Override
        public Holder<Void, H> createHeaderHolder(View v) {
            return mItemHolderCreator.createHeaderHolder(v);
        }

        @Override
        public Holder<H, List2GridRow<C>> createChildHolder(View v) {
            return new RowHolder<H, C>((LinearLayout) v);
        }
    }

    private static class RowHolder<H, C> implements Holder<H, List2GridRow<C>> {
        private final LinearLayout mRow;

        RowHolder(LinearLayout row) {
            mRow = row;
        }

        @Override
        @SuppressWarnings("unchecked")
        public void update(H header, List2GridRow<C> row) {
            // Cells sit at odd child indexes (1, 3, 5...), with spacer views between them.
            final int cells = (mRow.getChildCount() - 1) / 2;
            int i = 0;
            for (; i < Math.min(cells, row.getCount()); i++) {
                View v = mRow.getChildAt(i * 2 + 1);
                ((Holder<H, C>) v.getTag()).update(header, row.get(i));
                // A reused row may have had this cell hidden by an earlier short row.
                v.setVisibility(View.VISIBLE);
            }
            // A short last row keeps its cell widths: unused cells are INVISIBLE, not GONE.
            for (; i < cells; i++) {
                mRow.getChildAt(i * 2 + 1).setVisibility(View.INVISIBLE);
            }
        }
    }
}
