/*
 * Binds AddCommentEdit's four widget fields to views found by id in the given source, and clears
 * them again. inject uses findRequiredView, which fails with a message naming the field when an id
 * is absent, then casts each view to its field's type. reset sets every field back to null.
 */
package net.obretro.application.view;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import butterknife.ButterKnife;

import kz.mobikino.app.R;

public class AddCommentEdit$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final net.obretro.application.view.AddCommentEdit target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.comment, "field 'mEditText'");
    target.mEditText = (EditText) view;
    view = finder.findRequiredView(source, R.id.post_comment, "field 'mPostButton'");
    target.mPostButton = (Button) view;
    view = finder.findRequiredView(source, R.id.log_in, "field 'mLogInButton'");
    target.mLogInButton = (Button) view;
    view = finder.findRequiredView(source, R.id.post_progress, "field 'mPostProgress'");
    target.mPostProgress = (ProgressBar) view;
  }

  public static void reset(net.obretro.application.view.AddCommentEdit target) {
    target.mEditText = null;
    target.mPostButton = null;
    target.mLogInButton = null;
    target.mPostProgress = null;
  }
}
