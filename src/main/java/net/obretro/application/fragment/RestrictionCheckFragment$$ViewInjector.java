/*
 * Binds RestrictionCheckFragment's four views from a layout. inject looks up each view by id,
 * casts it to the field's type and wires the retry view's click to onRetryClick, and reset nulls
 * the same four fields.
 */
package net.obretro.application.fragment;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import kz.mobikino.app.R;

public class RestrictionCheckFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final RestrictionCheckFragment target, Object source) {
    View view;
    // The description string names the field in ButterKnife's error when the required view is
    // absent from the source.
    view = finder.findRequiredView(source, R.id.not_available, "field 'notAvailableTextView'");
    target.notAvailableTextView = (TextView) view;
    view = finder.findRequiredView(source, R.id.progress, "field 'progressBar'");
    target.progressBar = (ProgressBar) view;
    view = finder.findRequiredView(source, R.id.retry, "field 'retryButton' and method 'onRetryClick'");
    target.retryButton = view;
    // DebouncingOnClickListener ignores clicks that arrive in quick succession, so one tap
    // triggers a single retry.
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(View p0) {
          target.onRetryClick();
        }
      });
    view = finder.findRequiredView(source, R.id.network_unavailable, "field 'networkUnavailableView'");
    target.networkUnavailableView = view;
  }

  public static void reset(RestrictionCheckFragment target) {
    target.notAvailableTextView = null;
    target.progressBar = null;
    target.retryButton = null;
    target.networkUnavailableView = null;
  }
}
