package net.obretro.application.view.adapter;

import android.view.View;

/**
 * Creates the holder for a view inflated from the layout registered for type.
 */
public interface MultiTypeHolderCreator {
    /**
     * Called once per inflated view; the holder is then reused with it.
     */
    MultiTypeHolder createHolder(View convertView, int type);
}
