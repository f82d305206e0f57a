/*
 * Contract for fragments that supply a title and configure the action bar.
 */
package net.obretro.application.fragment;

import android.support.v7.app.ActionBar;

public interface TitledFragment {
    void updateActionBar(ActionBar actionBar);

    CharSequence getTitle();
}
