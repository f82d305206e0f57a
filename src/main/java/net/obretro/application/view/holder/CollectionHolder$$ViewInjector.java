/*
 * Binds CollectionHolder's view fields to child views found in the source by id, and sets them
 * back to null in reset.
 */
package net.obretro.application.view.holder;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import kz.mobikino.app.R;

import net.obretro.application.view.StateViewImage;

public class CollectionHolder$$ViewInjector
{
  public static void inject(ButterKnife.Finder finder, final net.obretro.application.view.holder.CollectionHolder target, Object source)
  {
    View view;
    // The stain is looked up as optional, so a layout without item_stain leaves mStain null
    // instead of failing. Image and title are required, and each lookup passes its field name for
    // the error.
    target.mStain = (View) finder.findOptionalView(source, R.id.item_stain);
    view = finder.findRequiredView(source, R.id.item_image, "field 'mImage'");
    target.mImage = (StateViewImage) view;
    view = finder.findRequiredView(source, R.id.item_title, "field 'mTitle'");
    target.mTitle = (TextView) view;
  }

  public static void reset(CollectionHolder target)
  {
    target.mStain = null;
    target.mImage = null;
    target.mTitle = null;
  }
}
