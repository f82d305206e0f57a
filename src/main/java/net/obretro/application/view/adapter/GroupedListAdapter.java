/*
 * Flattens an ordered list of sections, each a header plus children, into one list of rows for an
 * Android list view. A visible section with children yields its header row followed by one row per
 * child; an empty section yields a lone header only while showIfEmpty is set, and a hidden section
 * yields nothing. getCount, getItem, getItemViewType and getView all walk the sections the same
 * way, subtracting each skipped section's row count from the position, so they must stay in step.
 * Sections are found by equals on their header, and only the first match is changed.
 */
package net.obretro.application.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Iterator;

public class GroupedListAdapter<H, C> extends BaseAdapter {
    private static final String TAG = GroupedListAdapter.class.getSimpleName();

    /**
     * View types returned by getItemViewType; they must stay below getViewTypeCount's value of 2
     * so the list recycles header and child views separately.
     */
    protected static final int HEADER = 0;
    protected static final int CHILD = 1;

    /**
     * Order here is display order; addSection appends, and updateSectionHeader moves a section to
     * the end.
     */
    private final ArrayList<Section> mSectionsList = new ArrayList<Section>(3);
    private final int mHeaderLayoutId;
    private final int mChildLayoutId;
    protected final LayoutInflater mInflater;
    private final HolderCreator<H, C> mHolderCreator;

    /**
     * Header holders always get null as the first argument and the header as the second; child
     * holders get the section header and the child.
     */
    public interface Holder<G, C> {
        public void update(G arg, C child);
    }

    @SuppressWarnings("WeakerAccess")
    public interface HolderCreator<G, C> {
        public Holder<Void, G> createHeaderHolder(View v);

        public Holder<G, C> createChildHolder(View v);
    }

    public GroupedListAdapter(Context context, int headerLayoutId, int childLayoutId, HolderCreator<H, C> holderCreator) {
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mHolderCreator = holderCreator;
        mHeaderLayoutId = headerLayoutId;
        mChildLayoutId = childLayoutId;
    }

    protected HolderCreator<H, C> getHolderCreator() {
        return mHolderCreator;
    }

    public void addSection(H header, ArrayList<C> children) {
        Section section = new Section(header, children);
        mSectionsList.add(section);
        notifyDataSetChanged();
    }

    /**
     * Only stores the flag; it does not call notifyDataSetChanged, so the change shows on the next
     * refresh of the list.
     */
    public void updateSectionHeaderVisibility(H header, boolean showIfEmpty) {
        for (Section s : mSectionsList) {
            if (s.getHeader().equals(header)) {
                s.setShowIfEmpty(showIfEmpty);
                break;
            }
        }
    }

    public void updateSectionVisibility(H header, boolean isVisible) {
        for (Section s : mSectionsList) {
            if (s.getHeader().equals(header)) {
                s.setVisible(isVisible);
                notifyDataSetChanged();
                break;
            }
        }
    }

    /**
     * Replaces the section rather than its header: the children are copied into a new Section
     * appended at the end, so it changes position and its showIfEmpty and visibility flags go back
     * to true.
     */
    public void updateSectionHeader(H oldHeader, H header) {
        Iterator<Section> iter = mSectionsList.iterator();
        while (iter.hasNext()) {
            Section s = iter.next();
            if (s.getHeader().equals(oldHeader)) {
                ArrayList<C> children = s.getChildren();
                // Removing through the iterator and breaking right after addSection means the
                // iterator is never advanced after the list changes, which would otherwise throw
                // ConcurrentModificationException.
                iter.remove();
                addSection(header, children);
                notifyDataSetChanged();
                break;
            }
        }
    }

    /**
     * Appends one child; pass false for notifyDataSetChanged when adding many and notify once at
     * the end.
     */
    public void updateSection(H header, C data, boolean notifyDataSetChanged) {
        for (Section s : mSectionsList) {
            if (s.getHeader().equals(header)) {
                s.addChild(data);
                if (notifyDataSetChanged) {
                    notifyDataSetChanged();
                }
                break;
            }
        }

    }

    /**
     * Replaces the section's children with the elements of the given list; the list object itself
     * is not kept.
     */
    public void updateSection(H header, ArrayList<C> children, boolean notifyDataSetChanged) {
        for (Section s : mSectionsList) {
            if (s.getHeader().equals(header)) {
                s.clear();
                s.addChildren(children);
                if (notifyDataSetChanged) {
                    notifyDataSetChanged();
                }
                break;
            }
        }
    }

    public void addToSection(H header, ArrayList<C> children, boolean notifyDataSetChanged) {
        for (Section s : mSectionsList) {
            if (s.getHeader().equals(header)) {
                s.addChildren(children);
                if (notifyDataSetChanged) {
                    notifyDataSetChanged();
                }
                break;
            }
        }
    }

    /**
     * Returns false both for a hidden section and for a header that matches no section.
     */
    public boolean isVisible(H header) {
        for (Section s : mSectionsList) {
            if (s.header.equals(header)) {
                return s.isVisible();
            }
        }
        return false;
    }

    public void clearSection(H header) {
        for (Section s : mSectionsList) {
            if (s.header.equals(header)) {
                s.clear();
                notifyDataSetChanged();
                break;
            }
        }
    }

    /**
     * Returns a copy of the children, so editing it leaves the adapter unchanged; null when no
     * section has this header.
     */
    public ArrayList<C> getSection(H header) {
        for (Section s : mSectionsList) {
            if (s.getHeader().equals(header)) {
                return s.getChildren();
            }
        }
        return null;
    }

    /**
     * Example: a visible section of 3 children counts 4, a visible empty one with showIfEmpty
     * counts 1, and a hidden one counts 0, giving 5.
     */
    @Override
    public int getCount() {
        int totalCount = 0;
        for (Section section : mSectionsList) {
            if (!section.isVisible()) {
                continue;
            }
            if (section.getChildrenCount() == 0) {
                if (section.isShowIfEmpty()) {
                    totalCount++;
                }
                continue;
            }
            totalCount += section.getChildrenCount() + 1;
        }
        return totalCount;
    }

    @Override
    public Object getItem(int position) {
        for (Section section : mSectionsList) {
            if (!section.isVisible()) {
                continue;
            }
            if (section.getChildrenCount() > 0) {
                if (position == 0) {
                    return section.getHeader();
                }
                // Positions 1 to n belong to this section's children; beyond n the position is
                // shifted past the header and n children into the next section. Example with
                // sections of 3 children then 2: position 5 becomes 5 - 4 = 1, the first child of
                // the second section.
                if (position > section.getChildrenCount()) {
                    position -= section.getChildrenCount() + 1;
                } else {
                    // Position 1 is the first child, hence the -1.
                    return section.getChild(position - 1);
                }
            } else if (section.isShowIfEmpty()) {
                if (position == 0) {
                    return section.getHeader();
                }
                // An empty section showing its header takes exactly one row.
                position--;
            }
        }
        // Reached for a position past the last row.
        return null;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        for (Section section : mSectionsList) {
            if (!section.isVisible()) {
                continue;
            }
            if (section.getChildrenCount() > 0) {
                if (position == 0) {
                    return HEADER;
                }
                if (position > section.getChildrenCount()) {
                    position -= section.getChildrenCount() + 1;
                } else {
                    return CHILD;
                }
            } else if (section.isShowIfEmpty()) {
                if (position == 0) {
                    return HEADER;
                }
                position--;
            }
        }
        // -1 for a position past the last row, which makes isEnabled return false there.
        return -1;
    }

    /**
     * Hook called with each child holder just before it is updated; does nothing here.
     */
    protected void updateChildHolder(Holder<H, C> childHolder) {
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @SuppressWarnings("unchecked")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getView(position, convertView, parent, false);
    }

    @SuppressWarnings("unchecked")
    public View getView(int position, View convertView, ViewGroup parent, boolean forceSetChildHolder) {
        for (Section section : mSectionsList) {
            if (!section.isVisible()) {
                continue;
            }
            if (section.getChildrenCount() > 0) {
                final H header = section.getHeader();
                if (position == 0) {
                    Holder<Void, H> headerHolder;
                    if (convertView == null) {
                        convertView = mInflater.inflate(mHeaderLayoutId, null);
                        headerHolder = mHolderCreator.createHeaderHolder(convertView);
                        convertView.setTag(headerHolder);
                    } else {
                        headerHolder = (Holder<Void, H>) convertView.getTag();
                    }
                    headerHolder.update(null, header);
                } else if (position > section.getChildrenCount()) {
                    position -= section.getChildrenCount() + 1;
                    continue;
                } else {
                    Holder<H, C> childHolder;
                    if (convertView == null) {
                        convertView = mInflater.inflate(mChildLayoutId, null);
                        childHolder = mHolderCreator.createChildHolder(convertView);
                        convertView.setTag(childHolder);
                    } else {
                        childHolder = (Holder<H, C>) convertView.getTag();

                        //fix for GridView item reusing
                        if (childHolder == null && forceSetChildHolder) {
                            childHolder = mHolderCreator.createChildHolder(convertView);
                            convertView.setTag(childHolder);
                        }
                    }
                    updateChildHolder(childHolder);
                    childHolder.update(header, section.getChild(position - 1));
                }
            } else if (section.isShowIfEmpty()) {
                if (position == 0) {
                    final H header = section.getHeader();
                    Holder<Void, H> headerHolder;
                    if (convertView == null) {
                        convertView = mInflater.inflate(mHeaderLayoutId, null);
                        headerHolder = mHolderCreator.createHeaderHolder(convertView);
                        convertView.setTag(headerHolder);
                    } else {
                        headerHolder = (Holder<Void, H>) convertView.getTag();
                    }
                    headerHolder.update(null, header);
                } else {
                    position--;
                    continue;
                }
            } else {
                continue;
            }
            // Every branch that handled the position reaches this break; sections that were passed
            // over used continue above.
            break;
        }
        return convertView;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        // Only child rows are clickable; headers and out-of-range positions are not.
        return getItemViewType(position) == CHILD;
    }

    /**
     * Keeps its own list of children: the constructor and addChildren copy elements in and
     * getChildren hands out a copy, so callers' lists are never shared with the adapter.
     */
    private final class Section {
        private final H header;
        private final ArrayList<C> children = new ArrayList<C>(5);
        /**
         * Both flags start true, so a new section shows even when it has no children.
         */
        private boolean showIfEmpty = true;
        private boolean isVisible = true;

        public Section(H header, ArrayList<C> children) {
            this.header = header;
            this.children.addAll(children);
        }

        public H getHeader() {
            return header;
        }

        public ArrayList<C> getChildren() {
            return new ArrayList<C>(children);
        }

        public void clear() {
            children.clear();
        }

        public C getChild(int position) {
            return children.get(position);
        }

        public void addChild(C data) {
            children.add(data);
        }

        protected void removeChildren(ArrayList<C> elements) {
            children.removeAll(elements);
        }

        public void addChildren(ArrayList<C> elements) {
            children.addAll(elements);
        }

        /**
         * Puts the given elements ahead of the existing children, keeping their order.
         */
        public void addChildrenBefore(ArrayList<C> elements) {
            if (children.isEmpty()) {
                children.addAll(elements);
            } else {
                children.addAll(0, elements);
            }
        }

        public void setShowIfEmpty(boolean showIfEmpty) {
            this.showIfEmpty = showIfEmpty;
        }

        public boolean isShowIfEmpty() {
            return showIfEmpty;
        }

        public boolean isVisible() {
            return isVisible;
        }

        public void setVisible(boolean isVisible) {
            this.isVisible = isVisible;
        }

        public int getChildrenCount() {
            return children.size();
        }
    }
}
