/*
 * Binds the empty-text view and the sectioned grid into a TvFragment through ButterKnife's finder,
 * then sets both fields back to null in reset.
 */
package net.obretro.application.fragment;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import kz.mobikino.app.R;

import net.obretro.application.view.SectionedGridView;

public class TvFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final TvFragment target, Object source) {
    View view;
    // The string names the field, so a lookup failure for this id points at mEmptyView.
    view = finder.findRequiredView(source, R.id.empty_text, "field 'mEmptyView'");
    target.mEmptyView = (TextView) view;
    view = finder.findRequiredView(source, R.id.grid, "field 'mGridView'");
    target.mGridView = (SectionedGridView) view;
  }

  /**
   * After this, both fields stay null until inject runs again on a new view.
   */
  public static void reset(TvFragment target) {
    target.mEmptyView = null;
    target.mGridView = null;
  }
}
