/*
 * Keeps a SectionedGridAdapter told the grid's current column count, both when the adapter is
 * attached and after every measure pass. It also keeps child clipping switched off for the life of
 * the view.
 */
package net.obretro.application.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;
import android.widget.ListAdapter;

import net.obretro.application.view.adapter.SectionedGridAdapter;

public class SectionedGridView extends GridView {

    public SectionedGridView(Context context) {
        super(context);
        initSectionedGridView();
    }

    public SectionedGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initSectionedGridView();
    }

    public SectionedGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initSectionedGridView();
    }

    private void initSectionedGridView() {
        // This calls super directly because this class's own setClipChildren ignores its argument,
        // so clipping cannot be turned back on later.
        super.setClipChildren(false);
    }

    /**
     * @param clipChildren ignores this parameter
     */
    @Override
    public void setClipChildren(boolean clipChildren) {
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The column count is read after GridView has measured, so auto-fit layouts pass on the
        // resolved count.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        ListAdapter adapter = getAdapter();
        if (adapter != null && adapter instanceof SectionedGridAdapter) {
            ((SectionedGridAdapter) adapter).setNumColumns(getNumColumns());
        }
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // Counts of 1 or less are not passed on, including AUTO_FIT (-1) before the first measure;
        // onMeasure supplies the real count later.
        int numColumns = getNumColumns();
        if (adapter instanceof SectionedGridAdapter && numColumns > 1) {
            ((SectionedGridAdapter) adapter).setNumColumns(numColumns);
        }
        super.setAdapter(adapter);
    }

}
