/*
 * Binds the two views that ActiveSubscriptionsFragment reads. inject looks up each required view
 * in the source and casts it into a field of the target, and reset nulls the same fields again.
 */
package net.obretro.application.fragment;

import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;

import net.obretro.api.R;
import net.obretro.view.EmptyView;

public class ActiveSubscriptionsFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final net.obretro.application.fragment.ActiveSubscriptionsFragment target, Object source) {
    View view;
    // The third argument names the field, for the message ButterKnife reports when a required view
    // is missing from the source.
    view = finder.findRequiredView(source, R.id.empty_view, "field 'empty'");
    target.empty = (EmptyView) view;
    view = finder.findRequiredView(source, kz.mobikino.app.R.id.subscriptions, "field 'holder'");
    target.holder = (ViewGroup) view;
  }

  public static void reset(net.obretro.application.fragment.ActiveSubscriptionsFragment target) {
    target.empty = null;
    target.holder = null;
  }
}
