package net.obretro.application.view.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.obretro.application.view.SectionedGridView;

/**
 * Grid adapter of sections. In grid positions each section is: a header row (the header in the
 * first cell, drawn across the whole grid width, and fillers in the other cells), its children,
 * placeholders that complete the last children row, and a footer row when the section can be
 * collapsed. A collapsed section shows only setCollapsedSectionSize rows of children.
 * Example with 3 columns, collapsed size 2 and 8 children: 3 header cells, 6 children, no
 * placeholder and 3 footer cells.
 */
public abstract class SectionedGridAdapter<G, C> extends BaseAdapter {

    /**
     * Sections added without an id share it: getSectionById returns the first, removeSection
     * removes them all.
     */
    private static final int NO_ID = -1;

    /**
     * Values must stay from 0 to 3, below getViewTypeCount.
     */
    private static final int TYPE_CHILD = 0;
    private static final int TYPE_HEADER = 1;
    private static final int TYPE_FOOTER = 2;
    private static final int TYPE_FILLER = 3;

    protected final Context mContext;
    protected final List<Section<G, C>> mSections = new ArrayList<Section<G, C>>();

    private SectionedGridView mParentView;
    private int mNumColumns = 1;
    private int mCollapsedSectionSize;
    /**
     * Cached by updateLayout; stale until the next notifyDataSetChanged.
     */
    private int mCount;
    /**
     * Lets the fillers of the row just built find its row view without scanning the grid.
     */
    private RowView mLastRow;

    public static class Section<G, C> {
        private final int id;
        private final G group;
        private final ArrayList<C> children;
        private boolean collapsed;

        // Grid layout of the section, set by the adapter on every data change.
        private int anchor;
        private int shownChildren;
        private int placeholders;
        private boolean hasFooter;

        Section(int id, G group, List<C> children, boolean collapsed) {
            this.id = id;
            this.group = group;
            // Copied, so later changes to the caller's list do not reach the grid; null gives a
            // section with no children.
            this.children = children != null ? new ArrayList<C>(children) : new ArrayList<C>();
            this.collapsed = collapsed;
        }

        public G getGroup() {
            return group;
        }

        public boolean isCollapsed() {
            return collapsed;
        }

        /**
         * The grid changes only after the adapter's notifyDataSetChanged.
         */
        public void setCollapsed(boolean collapsed) {
            this.collapsed = collapsed;
        }

        /**
         * Grid position of the section's header row.
         */
        public int getAnchor() {
            return anchor;
        }

        /**
         * Cells the section takes: e.g. 3 columns, 5 children shown, 1 placeholder and a footer
         * give 3 + 5 + 1 + 3 = 12.
         */
        private int getSize(int numColumns) {
            return numColumns + shownChildren + placeholders + (hasFooter ? numColumns : 0);
        }
    }

    public SectionedGridAdapter(Context context) {
        mContext = context;
    }

    /**
     * The grid's width is what header and footer rows span.
     */
    public void setParentView(SectionedGridView parentView) {
        mParentView = parentView;
    }

    /**
     * Called on every measure of the grid, so the layout changes only when the value does.
     */
    public void setNumColumns(int numColumns) {
        // At least 1 column, so the modulo in updateLayout never divides by zero.
        numColumns = Math.max(1, numColumns);
        if (numColumns != mNumColumns) {
            mNumColumns = numColumns;
            notifyDataSetChanged();
        }
    }

    /**
     * Rows of children a collapsed section shows; 0 or less means sections never collapse.
     */
    public void setCollapsedSectionSize(int rows) {
        // Always announces, even when the value is unchanged.
        mCollapsedSectionSize = rows;
        notifyDataSetChanged();
    }

    public void addSection(G group, List<C> children, boolean collapsed) {
        addSection(NO_ID, mSections.size(), group, children, collapsed);
    }

    public void addSection(int id, int index, G group, List<C> children, boolean collapsed) {
        // index may run from 0 to the number of sections; the section takes its children from a
        // copy.
        mSections.add(index, new Section<G, C>(id, group, children, collapsed));
        notifyDataSetChanged();
    }

    /**
     * Returns null when no section has the id.
     */
    public Section<G, C> getSectionById(int id) {
        for (Section<G, C> section : mSections) {
            if (section.id == id) {
                return section;
            }
        }
        return null;
    }

    public void removeSection(int id) {
        boolean removed = false;
        // Every section with the id goes, with one announcement at the end.
        for (Iterator<Section<G, C>> it = mSections.iterator(); it.hasNext(); ) {
            if (it.next().id == id) {
                it.remove();
                removed = true;
            }
        }
        if (removed) {
            notifyDataSetChanged();
        }
    }

    /**
     * Group of the section the position belongs to, whatever the cell; null past the end.
     */
    public G getItemGroup(int position) {
        Section<G, C> section = findSection(position);
        return section != null ? section.getGroup() : null;
    }

    @Override
    public void notifyDataSetChanged() {
        // Layout first, so anchors and mCount are current when observers query the adapter.
        updateLayout();
        super.notifyDataSetChanged();
    }

    private void updateLayout() {
        int position = 0;
        for (Section<G, C> section : mSections) {
            final int total = section.children.size();
            // Children a collapsed section shows: e.g. 2 rows * 3 columns = 6.
            final int collapsedSize = mCollapsedSectionSize * mNumColumns;
            // Exactly collapsedSize children gives no footer; the section is never shortened.
            final boolean collapsible = mCollapsedSectionSize > 0 && total > collapsedSize;
            section.anchor = position;
            section.hasFooter = collapsible;
            // An expanded collapsible section shows all children and keeps its footer.
            section.shownChildren = collapsible && section.collapsed ? collapsedSize : total;
            // Cells to complete the last row: 7 shown in 3 columns gives (3 - 1) % 3 = 2; the
            // outer modulo turns a full row, 6 shown, into 0 instead of 3.
            section.placeholders = (mNumColumns - section.shownChildren % mNumColumns) % mNumColumns;
            position += section.getSize(mNumColumns);
        }
        mCount = position;
    }

    /**
     * Linear scan; null for negative positions and positions past the end.
     */
    private Section<G, C> findSection(int position) {
        for (Section<G, C> section : mSections) {
            if (position >= section.anchor && position < section.anchor + section.getSize(mNumColumns)) {
                return section;
            }
        }
        return null;
    }

    @Override
    public int getCount() {
        return mCount;
    }

    /**
     * The child at the position, or null for header, footer, filler and placeholder cells.
     */
    @Override
    public Object getItem(int position) {
        Section<G, C> section = findSection(position);
        if (section == null) {
            return null;
        }
        // Skips the header row, so offset 0 is the first child.
        int offset = position - section.anchor - mNumColumns;
        return offset >= 0 && offset < section.shownChildren ? section.children.get(offset) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 4;
    }

    @Override
    public int getItemViewType(int position) {
        Section<G, C> section = findSection(position);
        if (section == null) {
            // Positions outside any section are not recycled.
            return IGNORE_ITEM_VIEW_TYPE;
        }
        int offset = position - section.anchor;
        if (offset < mNumColumns) {
            return offset == 0 ? TYPE_HEADER : TYPE_FILLER;
        }
        // After this, offset 0 is the first footer cell and higher values are its fillers.
        offset -= mNumColumns + section.shownChildren + section.placeholders;
        if (offset < 0) {
            // Placeholders report TYPE_CHILD too, so their views recycle with child cells;
            // isChildHolder tells the two apart.
            return TYPE_CHILD;
        }
        return offset == 0 ? TYPE_FOOTER : TYPE_FILLER;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    /**
     * Only children are clickable grid items.
     */
    @Override
    public boolean isEnabled(int position) {
        // Header, footer, filler and placeholder cells are disabled, and so is a null child.
        return getItem(position) != null;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Positions below getCount always fall in a section while the layout is current.
        final Section<G, C> section = findSection(position);
        int offset = position - section.anchor;
        if (offset < mNumColumns) {
            // position - offset is the start of the header row, the row view's position.
            return offset == 0
                    ? getRowView(TYPE_HEADER, position, convertView, section)
                    : getFillerView(position - offset, convertView);
        }
        offset -= mNumColumns;
        if (offset < section.shownChildren) {
            return prepareChannelView(position, convertView, parent);
        }
        offset -= section.shownChildren;
        if (offset < section.placeholders) {
            return prepareChannelViewPlaceholder(convertView, parent);
        }
        offset -= section.placeholders;
        // position - offset is the footer cell, which starts the footer row.
        return offset == 0
                ? getRowView(TYPE_FOOTER, position, convertView, section)
                : getFillerView(position - offset, convertView);
    }

    private View getRowView(int type, int position, View convertView, Section<G, C> section) {
        RowView row;
        View content;
        // Header and footer have their own view types, so a recycled RowView holds content of the
        // same kind.
        if (convertView instanceof RowView) {
            row = (RowView) convertView;
            content = row.getChildAt(0);
        } else {
            row = new RowView(mContext);
            content = type == TYPE_HEADER ? createHeaderView() : createFooterView();
        }
        View prepared = type == TYPE_HEADER
                ? prepareHeaderView(content, section, mSections.indexOf(section) == 0)
                : prepareFooterView(content, section);
        // prepare may return the given view or a new one; the row is rebuilt only when it changed.
        if (prepared != row.getChildAt(0)) {
            row.removeAllViews();
            row.addView(prepared, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        row.mGrid = mParentView;
        row.mPosition = position;
        // Fillers built next in this row find it here.
        mLastRow = row;
        return row;
    }

    /**
     * The grid builds a row's cells from left to right, so the row view of rowStart has normally
     * just been returned.
     */
    private View getFillerView(int rowStart, View convertView) {
        FillerView filler = convertView instanceof FillerView ? (FillerView) convertView : new FillerView(mContext);
        RowView row = null;
        if (mLastRow != null && mLastRow.mPosition == rowStart) {
            row = mLastRow;
        } else if (mParentView != null) {
            for (int i = 0; i < mParentView.getChildCount(); i++) {
                View child = mParentView.getChildAt(i);
                if (child instanceof RowView && ((RowView) child).mPosition == rowStart) {
                    row = (RowView) child;
                    break;
                }
            }
        }
        filler.mRow = row;
        // A recycled filler is measured again only when it asks for it.
        filler.forceLayout();
        return filler;
    }

    protected abstract View createHeaderView();

    protected abstract View prepareHeaderView(View headerView, Section<G, C> section, boolean isFirstSection);

    protected abstract View createFooterView();

    protected abstract View prepareFooterView(View footerView, Section<G, C> section);

    protected abstract View prepareChannelView(int position, View convertView, ViewGroup parent);

    protected abstract View prepareChannelViewPlaceholder(View convertView, ViewGroup parent);

    /**
     * Whether convertView is a child cell that prepareChannelView can reuse.
     */
    protected abstract boolean isChildHolder(View convertView);

    /**
     * First cell of a header or footer row, measured to the full inner width of the grid so it
     * covers the row.
     */
    private static class RowView extends FrameLayout {
        private SectionedGridView mGrid;
        private int mPosition;
        private int mLastHeight = -1;

        RowView(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            if (mGrid != null) {
                // Inner width of the grid; before the grid has a width, the spec it gave is kept.
                int width = mGrid.getWidth() - mGrid.getPaddingLeft() - mGrid.getPaddingRight();
                if (width > 0) {
                    widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
                }
            }
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            // The grid places the next row under the row's last cell, so fillers must follow the
            // height of their row view; those already in the grid are measured again.
            if (getMeasuredHeight() != mLastHeight) {
                mLastHeight = getMeasuredHeight();
                if (getParent() instanceof ViewGroup) {
                    ViewGroup parent = (ViewGroup) getParent();
                    for (int i = 0; i < parent.getChildCount(); i++) {
                        View child = parent.getChildAt(i);
                        if (child instanceof FillerView && ((FillerView) child).mRow == this) {
                            child.forceLayout();
                        }
                    }
                }
            }
        }
    }

    /**
     * Empty cell of a header or footer row, as high as the row view.
     */
    private static class FillerView extends View {
        private RowView mRow;

        FillerView(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // A filler without a row view measures 0 high.
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), mRow != null ? mRow.getMeasuredHeight() : 0);
        }
    }
}
