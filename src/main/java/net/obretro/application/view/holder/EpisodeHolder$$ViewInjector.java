/*
 * Binds EpisodeHolder's image and title fields to required child views by id, so a layout missing
 * either fails at bind time. reset sets both back to null.
 */
package net.obretro.application.view.holder;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import kz.mobikino.app.R;

import net.obretro.application.view.StateViewImage;

public class EpisodeHolder$$ViewInjector
{
  public static void inject(ButterKnife.Finder finder, final EpisodeHolder target, Object source)
  {
    View view;
    view = finder.findRequiredView(source, R.id.item_image, "field 'mImage'");
    target.mImage = (StateViewImage) view;
    view = finder.findRequiredView(source, R.id.item_title, "field 'mText'");
    target.mText = (TextView) view;
  }

  public static void reset(EpisodeHolder target)
  {
    target.mImage = null;
    target.mText = null;
  }
}
