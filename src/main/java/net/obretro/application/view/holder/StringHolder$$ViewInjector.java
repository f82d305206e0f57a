/*
 * Binds StringHolder's title to the required item_title view and sets it back to null in reset.
 */
package net.obretro.application.view.holder;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import kz.mobikino.app.R;

public class StringHolder$$ViewInjector
{
  public static void inject(ButterKnife.Finder finder, final StringHolder target, Object source)
  {
    View view;
    view = finder.findRequiredView(source, R.id.item_title, "field 'mTitle'");
    target.mTitle = (TextView) view;
  }

  public static void reset(StringHolder target)
  {
    target.mTitle = null;
  }
}
