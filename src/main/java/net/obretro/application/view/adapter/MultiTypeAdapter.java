package net.obretro.application.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * List of entries of several view types. A type is a layout registered with newType; each entry
 * is shown with its type's layout and a holder kept in the row view's tag.
 */
public class MultiTypeAdapter extends BaseAdapter {

    private final LayoutInflater mInflater;
    private final MultiTypeHolderCreator mHolderCreator;
    /**
     * A type is an index into this list, so types run from 0 to size minus 1, as getItemViewType
     * requires.
     */
    private final ArrayList<Integer> mTypeLayouts = new ArrayList<Integer>();
    protected final List<Item> mItems = new ArrayList<Item>();

    public static class Item {
        private final Object object;
        private final int type;

        Item(Object object, int type) {
            this.object = object;
            this.type = type;
        }

        public Object getObject() {
            return object;
        }

        public int getType() {
            return type;
        }
    }

    public MultiTypeAdapter(Context context, MultiTypeHolderCreator holderCreator) {
        mInflater = LayoutInflater.from(context);
        mHolderCreator = holderCreator;
    }

    /**
     * Returns the view type for the layout; a layout registered before keeps its type, so entries
     * sharing a layout share recycled views.
     */
    public int newType(int layoutId) {
        // indexOf compares the boxed value with equals, so an equal layout id is found.
        int type = mTypeLayouts.indexOf(layoutId);
        if (type < 0) {
            mTypeLayouts.add(layoutId);
            type = mTypeLayouts.size() - 1;
        }
        return type;
    }

    /**
     * type must come from this adapter's newType, or getView cannot find its layout. Passing false
     * lets callers add a batch and announce it once.
     */
    public void add(Object object, int type, boolean notifyDataSetChanged) {
        mItems.add(new Item(object, type));
        if (notifyDataSetChanged) {
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Item getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // At least 1, because a list rejects an adapter reporting fewer view types, even before
        // any newType.
        return Math.max(1, mTypeLayouts.size());
    }

    @Override
    public int getItemViewType(int position) {
        return mItems.get(position).getType();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Item item = mItems.get(position);
        MultiTypeHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(mTypeLayouts.get(item.getType()), parent, false);
            holder = mHolderCreator.createHolder(convertView, item.getType());
            convertView.setTag(holder);
        } else {
            // A recycled view has the same type as the entry, so its holder was built for this
            // layout.
            holder = (MultiTypeHolder) convertView.getTag();
        }
        holder.update(item.getObject(), position);
        return convertView;
    }
}
