/*
 * Binds the views of MainActivity's layout to the activity's fields and click handlers, and clears
 * those fields again. inject looks up each view by id through the finder, casts it to the field's
 * type and stores it. Each lookup is required, and the quoted string names the field or method for
 * the error raised when the view is absent. Clicks on the login and user views go through
 * debouncing listeners back to the activity. reset nulls the same eleven fields that inject
 * filled.
 */
package net.obretro.application;

import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import kz.mobikino.app.R;

public class MainActivity$$ViewInjector {
  /**
   * Must run after the activity's content view is set, because every lookup needs the id in the
   * inflated layout. The order of lookups follows the field list.
   */
  public static void inject(ButterKnife.Finder finder, final net.obretro.application.MainActivity target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.drawer_layout, "field 'mDrawerLayout'");
    target.mDrawerLayout = (DrawerLayout) view;
    view = finder.findRequiredView(source, R.id.drawer_menu_host, "field 'mMenuHost'");
    target.mMenuHost = (ViewGroup) view;
    view = finder.findRequiredView(source, R.id.login, "field 'mLoginView' and method 'onLoginClick'");
    target.mLoginView = view;
    // DebouncingOnClickListener calls doClick, which passes the clicked view to onLoginClick. The
    // user group below uses the same pattern to reach onUserClick.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onLoginClick(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.menu_user, "field 'mUserGroup' and method 'onUserClick'");
    target.mUserGroup = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onUserClick(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.user_name, "field 'mUserName'");
    target.mUserName = (TextView) view;
    view = finder.findRequiredView(source, R.id.drawer_menu, "field 'mMenu'");
    target.mMenu = view;
    view = finder.findRequiredView(source, R.id.notification_bar, "field 'mNotificationBar'");
    target.mNotificationBar = view;
    view = finder.findRequiredView(source, R.id.loading, "field 'mLoading'");
    target.mLoading = view;
    view = finder.findRequiredView(source, R.id.progress_shared, "field 'mProgressBar'");
    target.mProgressBar = (ProgressBar) view;
    view = finder.findRequiredView(source, R.id.retry_button, "field 'mRetryButton'");
    target.mRetryButton = view;
    view = finder.findRequiredView(source, R.id.retry, "field 'mRetry'");
    target.mRetry = view;
  }

  /**
   * Only the activity's references are dropped. The click listeners set in inject stay attached to
   * the views themselves.
   */
  public static void reset(net.obretro.application.MainActivity target) {
    target.mDrawerLayout = null;
    target.mMenuHost = null;
    target.mLoginView = null;
    target.mUserGroup = null;
    target.mUserName = null;
    target.mMenu = null;
    target.mNotificationBar = null;
    target.mLoading = null;
    target.mProgressBar = null;
    target.mRetryButton = null;
    target.mRetry = null;
  }
}
