/*
 * Binds the title, status and instruction text views of one subscription card into its Item
 * holder. reset clears the same three fields.
 */
package net.obretro.application.fragment;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import net.obretro.api.R;

public class ActiveSubscriptionsFragment$Item$$ViewInjector {
  /**
   * Each lookup is required, so a card layout without any one of these ids stops injection. The
   * layout does not silently get a null field.
   */
  public static void inject(ButterKnife.Finder finder, final net.obretro.application.fragment.ActiveSubscriptionsFragment.Item target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.title, "field 'title'");
    target.title = (TextView) view;
    view = finder.findRequiredView(source, kz.mobikino.app.R.id.status, "field 'status'");
    target.status = (TextView) view;
    view = finder.findRequiredView(source, kz.mobikino.app.R.id.instruction, "field 'instruction'");
    target.instruction = (TextView) view;
  }

  /**
   * This mirrors inject field for field, so any field added there needs a matching null here.
   */
  public static void reset(net.obretro.application.fragment.ActiveSubscriptionsFragment.Item target) {
    target.title = null;
    target.status = null;
    target.instruction = null;
  }
}
