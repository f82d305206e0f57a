/*
 * Shows one video's details and drives its actions: poster, titles, ratings, votes, seasons,
 * screenshots, recent comments, cast, recommendations, purchase state, play, favorite and share.
 * The Video comes first from the fragment arguments or saved state, and updateViews draws
 * everything from mVideo. requestVideo asks Api for subscriptions and the full video, and each
 * answer arrives in onReceive, which replaces the state and redraws. Actions that need a logged-in
 * user are parked in mPendingAction, and requestData replays them. A purchase retry is tracked
 * separately through the base class's pending actions and resumed when fresh video data arrives.
 * The fragment listens for user changes only between onResume and onPause, and a logout triggers a
 * reload.
 */
package net.obretro.application.fragment;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.DrawableRes;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;
import butterknife.Optional;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import kz.mobikino.app.R;

import net.obretro.api.Api;
import net.obretro.api.DataType;
import net.obretro.api.DomainUtils;
import net.obretro.api.RequestBuilder;
import net.obretro.api.model.CommentsList;
import net.obretro.api.model.DtoObject;
import net.obretro.api.model.Episode;
import net.obretro.api.model.Image;
import net.obretro.api.model.Member;
import net.obretro.api.model.NVPair;
import net.obretro.api.model.PurchaseInfo;
import net.obretro.api.model.Season;
import net.obretro.api.model.Subscription;
import net.obretro.api.model.SubscriptionList;
import net.obretro.api.model.TvodObject;
import net.obretro.api.model.User;
import net.obretro.api.model.Video;
import net.obretro.api.model.Vote;
import net.obretro.application.fragment.dialog.ShareListDialog;
import net.obretro.application.purchase.SubscriptionValidator;
import net.obretro.application.utils.Utils;
import net.obretro.application.utils.ViewUtils;
import net.obretro.application.view.CheckableFrameLayout;
import net.obretro.application.view.CommentsSectionView;
import net.obretro.application.view.ExtHorizontalList;
import net.obretro.application.view.ExtViewPager;
import net.obretro.application.view.StateViewImage;
import net.obretro.application.view.VideoBaseDetailsView;
import net.obretro.application.view.adapter.AbsPagerAdapter;
import net.obretro.application.view.adapter.DetailsMembersAdapter;
import net.obretro.application.view.adapter.EpisodeGalleryAdapter;
import net.obretro.application.view.adapter.ImageGalleryAdapter;
import net.obretro.application.view.adapter.VideoGalleryAdapter;
import net.obretro.helpers.ToastBuilder;
import net.obretro.player.utils.Player;
import net.obretro.utils.Analytics;
import net.obretro.utils.Analytics.Action;
import net.obretro.utils.Analytics.Category;
import net.obretro.utils.LangUtils;

/**
 * Api.UserListener delivers onUserUpdated; registration is tied to onResume and onPause.
 */
public class VideoInfoFragment extends BaseFragment implements Api.UserListener {
    public static final String TAG = VideoInfoFragment.class.getName();

    public static final String EXTRA_VIDEO = "video";
    private static final String EXTRA_FINISH_ACTIVITY_ON_CLOSE = "finish_activity_on_close";
    /**
     * These keys name entries in the saved instance state bundle that onCreateView reads back.
     */
    static final String EXTRA_ACTION_PENDING = "action";
    static final String EXTRA_WAS_LOADED = "was_loaded";
    static final String EXTRA_SUBSCRIPTIONS = "subscriptions";
    /**
     * The action codes are kept in mPendingAction, where 0 means none; requestData replays an
     * action only when the value is above zero.
     */
    private static final int ACTION_ADD_FAVORITE = 1;
    private static final int ACTION_LIKE = 2;
    private static final int ACTION_DISLIKE = 3;
    /**
     * ACTION_PURCHASE does not use mPendingAction; it goes through addPendingAction,
     * hasPendingAction and removePendingAction.
     */
    public static final int ACTION_PURCHASE = 4;

    /**
     * This is the count passed to getComments from offset 0, so at most the first three comments
     * are previewed.
     */
    private static final int RECENT_COMMENTS_COUNT = 3;

    /**
     * This is the video being shown. A VIDEO response replaces it as a whole, and most methods
     * dereference it without a null check.
     */
    private Video mVideo;
    /**
     * Holds an action the user asked for before logging in; doTheAction runs it once a user exists
     * and then resets the value to 0.
     */
    private int mPendingAction;
    /**
     * This becomes true after the full video arrives from the server. Until then the play button
     * stays hidden and the screenshots section is shown even when empty.
     */
    private boolean mWasLoaded;
    /**
     * Filled from SUBSCRIPTIONS_INFO responses. It decides subscription access in updateSvodInfo
     * and is handed to the purchase flow; it is an ArrayList so it can be put into a Bundle.
     */
    private ArrayList<Subscription> subscriptionList = new ArrayList<Subscription>();
    /**
     * The adapters are created once per view and nulled in onDestroyView, so the next view builds
     * fresh ones.
     */
    private DetailsMembersAdapter mPeoplePagerAdapter;
    private VideoGalleryAdapter mRecommendedPagerAdapter;
    /**
     * This is null until the menu is inflated and again after the view is destroyed;
     * updateFavoriteMenuItem checks for that.
     */
    private MenuItem mFavoriteMenuItem;
    private boolean finishActivityOnClose;

    @InjectView(R.id.video_info_container) @Optional View mContainer;
    @InjectView(R.id.poster) @Optional StateViewImage mPoster;
    @InjectView(R.id.play) @Optional ImageView mPlay;
    @InjectView(R.id.pay_badge) @Optional TextView mPayBadge;
    @InjectView(R.id.video_poster_purchase_message) @Optional TextView mPurchaseOverlayMessage;
    @InjectView(R.id.browser_view) @Optional View mBrowserView;
    @InjectView(R.id.video_poster_exclusive_badge) @Optional TextView mExclusiveBadge;

    @InjectView(R.id.subtitle) TextView mTitleOrig;
    @InjectView(net.obretro.api.R.id.title) TextView mTitle;

    @InjectView(R.id.seasons_pager) ExtHorizontalList mSeasonsPager;
    @InjectView(R.id.seasons_header) View mSeasonsHeader;
    @InjectView(R.id.seasons_caption) TextView mSeasonsCaption;
    @InjectView(R.id.seasons_all) TextView mSeasonsAll;
    @InjectView(R.id.seasons_sep) @Optional View mSeasonsSep;

    @InjectView(R.id.rating) @Optional View mRatingLayout;
    @InjectView(R.id.rating_sep) @Optional View mRatingSeparator;
    @InjectView(R.id.rating_imdb) @Optional TextView mRatingImdb;
    @InjectView(R.id.rating_kinopoisk) @Optional TextView mRatingKinopoisk;
    @InjectView(R.id.like) @Optional CheckableFrameLayout mLike;
    @InjectView(R.id.like_text) @Optional TextView mLikeText;
    @InjectView(R.id.dislike) @Optional CheckableFrameLayout mDislike;
    @InjectView(R.id.dislike_text) @Optional TextView mDislikeText;

    @InjectView(R.id.base_details_section) VideoBaseDetailsView mBaseDetailsSection;
    @InjectView(R.id.comments) CommentsSectionView mCommentsSection;

    @InjectView(R.id.screenshots_pager) ExtHorizontalList mScreenshotsPager;
    @InjectView(R.id.screenshots) View mScreenshotsLayout;
    @InjectView(R.id.screenshots_sep) View mScreenshotsSeparator;

    @InjectView(R.id.recommended_pager) ExtHorizontalList mRecommendedPager;
    @InjectView(R.id.recommended_title) View mRecommendedTitle;
    @InjectView(R.id.recommended_sep) View mRecommendedSep;

    @InjectView(R.id.people_pager) ExtViewPager mPeoplePager;
    @InjectView(R.id.people_title) View mPeopleTitle;
    @InjectView(R.id.people_sep) View mPeopleSep;

    /**
     * Opens the full members list for the current video.
     */
    @OnClick(R.id.people_title) public void onPeopleTitleClick(View v) {
        mCallback.showDetails(MembersListFragment.newInstance(getActivity(), mVideo));
    }

    /**
     * This one listener is shared by the empty comments state and the filled comments preview, and
     * both open the full comments screen.
     */
    private View.OnClickListener mOpenComments = new View.OnClickListener() {
        public void onClick(View v) {
            mCallback.showDetails(CommentsFragment.newInstance(getActivity(), mVideo));
        }
    };

    /**
     * By default, closing this screen leaves the host activity running.
     */
    public static Fragment newInstance(Context context, Video video) {
        return newInstance(context, video, false);
    }

    /**
     * The analytics event is sent when the fragment is created, not when it is shown.
     * video.getTitle() must be non-null because toString is called on it twice.
     */
    public static Fragment newInstance(Context context, Video video, boolean finishActivityOnClose) {
        Analytics.getInstance().sendEvent(Category.Click, Action.OpenVideo, video.getTitle().toString());
        Bundle args = new Bundle();
        args.putString("title", video.getTitle().toString());
        args.putParcelable(EXTRA_VIDEO, video);
        args.putBoolean(EXTRA_FINISH_ACTIVITY_ON_CLOSE, finishActivityOnClose);
        return Fragment.instantiate(context, VideoInfoFragment.class.getName(), args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.video_info, container, false);
        // Injection runs before setupViews, and setupViews' setOnClickListener on mPlay replaces
        // the listener the injector attached.
        ButterKnife.inject(this, root);
        setupViews(root);
        // The no-cover placeholder is set before any image load, so it shows until the poster
        // arrives.
        mPoster.getPlaceholder().setImageResource(net.obretro.api.R.drawable.ic_no_cover);
        // Saved state takes priority over the arguments: the video, load flag and pending action
        // are restored only when a saved video is present.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(EXTRA_VIDEO)) {
                mVideo = savedInstanceState.getParcelable(EXTRA_VIDEO);
                mWasLoaded = savedInstanceState.getBoolean(EXTRA_WAS_LOADED, false);
                mPendingAction = savedInstanceState.getInt(EXTRA_ACTION_PENDING);
            }
            subscriptionList = savedInstanceState.getParcelableArrayList(EXTRA_SUBSCRIPTIONS);
            finishActivityOnClose = savedInstanceState.getBoolean(EXTRA_FINISH_ACTIVITY_ON_CLOSE, false);
        }
        // This falls back to the arguments on first creation, or when the saved state had no
        // video.
        if (mVideo == null) {
            mVideo = getArguments().getParcelable(EXTRA_VIDEO);
            finishActivityOnClose = getArguments().getBoolean(EXTRA_FINISH_ACTIVITY_ON_CLOSE);
        }
        // Without this call, onCreateOptionsMenu would not run and the favorite and share items
        // would be missing.
        setHasOptionsMenu(true);
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads when Api flags stale data. For example, if both flags are set,
        // shouldRequestVideoInfo is cleared first and then the locale check calls requestVideo a
        // second time.
        requestActualDataIfNeeded();
        Api.getInstance().addUserListener(this);

    }

    private void requestActualDataIfNeeded() {
        Api api = Api.getInstance();
        // shouldRequestVideoInfo is one-shot: it is cleared before requesting. isLocaleChanged is
        // not cleared here, so every resume while it stays set reloads again.
        if (api.shouldRequestVideoInfo()) {
            api.setShouldRequestVideoInfo(false);
            requestVideo();
        }
        if (api.isLocaleChanged()) {
            requestVideo();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistering here means onUserUpdated is never delivered while the fragment is paused.
        Api.getInstance().removeUserListener(this);
    }

    private void setupViews(View root) {
        mPoster = ButterKnife.findById(root, R.id.poster);
        mPlay = ButterKnife.findById(root, R.id.play);
        mPayBadge = ButterKnife.findById(root, R.id.pay_badge);
        mPurchaseOverlayMessage = ButterKnife.findById(root, R.id.video_poster_purchase_message);
        mBrowserView = ButterKnife.findById(root, R.id.browser_view);

        mPlay.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onPlay(v);
            }
        });

        // When injection left the rating block unbound, the rating and vote views are looked up
        // again, and like and dislike share one listener that routes to onLikeClick.
        if (mRatingLayout == null) {
            mRatingLayout = ButterKnife.findById(root, R.id.rating);
            mRatingSeparator = ButterKnife.findById(root, R.id.rating_sep);
            mRatingImdb = ButterKnife.findById(root, R.id.rating_imdb);
            mRatingKinopoisk = ButterKnife.findById(root, R.id.rating_kinopoisk);
            mLike = ButterKnife.findById(root, R.id.like);
            mLikeText = ButterKnife.findById(root, R.id.like_text);
            mDislike = ButterKnife.findById(root, R.id.dislike);
            mDislikeText = ButterKnife.findById(root, R.id.dislike_text);

            View.OnClickListener listener = new View.OnClickListener() {
                public void onClick(View v) {
                    onLikeClick(v);
                }
            };

            mLike.setOnClickListener(listener);
            mDislike.setOnClickListener(listener);
        }

        // Play starts hidden; updateViews shows it only once the full video has loaded and is
        // playable.
        mPlay.setVisibility(View.INVISIBLE);
        mPlay.setContentDescription(getString(R.string.acc_play));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keys written here are the ones onCreateView reads back on recreation.
        outState.putParcelable(EXTRA_VIDEO, mVideo);
        outState.putParcelableArrayList(EXTRA_SUBSCRIPTIONS, subscriptionList);
        outState.putBoolean(EXTRA_WAS_LOADED, mWasLoaded);
        outState.putBoolean(EXTRA_FINISH_ACTIVITY_ON_CLOSE, finishActivityOnClose);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // This first draw uses the video from the arguments or saved state, before any network
        // response.
        updateViews();
    }

    /**
     * Adapters are detached so the old view tree is not held.
     */
    @Override
    public void onDestroyView() {
        mScreenshotsPager.setAdapter(null);
        mPeoplePager.setAdapter(null);
        mSeasonsPager.setAdapter(null);
        // Nulling the adapter fields makes setupMembers and setupRecommended build new ones,
        // because they create an adapter only when the field is null.
        mFavoriteMenuItem = null;
        mPeoplePagerAdapter = null;
        mRecommendedPagerAdapter = null;
        super.onDestroyView();
    }

    /**
     * When asked at creation, closing this screen for good also finishes the host activity; a
     * screen kept on the back stack or recreated on a configuration change is not being removed.
     */
    @Override
    public void onDestroy() {
        if (finishActivityOnClose && isRemoving() && getActivity() != null) {
            getActivity().finish();
        }
        super.onDestroy();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.video_info, menu);
        // The search action is removed from this screen's menu. The favorite item is kept so its
        // icon can track the video's state.
        menu.removeItem(R.id.menu_search);
        mFavoriteMenuItem = menu.findItem(R.id.action_favorite);
        updateFavoriteMenuItem(mVideo.isFavorite());
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final boolean handled;
        switch (item.getItemId()) {
            case R.id.action_favorite:
                onFavoriteClicked();
                handled = true;
                break;
            case R.id.action_share:
                // String.valueOf turns a null title into the text "null" instead of throwing.
                Analytics.getInstance().sendEvent(Category.Click, Action.Share, String.valueOf(mVideo.getTitle()));
                Bundle bundle = new Bundle();
                // The share dialog gets the video under the same EXTRA_VIDEO key.
                bundle.putParcelable(EXTRA_VIDEO, mVideo);
                ShareListDialog dialog = new ShareListDialog();
                dialog.setArguments(bundle);
                dialog.show(getFragmentManager(), null);
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public CharSequence getTitle() {
        // Returns an empty title while mVideo has not been set yet.
        return mVideo == null ? "" : mVideo.getTitle();
    }

    @Override
    public void requestData() {
        super.requestData();
        // Works only when the callback asks for an update or the full video has not loaded yet.
        // The pending action runs before the reload. For example, after a login that was started
        // by tapping like, doTheAction votes and then resets the action to 0.
        if (mCallback.shouldUpdateState() || !mWasLoaded) {
            if (mPendingAction > 0) doTheAction();
            requestVideo();
        }
    }

    private void requestVideo() {
        // These are two independent requests, each with its own loading indicator; their results
        // come back separately in onReceive as SUBSCRIPTIONS_INFO and VIDEO.
        Api.getInstance().withCallbacks(getApiCallback())
                .showLoading()
                .getSubscriptionsInfo();
        Api.getInstance().withCallbacks(getApiCallback())
                .showLoading()
                .getVideo(mVideo.getId());
    }

    private void doTheAction() {
        // If there is still no user, for example because the login was cancelled, the action is
        // dropped, since the reset below runs in every case.
        if (Api.getInstance().getUser() != null) {
            switch (mPendingAction) {
                case ACTION_ADD_FAVORITE:
                    doFavorite(true);
                    break;
                case ACTION_LIKE:
                case ACTION_DISLIKE:
                    doVote(mPendingAction == ACTION_LIKE);
                    break;
            }
        }
        mPendingAction = 0;
    }

    private void updateViews() {
        Spinner toolbarSpinner = getToolbarSpinner();
        if (toolbarSpinner != null) toolbarSpinner.setVisibility(View.GONE);
        // When the poster is not bound, the whole redraw is skipped.
        if (mPoster != null) {
            // The poster is loaded only while empty, so later VIDEO updates do not reload the
            // image.
            if (mPoster.getImage().getDrawable() == null) {
                Utils.loadImage(getActivity(), mPoster, mVideo.getImage().big, false);
            }
            updateActionBarTitle();
            ViewUtils.setTextOrHide(mTitle, mVideo.getTitle());
            ViewUtils.setTextOrHide(mTitleOrig, mVideo.getOriginalTitle());

            // show becomes true if either rating was displayed. For example, with IMDb at 7.5 and
            // Kinopoisk at 0, only the IMDb line is set and the rating block stays visible.
            boolean show = ViewUtils.setTextOrHide(mRatingImdb,
                    applyRatingSpan(R.string.rating_imdb, mVideo.getImdbRating()));
            show |= ViewUtils.setTextOrHide(mRatingKinopoisk,
                    applyRatingSpan(R.string.rating_kinopoisk, mVideo.getKinopoiskRating()));
            ViewUtils.setVisible(show, mRatingLayout, mRatingSeparator);

            ViewUtils.setVisible(mVideo.isExclusive(), mExclusiveBadge);

            updateFavoriteMenuItem(mVideo.isFavorite());
            setupVotes();

            // Play is hidden first; it is shown again only on the playable branch and only after
            // the full load.
            mPlay.setVisibility(View.INVISIBLE);

            if (updateAvailableInfo()) {
                updatePurchaseInfo();
                mPlay.setVisibility(mWasLoaded? View.VISIBLE : View.INVISIBLE);
            } else {
                // On a video that cannot be played, only the pay badge reflects purchasability and
                // the purchase overlay is hidden.
                if (mVideo.isAvailableForPurchase()) {
                    mPayBadge.setVisibility(View.VISIBLE);
                } else {
                    mPayBadge.setVisibility(View.GONE);
                }
                ViewUtils.setVisible(false, mPurchaseOverlayMessage);
            }

            // updateDetails calls setupVotes again, so votes are drawn twice per redraw.
            updateDetails();
        }
    }

    @Override
    public void onReceive(DataType dataType, Parcelable data, Bundle extras) {
        super.onReceive(dataType, data, extras);
        // Responses that arrive after the view is gone are ignored, so state is not updated
        // either.
        if (getView() != null) {
            switch (dataType) {
                case VIDEO:
                    mVideo = (Video) dataType.getData(data);
                    mWasLoaded = true;
                    updateViews();
                    // After a purchase flow started from onPlay, the fresh video triggers onPlay
                    // again. If the video is still unavailable, onPlay re-adds the action and
                    // reopens the purchase flow.
                    checkPendingPurchases();
                    break;
                case COMMENTS:
                    CommentsList list = (CommentsList) dataType.getData(data);
                    if (mCommentsSection != null) {
                        mCommentsSection.setVisibility(View.VISIBLE);
                        // The total count comes from mVideo, while the list holds only the recent
                        // comments that were requested.
                        mCommentsSection.setup(list.comments, mVideo.getCommentsNum(), mOpenComments);
                    }
                    break;
                case FAVORITE_ADD:
                    // The flag is set locally right away; doFavorite also asked for this video's
                    // cached data to be invalidated.
                    mVideo.setFavorite(true);
                    showFavoriteToast(true);
                    updateViews();
                    break;
                case FAVORITE_REMOVE:
                    mVideo.setFavorite(false);
                    showFavoriteToast(false);
                    updateViews();
                    break;
                case VOTE:
                    // Unlike the other cases, the payload is cast directly to Vote and merged into
                    // the video before the redraw.
                    mVideo.updateVote((Vote) data);
                    updateViews();
                    break;
                case SUBSCRIPTIONS_INFO:
                    // The list is copied into a new ArrayList so it can be parcelled in
                    // onSaveInstanceState and passed to the purchase flow.
                    subscriptionList = new ArrayList<Subscription>(((SubscriptionList) data).getSubscriptions());
                    updateSvodInfo();
                    break;
            }
        }
    }

    private void checkPendingPurchases() {
        if (hasPendingAction(ACTION_PURCHASE)) {
            removePendingAction(ACTION_PURCHASE);
            onPlay(null);
        }
    }

    private void showFavoriteToast(boolean isFavorite) {
        ToastBuilder
                .create(getActivity())
                .setIcon(isFavorite ? R.drawable.ic_add_favorite : R.drawable.ic_remove_favorite)
                .setMessage(isFavorite ? R.string.toast_favorited : R.string.toast_unfavorited)
                .show();
    }

    @Override
    public void onError(DataType dataType, int errorCode, CharSequence errorMessage, Bundle extras) {
        super.onError(dataType, errorCode, errorMessage, extras);
        // A failed favorite or vote request redraws from mVideo. That undoes the icon and counts
        // that doFavorite and doVote changed ahead of the response.
        switch (dataType) {
            case FAVORITE_ADD:
            case FAVORITE_REMOVE:
            case VOTE:
                updateViews();
                break;
        }
    }

    @Optional
    @OnClick({R.id.like, R.id.dislike}) void onLikeClick(View v) {
        final boolean liked = v.getId() == R.id.like;
        if (Api.getInstance().getUser() != null) {
            doVote(liked);
        } else {
            // The vote is remembered and then replayed by requestData after login.
            mPendingAction = liked ? ACTION_LIKE : ACTION_DISLIKE;
            mCallback.showLogin();
        }
    }

    private void doVote(boolean liked) {
        Analytics.getInstance().sendEvent(Category.Vote, liked ? Action.Like : Action.Dislike, String.valueOf(getTitle()));
        Api.getInstance().withCallbacks(getApiCallback())
                .invalidateByValueAfter(DataType.VIDEO, new NVPair("id", mVideo.getId()))
                .doVote(mVideo.getId(), liked);
        // Counts are shown optimistically. For example, with like=10, dislike=2 and liked, like
        // shows 11 checked and disabled, and dislike shows 2 unchecked and enabled.
        setVotingText(mLike, mLikeText, R.string.btn_like, mVideo.getLike() + (liked ? 1 : 0), liked);
        setVotingText(mDislike, mDislikeText, R.string.btn_dislike, mVideo.getDislike() + (!liked ? 1 : 0), !liked);
    }

    private void onFavoriteClicked() {
        if (Api.getInstance().getUser() != null) {
            doFavorite(!mVideo.isFavorite());
        } else {
            mPendingAction = ACTION_ADD_FAVORITE;
            mCallback.showLogin();
        }
    }

    private void doFavorite(boolean makeFavorite) {
        // The builder is told to invalidate WATCH_LATER data and this video's VIDEO entry after
        // the request, so other screens and the next load see the change.
        RequestBuilder builder = Api.getInstance().withCallbacks(getApiCallback())
                .invalidateByTypeAfter(DataType.WATCH_LATER)
                .invalidateByValueAfter(DataType.VIDEO, new NVPair("id", mVideo.getId()));

        if (makeFavorite) {
            Analytics.getInstance().sendEvent(Category.Favorite, Action.Add, String.valueOf(getTitle()));
            builder.addFavorite(mVideo.getId());
        } else {
            Analytics.getInstance().sendEvent(Category.Favorite, Action.Remove, String.valueOf(getTitle()));
            builder.removeFavorite(mVideo.getId());
        }

        // The icon changes before the server answers; onError and the FAVORITE responses redraw it
        // from mVideo.
        updateFavoriteMenuItem(makeFavorite);
    }

    private void updateFavoriteMenuItem(boolean added) {
        if (mFavoriteMenuItem != null) {
            // The icon shows the next action, so a favorite video shows the unfavorite icon.
            mFavoriteMenuItem.setIcon(added ? R.drawable.ic_menu_unfavorite : R.drawable.ic_menu_favorite);
        }
    }

    @OnClick(R.id.play)
    @Optional void onPlay(View view) {
        // When the video is unavailable, the purchase is marked pending so it can resume after
        // reload; updateTvodInfo and updateSvodInfo clear the mark once access is found.
        if (mVideo.isAvailable()) {
            Analytics.getInstance().sendEvent(Category.Video, Action.PlayVideo, mVideo.getTitle().toString());
            Player.with(getActivity())
                    .metadata(mVideo)
                    .vod(mVideo.getId())
                    .play();
        } else {
            addPendingAction(ACTION_PURCHASE);
            startVideoPurchase();
        }
    }

    private CharSequence applyRatingSpan(int formatId, double rating) {
        SpannableStringBuilder builder = null;
        // Ratings that are not above zero give null, which leads updateViews to hide that line.
        if (Double.compare(rating, 0D) > 0) {
            builder = new SpannableStringBuilder(getString(formatId, rating));
            // Characters 0 to 3 of the formatted text get the title style, so the format string
            // must produce at least three characters or setSpan throws.
            builder.setSpan(
                    new TextAppearanceSpan(getActivity(), R.style.Widget_TextView_VideoInfo_RatingTitle),
                    0, 3, Spanned.SPAN_INCLUSIVE_INCLUSIVE
            );
        }
        return builder;
    }

    private void setVotingText(CheckableFrameLayout button, TextView textView, int textId, int rating, boolean voted) {
        // Counts above the configured maximum are capped. If max_rating were 99, a count of 150
        // would show as 99+.
        int maxRating = getResources().getInteger(R.integer.max_rating);
        textView.setText(getString(textId, rating > maxRating ? String.valueOf(maxRating) + "+" : rating));
        // A voted button is checked and disabled, so the same vote cannot be sent twice from this
        // screen.
        button.setChecked(voted);
        button.setEnabled(!voted);
    }

    private void updateNotAvailableView(@DrawableRes int iconResId, @StringRes int stringResId) {
        if (mBrowserView != null) {
            // The icon and message are looked up inside mBrowserView, so the browser layout must
            // contain both ids.
            ImageView icon = ButterKnife.findById(mBrowserView, R.id.video_not_available_icon);
            TextView message = ButterKnife.findById(mBrowserView, R.id.video_not_available_message);
            icon.setImageResource(iconResId);
            message.setText(stringResId);
        }
    }

    private boolean updateAvailableInfo() {
        final boolean isAvailable;
        // The branches are checked in order. A subscription video still being validated shows the
        // pending message. A restricted ("device" or "invalid"), WV DRM or embedded video shows
        // the no-video message. Anything else counts as playable.
        if (mVideo.isAvailableBySubscription() && SubscriptionValidator.instance().isActiveValidation()) {
            ViewUtils.gone(mPlay);
            ViewUtils.visible(mBrowserView);

            updateNotAvailableView(R.drawable.ic_pending, R.string.video_not_available_pending);

            isAvailable = false;
        } else {
            String restriction = mVideo.getRestriction();
            if ("device".equals(restriction)
                    || "invalid".equals(restriction)
                    || mVideo.isWVDRM() || mVideo.isEmbed()) {
                ViewUtils.gone(mPlay);
                ViewUtils.visible(mBrowserView);

                updateNotAvailableView(R.drawable.ic_no_video, R.string.video_not_available_drm);

                isAvailable = false;
            } else {
                ViewUtils.gone(mBrowserView);
                // Play shows only after the full load, even when the video is playable.
                ViewUtils.setVisible(mWasLoaded, mPlay);
                isAvailable = true;
            }
        }
        return isAvailable;
    }

    private void updatePurchaseInfo() {
        if (mVideo.isAvailableForPurchase()) {
            mPayBadge.setVisibility(View.VISIBLE);
        } else {
            mPayBadge.setVisibility(View.GONE);
        }
        // The order matters because all three write the same overlay, so a later call can override
        // an earlier message.
        updateTvodInfo();
        updateDtoInfo();
        updateSvodInfo();
    }

    private void updateDtoInfo() {
        PurchaseInfo purchaseInfo = mVideo.getPurchaseInfo();
        DtoObject dto = purchaseInfo != null ? purchaseInfo.dto : null;
        // When the DTO's first subscription is bought, the overlay shows the permanent-access
        // message.
        if (dto != null && LangUtils.first(dto.subscriptions).isBought) {
            mPurchaseOverlayMessage.setVisibility(View.VISIBLE);
            mPurchaseOverlayMessage.setText(getString(R.string.purchase_poster_forever));
        }
    }

    private void updateSvodInfo() {
        Subscription subscription = DomainUtils.getSubscriptionForVideo(mVideo, subscriptionList);
        // Bought subscription access hides the overlay and clears any pending purchase retry.
        if (mVideo.isAvailableBySubscription() && subscription != null && subscription.isBought) {
            mPurchaseOverlayMessage.setVisibility(View.GONE);
            mPurchaseOverlayMessage.setText(R.string.purchase_poster_access_open);
            removePendingAction(VideoInfoFragment.ACTION_PURCHASE);
        }
    }

    private void updateTvodInfo() {
        PurchaseInfo purchaseInfo = mVideo.getPurchaseInfo();
        TvodObject tvod = purchaseInfo != null ? purchaseInfo.tvod : null;
        if (tvod != null && LangUtils.first(tvod.subscriptions).isBought) {
            // expires is in seconds. A value of -1 leaves the overlay untouched, 0 shows the
            // not-started message with the rental period in days, and positive values show the
            // remaining time.
            int expires = tvod.expires;
            if (expires != -1) {
                mPurchaseOverlayMessage.setVisibility(View.VISIBLE);
                Resources res = getResources();
                if (expires == 0) {
                    mPurchaseOverlayMessage.setText(getString(R.string.purchase_poster_no_watch,
                            res.getQuantityString(R.plurals.length_in_days, tvod.period, tvod.period)));
                } else {
                    int days = (int) TimeUnit.SECONDS.toDays(expires);
                    // Above the threshold, the overlay shows an absolute end date: now plus
                    // expires seconds, formatted in the long date style.
                    if (days > getResources().getInteger(R.integer.days_before_change_purchase_message)) {
                        DateFormat formatter = SimpleDateFormat.getDateInstance(DateFormat.LONG);
                        Date date = new Date(System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(expires));
                        mPurchaseOverlayMessage.setText(getString(R.string.purchase_poster_date, formatter.format(date)));
                    } else {
                        // For example, expires=93784 gives days=1, hours=26-24=2 and
                        // minutes=1563-26*60=3, which reads as 1 day 2 hours 3 minutes. Under one
                        // minute, all three are 0 and the duration text is empty.
                        int hours = (int) (TimeUnit.SECONDS.toHours(expires) - (days * 24));
                        int minutes = (int) (TimeUnit.SECONDS.toMinutes(expires) - (TimeUnit.SECONDS.toHours(expires)* 60));

                        StringBuilder message = new StringBuilder();

                        if (days > 0) {
                            message.append(res.getQuantityString(R.plurals.length_in_days, days, days));
                        }

                        if (hours > 0) {
                            if (message.length() > 0) {
                                message.append(" ");
                            }
                            message.append(res.getQuantityString(R.plurals.length_in_hours, hours, hours));
                        }

                        if (minutes > 0) {
                            if (message.length() > 0) {
                                message.append(" ");
                            }
                            message.append(res.getQuantityString(R.plurals.length_in_minutes, minutes, minutes));
                        }

                        mPurchaseOverlayMessage.setText(getString(R.string.purchase_poster_time, message));
                    }
                }
                // Any tvod state other than -1 clears the pending purchase retry.
                removePendingAction(VideoInfoFragment.ACTION_PURCHASE);
            }
        }
    }

    private void updateDetails() {
        mBaseDetailsSection.setup(mVideo);
        setupSeasons();
        setupScreenshots();
        setupComments();
        setupMembers();
        setupRecommended();
        setupVotes();
    }

    private void setupVotes() {
        setVotingText(mLike, mLikeText, R.string.btn_like, mVideo.getLike(), mVideo.getVote() > 0);
        setVotingText(mDislike, mDislikeText, R.string.btn_dislike, mVideo.getDislike(), mVideo.getVote() < 0);
    }

    private void setupSeasons() {
        // Seasons are shown only for series, and the pager lists episodes of the first season
        // only.
        boolean isSectionVisible = mVideo.isSeries();
        ViewUtils.setVisible(isSectionVisible, mSeasonsSep, mSeasonsHeader, mSeasonsPager);
        if (isSectionVisible && !mVideo.getSeasons().isEmpty()) {
            Season firstSeason = mVideo.getSeasons().get(0);
            // With several seasons, the caption is the first season's title and the link opens the
            // seasons list; with one season, the generic captions are used and the link opens its
            // episodes.
            if (mVideo.getSeasons().size() > 1) {
                mSeasonsCaption.setText(firstSeason.getTitle());
                mSeasonsAll.setText(R.string.seasons_all);
            } else {
                mSeasonsAll.setText(R.string.episodes_all);
                mSeasonsCaption.setText(R.string.series);
            }
            EpisodeGalleryAdapter seasonsPagerAdapter = new EpisodeGalleryAdapter(
                    getActivity(),
                    R.layout.episode_item,
                    R.dimen.episode_width,
                    R.dimen.episode_height
            );
            seasonsPagerAdapter.fillAll(firstSeason.getEpisodes());
            mSeasonsPager.setAdapter(seasonsPagerAdapter);
            mSeasonsPager.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    // Tapping an episode of an unavailable video opens the purchase flow, an
                    // embedded episode shows a toast, and any other episode plays by its own id
                    // with the series metadata.
                    if (!mVideo.isAvailable()) {
                        startVideoPurchase();
                    } else {
                        Episode episode = (Episode) parent.getItemAtPosition(position);
                        if (episode.isEmbed()) {
                            showEmbeddedStreamToast(getActivity());
                        } else {
                            Analytics.getInstance().sendEvent(Category.Video, Action.PlayEpisode, mVideo.getTitle().toString());
                            Player.with(getActivity())
                                    .metadata(mVideo)
                                    .vod(episode.getId())
                                    .play();
                        }
                    }
                }
            });
        }
    }

    /**
     * This is static, so it needs only a Context and no fragment state.
     */
    static void showEmbeddedStreamToast(Context context) {
        ToastBuilder.create(context)
                .setIcon(net.obretro.api.R.drawable.ic_browser)
                .setMessage(net.obretro.api.R.string.embed_stream_toast_message)
                .show();
    }

    private void setupScreenshots() {
        // Screenshots are hidden for series. Before the full load the section is shown even when
        // empty; after it, only if there are screenshots. For example, mWasLoaded=false with no
        // screenshots is visible.
        boolean isSectionVisible = !mVideo.isSeries() && (!mWasLoaded || !mVideo.getScreenshots().isEmpty());
        ViewUtils.setVisible(isSectionVisible, mScreenshotsLayout, mScreenshotsSeparator);
        if (isSectionVisible) {
            ImageGalleryAdapter screenshotsPagerAdapter = new ImageGalleryAdapter(
                    getActivity(),
                    R.layout.screenshots_item,
                    R.dimen.screenshots_width,
                    R.dimen.screenshots_height
            );
            screenshotsPagerAdapter.fillAll(mVideo.getScreenshots());
            mScreenshotsPager.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    mCallback.showDetails(GalleryFragment.newInstance(getActivity(), mVideo, (Image) parent.getItemAtPosition(position)));
                }
            });
            mScreenshotsPager.setAdapter(screenshotsPagerAdapter);
        }
    }

    private void setupComments() {
        // With zero comments, the empty state is shown without a request; otherwise the first
        // RECENT_COMMENTS_COUNT comments are fetched and drawn in onReceive.
        if (mVideo.getCommentsNum() == 0) {
            mCommentsSection.setVisibility(View.VISIBLE);
            mCommentsSection.setupEmpty(mOpenComments);
        } else {
            Api.getInstance().withCallbacks(getApiCallback()).getComments(mVideo.getId(), 0, RECENT_COMMENTS_COUNT);
        }
    }

    private void setupMembers() {
        List<Member> actors = mVideo.getMembers("ROLE");
        boolean isSectionVisible = !actors.isEmpty();
        ViewUtils.setVisible(isSectionVisible, mPeoplePager, mPeopleTitle, mPeopleSep);
        // The cast is built once per view, so later redraws do not refresh it.
        if (isSectionVisible && (mPeoplePagerAdapter == null)) {
            int pagerHeight = getResources().getDimensionPixelSize(R.dimen.details_members_height);
            // Fewer than three actors shrink the pager proportionally. For example, a 300px height
            // with 2 actors becomes 2*300/3=200px, and integer division rounds down.
            if (actors.size() < 3) {
                pagerHeight = actors.size() * pagerHeight / 3;
            }
            mPeoplePagerAdapter = new DetailsMembersAdapter(
                    getActivity(),
                    R.layout.details_members_item,
                    R.dimen.details_members_width, mContainer);
            mPeoplePagerAdapter.fillAll(actors);
            mPeoplePagerAdapter.setOnItemClickListener(new AbsPagerAdapter.OnItemClickListener<Member>() {
                public void OnItemClick(Member item) {
                    if (item != null) {
                        mCallback.showDetails(MemberInfoFragment.newInstance(getActivity(), item));
                    }
                }
            });
            if (mPeoplePager != null) {
                ViewGroup.LayoutParams layoutParams = mPeoplePager.getLayoutParams();
                if (layoutParams != null) layoutParams.height = pagerHeight;
                mPeoplePager.setAdapter(mPeoplePagerAdapter);
            }
        }
    }

    private void setupRecommended() {
        boolean isSectionVisible = !mVideo.getRecommended().isEmpty();
        ViewUtils.setVisible(isSectionVisible, mRecommendedPager, mRecommendedTitle, mRecommendedSep);
        if (isSectionVisible) {
            // The recommendations are filled once per adapter, but the adapter is re-set on the
            // pager on every redraw.
            if (mRecommendedPagerAdapter == null) {
                mRecommendedPagerAdapter = new VideoGalleryAdapter(getActivity(), R.layout.recommended_item, R.dimen.recommended_item_width, new AbsPagerAdapter.OnItemClickListener<Video>() {
                    public void OnItemClick(Video item) {
                        mCallback.showDetails(VideoInfoFragment.newInstance(getActivity(), item));
                    }
                });
                mRecommendedPagerAdapter.fillAll(mVideo.getRecommended());
            }
            mRecommendedPager.setAdapter(mRecommendedPagerAdapter);
        }
    }

    @OnClick(R.id.seasons_all) public void onAllSeasonsClick(View v) {
        // An unavailable video opens the purchase flow. Several seasons open the seasons list, one
        // season opens its episodes, and zero seasons do nothing.
        if (!mVideo.isAvailable()) {
            startVideoPurchase();
        } else if (mVideo.getSeasons().size() > 0) {
            Fragment fragment = mVideo.getSeasons().size() > 1
                    ? SeasonsListFragment.newInstance(getActivity(), mVideo.getSeasons(), mVideo)
                    : EpisodesListFragment.newInstance(getActivity(), mVideo.getSeasons().get(0), mVideo);
            mCallback.showDetails(fragment);
        }
    }

    private void startVideoPurchase() {
        Bundle args = new Bundle();
        // Purchase receives the current subscriptions under "subscriptionList".
        args.putParcelableArrayList("subscriptionList", subscriptionList);
        mCallback.startPurchase(mVideo, args);
    }

    @Override
    Analytics.View getAnalyticsScreenName() {
        return Analytics.View.VideoPage;
    }

    @Override
    public void onUserUpdated(User user) {
        // Only a logout (null user) reacts here: it hides the purchase overlay and reloads so
        // access state is redrawn. A user login is not handled in this method.
        if (user == null) {
            ViewUtils.gone(mPurchaseOverlayMessage);
            requestVideo();
        }
    }
}
