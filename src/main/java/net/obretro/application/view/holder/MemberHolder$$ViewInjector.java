/*
 * Binds MemberHolder's image, title and subtitle to required child views by id, and nulls all
 * three in reset. Each lookup names its field so a missing view is reported against it.
 */
package net.obretro.application.view.holder;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import kz.mobikino.app.R;

import net.obretro.application.view.StateViewImage;

public class MemberHolder$$ViewInjector
{
  public static void inject(ButterKnife.Finder finder, final net.obretro.application.view.holder.MemberHolder target, Object source)
  {
    View view;
    view = finder.findRequiredView(source, R.id.item_image, "field 'mImage'");
    target.mImage = (StateViewImage) view;
    view = finder.findRequiredView(source, R.id.item_title, "field 'mTitle'");
    target.mTitle = (TextView) view;
    view = finder.findRequiredView(source, R.id.item_subtitle, "field 'mSubtitle'");
    target.mSubtitle = (TextView) view;
  }

  public static void reset(MemberHolder target)
  {
    target.mImage = null;
    target.mTitle = null;
    target.mSubtitle = null;
  }
}
