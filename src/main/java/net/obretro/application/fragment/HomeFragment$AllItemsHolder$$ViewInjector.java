/*
 * Looks up an AllItemsHolder's image and text views in a source through ButterKnife's finder and
 * assigns them; reset sets both fields back to null.
 */
package net.obretro.application.fragment;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import net.obretro.api.R;

public class HomeFragment$AllItemsHolder$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, HomeFragment.AllItemsHolder target, Object source) {
    View view;
    // The image view is optional and may be left null, while the text view is required.
    view = finder.findOptionalView(source, R.id.image);
    target.image = (ImageView) view;
    view = finder.findRequiredView(source, R.id.text, "field 'text'");
    target.text = (TextView) view;
  }

  public static void reset(HomeFragment.AllItemsHolder target) {
    target.image = null;
    target.text = null;
  }
}
