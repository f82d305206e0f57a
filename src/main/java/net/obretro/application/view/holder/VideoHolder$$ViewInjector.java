/*
 * Binds VideoHolder's image and title as required views. Subtitle, genres, year and pay badge are
 * bound as optional, so a row layout may omit any of them. reset nulls all six fields.
 */
package net.obretro.application.view.holder;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import kz.mobikino.app.R;

import net.obretro.application.view.StateViewImage;

public class VideoHolder$$ViewInjector
{
  public static void inject(ButterKnife.Finder finder, final VideoHolder target, Object source)
  {
    View view;
    view = finder.findRequiredView(source, R.id.item_image, "field 'mImage'");
    target.mImage = (StateViewImage) view;
    view = finder.findRequiredView(source, R.id.item_title, "field 'mTitle'");
    target.mTitle = (TextView) view;
    // An optional lookup leaves the field null when the id is absent from the layout.
    view = finder.findOptionalView(source, R.id.item_subtitle);
    target.mSubTitile = (TextView) view;
    view = finder.findOptionalView(source, R.id.item_genres);
    target.mGenres = (TextView) view;
    view = finder.findOptionalView(source, R.id.item_year);
    target.mYear = (TextView) view;
    view = finder.findOptionalView(source, R.id.pay_badge);
    target.mPayBadge = (TextView) view;
  }

  public static void reset(VideoHolder target)
  {
    target.mImage = null;
    target.mTitle = null;
    target.mSubTitile = null;
    target.mGenres = null;
    target.mYear = null;
    target.mPayBadge = null;
  }
}
