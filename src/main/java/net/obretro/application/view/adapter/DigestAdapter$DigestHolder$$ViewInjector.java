/*
 * Binds DigestHolder's six view fields to the views with matching ids inside source, casting the
 * title to TextView and the list to ExtHorizontalList. A missing id makes findRequiredView fail
 * with the quoted field name in its message. reset clears all six fields back to null.
 */
package net.obretro.application.view.adapter;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import kz.mobikino.app.R;

import net.obretro.application.view.ExtHorizontalList;

public class DigestAdapter$DigestHolder$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final DigestAdapter.DigestHolder target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.item_title, "field 'title'");
    target.title = (TextView) view;
    view = finder.findRequiredView(source, R.id.item_all, "field 'all'");
    // all, header, separator and spacer stay plain Views without a cast.
    target.all = view;
    view = finder.findRequiredView(source, R.id.item_list, "field 'list'");
    target.list = (ExtHorizontalList) view;
    view = finder.findRequiredView(source, R.id.item_header, "field 'header'");
    target.header = view;
    view = finder.findRequiredView(source, R.id.item_separator, "field 'separator'");
    target.separator = view;
    view = finder.findRequiredView(source, R.id.item_spacer, "field 'spacer'");
    target.spacer = view;
  }

  public static void reset(DigestAdapter.DigestHolder target) {
    target.title = null;
    target.all = null;
    target.list = null;
    target.header = null;
    target.separator = null;
    target.spacer = null;
  }
}
