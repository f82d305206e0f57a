/*
 * Finds the fragment that is currently showing in a FragmentManager, preferring the topmost
 * back-stack entry whose tagged fragment has a view.
 */
package net.obretro.utils;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

public final class FragmentUtils {

    private FragmentUtils() {
    }

    /**
     * A back-stack entry is matched to a fragment by using its name as the fragment tag. Entries
     * without a name, or whose fragment has no view, are skipped. If nothing matches, or the stack
     * is empty, the result is the first of getFragments(). That is null when that list is null or
     * empty.
     */
    public static Fragment firstVisible(FragmentManager fm) {
        final int n = fm.getBackStackEntryCount();
        if (n != 0) {
            // walk the back stack from the top entry down
            for (int i = n; i > 0; i--) {
                final FragmentManager.BackStackEntry backStackEntry = fm.getBackStackEntryAt(i - 1);
                final String name = backStackEntry == null ? null : backStackEntry.getName();
                final Fragment fragment = name == null ? null : fm.findFragmentByTag(name);
                if (fragment != null && fragment.getView() != null) {
                    return fragment;
                }
            }
            return LangUtils.first(fm.getFragments());
        }
        return LangUtils.first(fm.getFragments());
    }

}
