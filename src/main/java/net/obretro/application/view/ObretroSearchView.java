/*
 * Keeps the typed query when the search action view expands, by saving the text before expansion
 * and putting it back afterwards.
 */
package net.obretro.application.view;

import android.content.Context;
import android.support.v7.widget.SearchView;
import android.util.AttributeSet;

/**
 * SearchView that keeps the current query when the action view is expanded.
 */
public class ObretroSearchView extends SearchView {

    public ObretroSearchView(Context context) {
        super(context);
    }

    public ObretroSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ObretroSearchView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onActionViewExpanded() {
        // The query is read before the super call so it can be restored if expansion resets the
        // text.
        final String query = this.getQuery().toString();
        super.onActionViewExpanded();
        // Passing false restores the text without submitting it as a search.
        if (query != null)
            this.setQuery(query, false);
    }

}
