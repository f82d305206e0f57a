/*
 * Binds CommentsSectionView's six fields to views found by id in the given source, and clears them
 * again. inject uses findRequiredView, which fails with a message naming the field when an id is
 * absent. The three text fields are cast to TextView and the three comment slots to CommentView.
 */
package net.obretro.application.view;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import kz.mobikino.app.R;

public class CommentsSectionView$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final net.obretro.application.view.CommentsSectionView target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.comments_number, "field 'mCommentsNumber'");
    target.mCommentsNumber = (TextView) view;
    view = finder.findRequiredView(source, R.id.comments_all, "field 'mAllComments'");
    target.mAllComments = (TextView) view;
    view = finder.findRequiredView(source, R.id.leave_comment, "field 'mLeaveComment'");
    target.mLeaveComment = (TextView) view;
    view = finder.findRequiredView(source, R.id.comment_1, "field 'mFirstComment'");
    target.mFirstComment = (CommentView) view;
    view = finder.findRequiredView(source, R.id.comment_2, "field 'mSecondComment'");
    target.mSecondComment = (CommentView) view;
    view = finder.findRequiredView(source, R.id.comment_3, "field 'mThirdComment'");
    target.mThirdComment = (CommentView) view;
  }

  /**
   * Sets every bound field back to null, so no view references remain after reset.
   */
  public static void reset(net.obretro.application.view.CommentsSectionView target) {
    target.mCommentsNumber = null;
    target.mAllComments = null;
    target.mLeaveComment = null;
    target.mFirstComment = null;
    target.mSecondComment = null;
    target.mThirdComment = null;
  }
}
