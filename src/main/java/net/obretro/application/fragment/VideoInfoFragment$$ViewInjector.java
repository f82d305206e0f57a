/*
 * Binds the video details screen's view fields to the views of an inflated layout, wires their
 * click handlers, and later clears those fields. inject looks up each id through the ButterKnife
 * Finder in the order listed. Optional lookups may return null, and then the field stays null and
 * no listener is attached. Required lookups carry a description of the field, and of any click
 * method, for the Finder to report when the view is absent. Click handlers are
 * DebouncingOnClickListener instances that forward to the fragment's onPlay, onAllSeasonsClick,
 * onLikeClick and onPeopleTitleClick. reset sets every field that inject assigned back to null, so
 * the fragment stops holding a destroyed view tree.
 */
package net.obretro.application.fragment;

import android.view.View;

import butterknife.ButterKnife;

import kz.mobikino.app.R;

public class VideoInfoFragment$$ViewInjector {
  /**
   * source is the object the views are searched in; VideoInfoFragment.onCreateView passes the
   * inflated root view. Fields are assigned one at a time, so a required lookup that fails stops
   * the method and leaves the fields after it unset.
   */
  public static void inject(ButterKnife.Finder finder, final net.obretro.application.fragment.VideoInfoFragment target, Object source) {
    View view;
    view = finder.findOptionalView(source, R.id.poster);
    target.mPoster = (net.obretro.application.view.StateViewImage) view;
    view = finder.findOptionalView(source, R.id.play);
    target.mPlay = (android.widget.ImageView) view;
    // The play button is optional, so the listener is attached only when the layout has one;
    // otherwise mPlay stays null.
    if (view != null) {
      view.setOnClickListener(
        new butterknife.internal.DebouncingOnClickListener() {
          @Override public void doClick(
            android.view.View p0
          ) {
            target.onPlay(p0);
          }
        });
    }
    // The browser view is kept as a plain View; the fragment later searches inside it for the
    // not-available icon and message.
    view = finder.findOptionalView(source, R.id.browser_view);
    target.mBrowserView = view;
    // This casts the lookup result directly; a null from an optional lookup passes through the
    // cast and leaves the field null.
    target.mPayBadge = (android.widget.TextView) finder.findOptionalView(source, R.id.pay_badge);
    view = finder.findOptionalView(source, R.id.video_poster_purchase_message);
    target.mPurchaseOverlayMessage = (android.widget.TextView) view;
    view = finder.findOptionalView(source, R.id.video_poster_exclusive_badge);
    target.mExclusiveBadge = (android.widget.TextView) view;
    view = finder.findRequiredView(source, R.id.subtitle, "field 'mTitleOrig'");
    target.mTitleOrig = (android.widget.TextView) view;
    // The title id comes from the api module's R class, not the app's, so the layout must use that
    // module's id.
    view = finder.findRequiredView(source, net.obretro.api.R.id.title, "field 'mTitle'");
    target.mTitle = (android.widget.TextView) view;
    view = finder.findRequiredView(source, R.id.seasons_pager, "field 'mSeasonsPager'");
    target.mSeasonsPager = (net.obretro.application.view.ExtHorizontalList) view;
    view = finder.findRequiredView(source, R.id.seasons_header, "field 'mSeasonsHeader'");
    target.mSeasonsHeader = view;
    target.mSeasonsCaption = (android.widget.TextView) finder.findRequiredView(source, R.id.seasons_caption, "field 'mSeasonsCaption'");
    // Here both the field and the click method depend on the view, so it is looked up as required
    // and the listener is set without a null check.
    view = finder.findRequiredView(source, R.id.seasons_all, "field 'mSeasonsAll' and method 'onAllSeasonsClick'");
    target.mSeasonsAll = (android.widget.TextView) view;
    view.setOnClickListener(
      new butterknife.internal.DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.onAllSeasonsClick(p0);
        }
      });
    view = finder.findOptionalView(source, R.id.seasons_sep);
    target.mSeasonsSep = view;
    view = finder.findOptionalView(source, R.id.rating);
    target.mRatingLayout = view;
    view = finder.findOptionalView(source, R.id.rating_sep);
    target.mRatingSeparator = view;
    target.mRatingImdb = (android.widget.TextView) finder.findOptionalView(source, R.id.rating_imdb);
    view = finder.findOptionalView(source, R.id.rating_kinopoisk);
    target.mRatingKinopoisk = (android.widget.TextView) view;
    // Like and dislike both route to onLikeClick, which tells them apart by the clicked view's id.
    view = finder.findOptionalView(source, R.id.like);
    target.mLike = (net.obretro.application.view.CheckableFrameLayout) view;
    if (view != null) {
      view.setOnClickListener(
        new butterknife.internal.DebouncingOnClickListener() {
          @Override public void doClick(
            android.view.View p0
          ) {
            target.onLikeClick(p0);
          }
        });
    }
    target.mLikeText = (android.widget.TextView) finder.findOptionalView(source, R.id.like_text);
    // Like the like button, this is optional, and the listener is attached only when the view
    // exists.
    view = finder.findOptionalView(source, R.id.dislike);
    target.mDislike = (net.obretro.application.view.CheckableFrameLayout) view;
    if (view != null) {
      view.setOnClickListener(
        new butterknife.internal.DebouncingOnClickListener() {
          @Override public void doClick(
            android.view.View p0
          ) {
            target.onLikeClick(p0);
          }
        });
    }
    target.mDislikeText = (android.widget.TextView) finder.findOptionalView(source, R.id.dislike_text);
    view = finder.findRequiredView(source, R.id.base_details_section, "field 'mBaseDetailsSection'");
    target.mBaseDetailsSection = (net.obretro.application.view.VideoBaseDetailsView) view;
    view = finder.findRequiredView(source, R.id.comments, "field 'mCommentsSection'");
    target.mCommentsSection = (net.obretro.application.view.CommentsSectionView) view;
    view = finder.findRequiredView(source, R.id.screenshots_pager, "field 'mScreenshotsPager'");
    target.mScreenshotsPager = (net.obretro.application.view.ExtHorizontalList) view;
    view = finder.findRequiredView(source, R.id.screenshots, "field 'mScreenshotsLayout'");
    target.mScreenshotsLayout = view;
    view = finder.findRequiredView(source, R.id.screenshots_sep, "field 'mScreenshotsSeparator'");
    target.mScreenshotsSeparator = view;
    target.mRecommendedPager = (net.obretro.application.view.ExtHorizontalList) finder.findRequiredView(source, R.id.recommended_pager, "field 'mRecommendedPager'");
    view = finder.findRequiredView(source, R.id.recommended_title, "field 'mRecommendedTitle'");
    target.mRecommendedTitle = view;
    view = finder.findRequiredView(source, R.id.recommended_sep, "field 'mRecommendedSep'");
    target.mRecommendedSep = view;
    target.mPeoplePager = (net.obretro.application.view.ExtViewPager) finder.findRequiredView(source, R.id.people_pager, "field 'mPeoplePager'");
    // The people title is both a bound field and the trigger for the full cast list, so it is
    // required.
    view = finder.findRequiredView(source, R.id.people_title, "field 'mPeopleTitle' and method 'onPeopleTitleClick'");
    target.mPeopleTitle = view;
    view.setOnClickListener(
      new butterknife.internal.DebouncingOnClickListener() {
        @Override public void doClick(
          android.view.View p0
        ) {
          target.onPeopleTitleClick(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.people_sep, "field 'mPeopleSep'");
    target.mPeopleSep = view;
    // The container is optional and is passed on to the cast pager adapter, so that adapter may
    // receive null.
    view = finder.findOptionalView(source, R.id.video_info_container);
    target.mContainer = view;
  }

  /**
   * Only the fields are cleared here; the listeners stay on the views, which are released together
   * with their view tree.
   */
  public static void reset(net.obretro.application.fragment.VideoInfoFragment target) {
    target.mPoster = null;
    target.mPlay = null;
    target.mBrowserView = null;
    target.mPayBadge = null;
    target.mPurchaseOverlayMessage = null;
    target.mExclusiveBadge = null;
    target.mTitleOrig = null;
    target.mTitle = null;
    target.mSeasonsPager = null;
    target.mSeasonsHeader = null;
    target.mSeasonsCaption = null;
    target.mSeasonsAll = null;
    target.mSeasonsSep = null;
    target.mRatingLayout = null;
    target.mRatingSeparator = null;
    target.mRatingImdb = null;
    target.mRatingKinopoisk = null;
    target.mLike = null;
    target.mLikeText = null;
    target.mDislike = null;
    target.mDislikeText = null;
    target.mBaseDetailsSection = null;
    target.mCommentsSection = null;
    target.mScreenshotsPager = null;
    target.mScreenshotsLayout = null;
    target.mScreenshotsSeparator = null;
    target.mRecommendedPager = null;
    target.mRecommendedTitle = null;
    target.mRecommendedSep = null;
    target.mPeoplePager = null;
    target.mPeopleTitle = null;
    target.mPeopleSep = null;
    target.mContainer = null;
  }
}
