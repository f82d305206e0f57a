/*
 * Wires the subscription header of ObretroPlusFragment. Each required view is cast into its field,
 * and both buttons get DebouncingOnClickListeners that call back into the fragment and drop taps
 * that arrive in quick succession.
 */
package net.obretro.application.fragment;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import kz.mobikino.app.R;

/**
 * Binds the header buttons and expiry text of ObretroPlusFragment and routes clicks to onPurchase
 * and onCode.
 */
public class ObretroPlusFragment$$ViewInjector {
  /**
   * target is final because the anonymous listeners capture it. Those listeners keep the fragment
   * reachable for as long as the buttons live.
   */
  public static void inject(ButterKnife.Finder finder, final net.obretro.application.fragment.ObretroPlusFragment target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.obretro_plus_purchase_button, "field 'btnStore' and method 'onPurchase'");
    target.btnStore = (Button) view;
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(View p0) {
          target.onPurchase(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.code_button, "field 'btnCode' and method 'onCode'");
    target.btnCode = (Button) view;
    view.setOnClickListener(
      new DebouncingOnClickListener() {
        @Override public void doClick(View p0) {
          target.onCode(p0);
        }
      });
    target.expiration = (TextView) finder.findRequiredView(source, R.id.expiration, "field 'expiration'");
  }

  /**
   * Nulls only the fields; the click listeners stay attached to the buttons.
   */
  public static void reset(net.obretro.application.fragment.ObretroPlusFragment target) {
    target.btnStore = null;
    target.btnCode = null;
    target.expiration = null;
  }
}
