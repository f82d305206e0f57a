package net.obretro.application.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Array-backed adapter whose rows are bound by holders: each row view keeps its EntityHolder in
 * its tag, created once by the EntityHolderCreator when the row is inflated.
 */
public class ListAdapter<T> extends BaseAdapter {

    /**
     * Kept so subclasses and holders can reach it through getContext.
     */
    private final Context mContext;
    protected final LayoutInflater mInflater;
    private final int mLayoutId;
    private final EntityHolderCreator<T> mHolderCreator;
    /**
     * The adapter owns this list; add, insert and the bulk methods copy element references into
     * it, so later changes to the caller's list are not seen.
     */
    private final ArrayList<T> mItems = new ArrayList<T>();
    private boolean mNotifyOnChange = true;

    public interface EntityHolder<T> {
        void update(T object);
    }

    public interface EntityHolderCreator<T> {
        EntityHolder<T> createHolder(View convertView);
    }

    /**
     * The layout is inflated only for rows the caller does not supply; subclasses that build rows
     * themselves pass -1.
     */
    public ListAdapter(Context context, int layoutId, EntityHolderCreator<T> holderCreator) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mLayoutId = layoutId;
        mHolderCreator = holderCreator;
    }

    public Context getContext() {
        return mContext;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public T getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they shift on insert or clear and are not stable.
        return position;
    }

    public void add(T object) {
        mItems.add(object);
        notifyIfNeeded();
    }

    public void insert(T object, int index) {
        mItems.add(index, object);
        notifyIfNeeded();
    }

    public void clear() {
        mItems.clear();
        notifyIfNeeded();
    }

    public void addAll(List<T> items) {
        mItems.addAll(items);
        notifyIfNeeded();
    }

    /**
     * Replaces the content with the given items.
     */
    public void fillAll(Collection<T> items) {
        // Clearing and refilling announce one change, after both steps.
        mItems.clear();
        mItems.addAll(items);
        notifyIfNeeded();
    }

    /**
     * While false, changes are not announced; notifyDataSetChanged turns it back on, as in
     * ArrayAdapter.
     */
    public void setNotifyOnChange(boolean notifyOnChange) {
        mNotifyOnChange = notifyOnChange;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        // Set after the call, so any announcement, including one from add or clear, turns
        // automatic notification back on.
        mNotifyOnChange = true;
    }

    private void notifyIfNeeded() {
        if (mNotifyOnChange) {
            notifyDataSetChanged();
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getView(position, convertView, parent, false);
    }

    /**
     * forceSetHolder lets callers pass a row view that carries no holder tag yet (built by the
     * caller, or recycled from elsewhere): a holder is then created for it instead of a null one.
     */
    @SuppressWarnings("unchecked")
    public View getView(int position, View convertView, ViewGroup parent, boolean forceSetHolder) {
        EntityHolder<T> holder;
        if (convertView == null) {
            // attachToRoot is false: the parent only supplies layout params, and the list adds the
            // row itself.
            convertView = mInflater.inflate(mLayoutId, parent, false);
            holder = mHolderCreator.createHolder(convertView);
            convertView.setTag(holder);
        } else {
            // Unchecked cast: the tag is taken to be a holder for T created by this adapter's
            // creator.
            holder = (EntityHolder<T>) convertView.getTag();
            if (holder == null && forceSetHolder) {
                holder = mHolderCreator.createHolder(convertView);
                convertView.setTag(holder);
            }
        }
        // A convertView passed without forceSetHolder must already carry a holder tag, or holder
        // is null here.
        holder.update(getItem(position));
        return convertView;
    }
}
