package net.obretro.application.view.adapter;

import android.view.View;

/**
 * Fills a view that the adapter inflated itself (a trailing item) instead of binding an entry to a
 * holder created for the view.
 */
public interface ReverseHolder {
    /**
     * view is the adapter's own view, filled in place on every bind.
     */
    void update(View view);
}
