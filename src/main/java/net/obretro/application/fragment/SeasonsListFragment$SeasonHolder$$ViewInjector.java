/*
 * Binds SeasonHolder's caption text view from a season item view by id, and reset clears the field
 * so the holder drops its view reference.
 */
package net.obretro.application.fragment;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import kz.mobikino.app.R;

public class SeasonsListFragment$SeasonHolder$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, SeasonsListFragment.SeasonHolder target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.item_title, "field 'mSeasonsCaption'");
    target.mSeasonsCaption = (TextView) view;
  }

  public static void reset(SeasonsListFragment.SeasonHolder target) {
    target.mSeasonsCaption = null;
  }
}
