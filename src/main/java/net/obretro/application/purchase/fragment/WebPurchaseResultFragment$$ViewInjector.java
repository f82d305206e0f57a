package net.obretro.application.purchase.fragment;

import android.view.View;
import android.webkit.WebView;

import butterknife.ButterKnife;

import kz.mobikino.app.R;

/**
 * Binds browser and progress from the inflated view and fails if either id is absent from the
 * layout.
 */
public class WebPurchaseResultFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final WebPurchaseResultFragment target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.browser, "field 'browser'");
    target.browser = (WebView) view;
    view = finder.findRequiredView(source, R.id.progress, "field 'progress'");
    target.progress = view;
  }

  /**
   * Clears the view references so views that were destroyed are not kept alive after the view is
   * torn down.
   */
  public static void reset(WebPurchaseResultFragment target) {
    target.browser = null;
    target.progress = null;
  }
}
