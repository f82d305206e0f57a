/*
 * Binds CommentView's five fields to views found by id in the given source, and clears them again.
 * inject uses findRequiredView, which fails with a message naming the field when an id is absent.
 * The avatar is cast to StateViewImage and the rest to TextView. reset sets every field back to
 * null.
 */
package net.obretro.application.view;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import kz.mobikino.app.R;

public class CommentView$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final net.obretro.application.view.CommentView target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.comment_author_avatar, "field 'mImage'");
    target.mImage = (StateViewImage) view;
    view = finder.findRequiredView(source, R.id.comment_date, "field 'mDate'");
    target.mDate = (TextView) view;
    view = finder.findRequiredView(source, R.id.comment_author_name, "field 'mName'");
    target.mName = (TextView) view;
    view = finder.findRequiredView(source, R.id.comment_text, "field 'mText'");
    target.mText = (TextView) view;
    view = finder.findRequiredView(source, R.id.text_placeholder, "field 'mTextPlaceholder'");
    target.mTextPlaceholder = (TextView) view;
  }

  public static void reset(net.obretro.application.view.CommentView target) {
    target.mImage = null;
    target.mDate = null;
    target.mName = null;
    target.mText = null;
    target.mTextPlaceholder = null;
  }
}
