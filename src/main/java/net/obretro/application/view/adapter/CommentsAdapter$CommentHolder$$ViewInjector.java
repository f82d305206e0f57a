/*
 * Binds CommentHolder's six view fields to the views with matching ids inside source, casting each
 * view to its field's type. findRequiredView fails when an id is missing, and the quoted field
 * name goes into that error. reset sets every field back to null so the holder no longer refers to
 * the views.
 */
package net.obretro.application.view.adapter;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import kz.mobikino.app.R;

import net.obretro.application.view.StateViewImage;

public class CommentsAdapter$CommentHolder$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final CommentsAdapter.CommentHolder target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.item_avatar, "field 'mImage'");
    target.mImage = (StateViewImage) view;
    view = finder.findRequiredView(source, R.id.item_date, "field 'mDate'");
    target.mDate = (TextView) view;
    view = finder.findRequiredView(source, R.id.item_spacer, "field 'mSpacer'");
    // mSpacer is kept as a plain View, so no cast is needed.
    target.mSpacer = view;
    view = finder.findRequiredView(source, R.id.item_name, "field 'mName'");
    target.mName = (TextView) view;
    view = finder.findRequiredView(source, R.id.item_text, "field 'mText'");
    target.mText = (TextView) view;
    view = finder.findRequiredView(source, R.id.text_placeholder, "field 'mTextPlaceholder'");
    target.mTextPlaceholder = (TextView) view;
  }

  public static void reset(CommentsAdapter.CommentHolder target) {
    target.mImage = null;
    target.mDate = null;
    target.mSpacer = null;
    target.mName = null;
    target.mText = null;
    target.mTextPlaceholder = null;
  }
}
