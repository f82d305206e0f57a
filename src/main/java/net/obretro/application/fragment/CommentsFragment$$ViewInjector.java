/*
 * Binds the comments screen's add-comment box, list and empty view from an inflated layout into
 * the fragment's fields by id, and clears those fields again.
 */
package net.obretro.application.fragment;

import android.view.View;
import android.widget.ListView;

import butterknife.ButterKnife;

import kz.mobikino.app.R;

import net.obretro.application.view.AddCommentEdit;
import net.obretro.view.EmptyView;

public class CommentsFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final CommentsFragment target, Object source) {
    View view;
    // Each lookup is required, so a layout that lacks one of these ids fails at bind time rather
    // than leaving a null field.
    view = finder.findRequiredView(source, R.id.add_comment, "field 'mTopAddComment'");
    target.mTopAddComment = (AddCommentEdit) view;
    view = finder.findRequiredView(source, R.id.list, "field 'mListView'");
    target.mListView = (ListView) view;
    // The empty view's id comes from the api module's resources, not the app's.
    view = finder.findRequiredView(source, net.obretro.api.R.id.empty_view, "field 'emptyView'");
    target.emptyView = (EmptyView) view;
  }

  /**
   * Drops the three view references so that they do not outlive the views.
   */
  public static void reset(CommentsFragment target) {
    target.mTopAddComment = null;
    target.mListView = null;
    target.emptyView = null;
  }
}
