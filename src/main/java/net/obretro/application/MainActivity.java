/*
 * Hosts the app's navigation drawer and one content container, swapping fragments in R.id.host and
 * reacting to login, purchase, search and Wi-Fi events. Fragments reach it through
 * ActivityCallback methods such as showDetails, showLoading and startPurchase. Each showDetails
 * variant funnels into one private method that builds a replace transaction and either runs it at
 * once or, while the drawer is open, parks it in mPendingTransaction until the drawer toggle's
 * onDrawerClosed runs it. Login state arrives through Api's user listener, added in onResume and
 * removed in onPause, and drives the drawer header and menu entries. Purchase and auth outcomes
 * arrive through onActivityResult and a validation broadcast. mStateSaved is set in
 * onSaveInstanceState and cleared in onResume, and it decides whether commits allow state loss and
 * whether back pops the stack.
 */
package net.obretro.application;

import android.app.Activity;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.util.Pair;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Checkable;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.google.ads.conversiontracking.AdWordsConversionReporter;

import kz.mobikino.app.R;

import net.obretro.api.Api;
import net.obretro.api.model.TvChannel;
import net.obretro.api.model.TvPackage;
import net.obretro.api.model.User;
import net.obretro.api.model.Video;
import net.obretro.application.activities.AuthActivity;
import net.obretro.application.activities.SettingsActivity;
import net.obretro.application.fragment.ActivityCallback;
import net.obretro.application.fragment.BaseFragment;
import net.obretro.application.fragment.MenuFragment;
import net.obretro.application.fragment.SearchFragment;
import net.obretro.application.fragment.TitledFragment;
import net.obretro.application.fragment.VideoInfoFragment;
import net.obretro.application.fragment.dialog.LogoutDialogFragment;
import net.obretro.application.nav.Navigation;
import net.obretro.application.purchase.PurchaseActivity;
import net.obretro.application.purchase.SubscriptionValidator;
import net.obretro.application.utils.Utils;
import net.obretro.application.utils.ViewUtils;
import net.obretro.utils.Analytics;
import net.obretro.utils.FragmentUtils;
import net.obretro.utils.LangUtils;
import net.obretro.utils.Ln;

public class MainActivity extends AppCompatActivity implements ActivityCallback {
    private static final String TAG = MainActivity.class.getName();
    /**
     * Keys into the Bundle written by onSaveInstanceState; init reads part of them back when the
     * activity is recreated.
     */
    private static final String EXTRA_SEARCH_QUERY = "search_query";
    private static final String EXTRA_CURRENT_FRAGMENT = "current_fragment_tag";
    private static final String EXTRA_LAST_PURCHASE = "last_purchase";
    private static final String EXTRA_LAST_TV_PURCHASE_CHANNEL = "last_tv_purchase_channel";
    private static final String EXTRA_LAST_TV_PURCHASE_PACKAGE = "last_tv_purchase_package";
    private static final String EXTRA_LAST_NETWORK_STATE = "last_network_state";
    private static final String EXTRA_CACHED_USER = "cached_user";
    private static final String EXTRA_UPDATE_STATE = "update state";
    /**
     * Tag and back stack entry name of the search screen. doSearch finds the fragment by it, and
     * onOptionsItemSelected compares the entry below the top against it.
     */
    public static final String TAG_SEARCH = "search";

    /**
     * The container that showDetails replaces into, also used to fetch the current content
     * fragment.
     */
    private static final int CONTENT_FRAGMENT_ID = R.id.host;
    /**
     * Key under which the FragmentManager stores mCurrentMenuFragment in the saved Bundle.
     */
    private static final String CURRENT_FRAGMENT = "current_fragment";

    /**
     * Request codes that let onActivityResult tell login results from purchase results.
     */
    private static final int REQUEST_CODE_AUTH = 42;
    private static final int REQUEST_CODE_PURCHASE = 43;

    /**
     * One instance is registered in onResume and unregistered in onPause, so each resume is paired
     * with one pause.
     */
    private final ValidationReceiver validationReceiver = new ValidationReceiver();

    private ActionBarDrawerToggle mDrawerToggle;

    @InjectView(R.id.drawer_layout)
    DrawerLayout mDrawerLayout;

    @InjectView(R.id.drawer_menu_host)
    ViewGroup mMenuHost;

    @InjectView(R.id.login)
    View mLoginView;

    @InjectView(R.id.menu_user)
    View mUserGroup;

    @InjectView(R.id.user_name)
    TextView mUserName;

    @InjectView(R.id.drawer_menu)
    View mMenu;

    @InjectView(R.id.notification_bar)
    View mNotificationBar;

    @InjectView(R.id.loading)
    View mLoading;

    @InjectView(R.id.progress_shared)
    ProgressBar mProgressBar;

    @InjectView(R.id.retry_button)
    View mRetryButton;

    @InjectView(R.id.retry)
    View mRetry;

    /**
     * Search text restored from saved state. onPrepareOptionsMenu reopens the search view with it
     * once and then clears it.
     */
    private String mQueryText;


    /**
     * Registered in onCreate and unregistered in onDestroy, so it keeps receiving while the
     * activity is paused. isNetworkConnected holds the last state it reported and starts out
     * false.
     */
    private BroadcastReceiver mWifiBroadcastReceiver;
    private boolean isNetworkConnected;

    private MenuItem mSearchItem;
    private SearchView mSearchView;

    private SuggestionContentObserver mSuggestionContentObserver;

    /**
     * Fragment last created by showDetails(MenuFragment) or restored in init. onBackPressed and
     * the search collapse handler compare its tag with the home tag.
     */
    private Fragment mCurrentMenuFragment;
    /**
     * Tag of the fragment from the last transaction, saved and restored. onOptionsItemSelected
     * checks it to tell when a video details screen is on top.
     */
    private String mCurrentFragmentTag;

    private Parcelable lastPurchase;
    private Pair<TvPackage, TvChannel> lastTvPurchase;
    /**
     * True from onSaveInstanceState until the next onResume. While it is set, transactions commit
     * allowing state loss and onBackPressed skips popping the back stack.
     */
    private boolean mStateSaved;
    /**
     * Returned by shouldUpdateState. updateMenuUser sets it when the user logs out or changes, and
     * onSuccessPurchase clears it.
     */
    private boolean mShouldUpdateState;
    /**
     * Set through collapseSearchView by doSearch so that the collapse handler keeps the search
     * screen instead of going back. It is reset after every collapse.
     */
    private boolean mPreventExitFromFragment;
    /**
     * Last user seen by updateMenuUser, kept to detect a different user. It survives recreation
     * through the saved Bundle.
     */
    private User mCachedUser;
    /**
     * Transaction deferred while the drawer was open. Only one is kept, so a later deferral
     * replaces an earlier one.
     */
    private Runnable mPendingTransaction;

    /**
     * Api calls this while it is registered, between onResume and onPause. Changes made while
     * paused are picked up by the direct updateMenuUser call in onResume.
     */
    private Api.UserListener mUserListener = new Api.UserListener() {
        @Override
        public void onUserUpdated(User user) {
            updateMenuUser(user);
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so that the window and the inflated layout use
        // it.
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);

        // Hardware volume keys adjust media volume while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        setContentView(R.layout.main);

        // Any Throwable from conversion reporting is only logged, so a failure there does not stop
        // the activity from starting.
        try {
            AdWordsConversionReporter.reportWithConversionId(getApplicationContext()
                    , "YOUR_CONVERSION_ID"
                    , "YOUR_CONVERSION_LABEL","0",
                    false);
        } catch (Throwable e) {
            Ln.e(TAG, "Found exception while loading extra libs ", e);
        }
        // Fills the @InjectView fields and wires the @OnClick handlers. It has to follow
        // setContentView and come before every step below that touches a view.
        ButterKnife.inject(this);

        // onResume creates a new observer again before registering one.
        mSuggestionContentObserver = new SuggestionContentObserver(new Handler());

        // The toggle has to exist before initActionBar, which adds it as the drawer listener.
        mDrawerToggle = new MainActionBarDrawerToggle(this, mDrawerLayout, R.string.acc_open_menu, R.string.acc_close_menu);

        initActionBar();


        // Tints the shared indeterminate spinner with the brand colour taken from the api module's
        // resources.
        int tintColor = getResources().getColor(net.obretro.api.R.color.brand_100);
        mProgressBar.getIndeterminateDrawable().setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        // A launch intent carrying a video id opens the details directly. Only when there is no id
        // does init run, so in that case savedInstanceState is not read at all.
        boolean handled = handleVideoIntent(getIntent());

        if (!handled) {
            init(savedInstanceState);
        }
        // Registered once per creation and unregistered in onDestroy.
        registerWifiReceiver();

        setAppVersion();
    }

    /**
     * Installs the toolbar as the support action bar with Up enabled. The drawer toggle then
     * decides whether that button shows the drawer icon or the Up arrow.
     */
    private void initActionBar() {
        mDrawerLayout.addDrawerListener(mDrawerToggle);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Get a support ActionBar corresponding to this toolbar
        final ActionBar actionBar = getSupportActionBar();

        // Enable the Up button
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }
    }

    /**
     * Handle external link.
     *
     * @return true if intent carries an external video id.
     */
    private boolean handleVideoIntent(Intent intent) {
        boolean handled = false;

        if (intent != null) {
            // An id of -1 means the extra is absent. The extra's key comes from a string resource.
            int externalVideoId = intent.getIntExtra(getString(R.string.config__details_activity_vod_id_extra_key), -1);
            if (externalVideoId != -1) {
                // Overwrites the extra with -1, so handling the same intent again, as onCreate
                // does with getIntent after recreation, finds no id and does not reopen the
                // details.
                intent.putExtra(getString(R.string.config__details_activity_vod_id_extra_key), -1);
                // Only the id is known at this point, so the Video gets an empty second argument.
                Video video = new Video(externalVideoId, "");

                Fragment fragment = VideoInfoFragment.newInstance(MainActivity.this, video, true);
                // Passes drawerIndicator false and resetBackStack true. The details replace
                // whatever was on the back stack, and the toolbar shows Up.
                showDetails(fragment, fragment.getClass().getSimpleName(), false, true);
                handled = true;
            }
        }

        return handled;
    }

    /**
     * Fills the drawer's version label as "<label>: <version>" when the layout contains it;
     * without that view nothing happens.
     */
    private void setAppVersion() {
        TextView appVersionView = (TextView) findViewById(R.id.menu_app_version);
        if (appVersionView != null) {
            appVersionView.setText(String.format("%s: %s", getString(R.string.pref_summary_version), Utils
                            .getApplicationUserFriendlyVersion(this)
            ));
        }
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        // Later getIntent calls return this intent instead of the launch one.
        setIntent(intent);

        String query = intent.getStringExtra(SearchManager.QUERY);
        if (query != null) {
            // Every query is saved as a recent query, whether it was typed or picked from the
            // suggestions.
            Utils.saveRecentQuery(query, this);
            if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
                doSearch(query);
            } else if (Intent.ACTION_VIEW.equals(intent.getAction())) {
                String videoId = intent.getStringExtra(SearchManager.EXTRA_DATA_KEY);
                if (videoId != null) {
                    // A chosen suggestion carries a video id. The suggestions provider's call
                    // method turns it into a Bundle holding the Video under "video". A null result
                    // shows nothing.
                    Bundle result = getContentResolver().call(SuggestionsProvider.SUGGESTION_URI,
                            "obretro_suggestions", videoId, null);
                    if (result != null) {
                        Video video = result.getParcelable("video");
                        showDetails(VideoInfoFragment.newInstance(this, video));
                    }
                }
            }
        }

        Navigation.handleIntent(this, intent);

        // Navigation gets every intent, and only intents it does not claim are checked for an
        // external video id.
        if (!Navigation.isNavigationIntent(intent)) {
            handleVideoIntent(intent);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        mDrawerToggle.syncState();
        // If the drawer was restored open, the toggle is told so that it draws the open state.
        if (mDrawerLayout.isDrawerOpen(mMenu)) {
            mDrawerToggle.onDrawerOpened(mMenu);
        }
        // The drawer icon shows only on top-level screens; elsewhere the toggle shows Up.
        mDrawerToggle.setDrawerIndicatorEnabled(isTopLevelFragment());
    }

    /**
     * Reports whether a tag belongs to one of the MenuFragment entries. The optional argument is
     * the tag to test. Without one, the tag of the first visible fragment from
     * FragmentUtils.firstVisible is used, and null when no fragment is visible. The result is true
     * only when LangUtils.equals matches that tag against some entry's resource tag.
     */
    private boolean isTopLevelFragment(String... tag) {
        boolean topLevel = false;
        String currentTag = LangUtils.first(tag);
        if (currentTag == null) {
            final Fragment fragment = FragmentUtils.firstVisible(getSupportFragmentManager());
            currentTag = fragment == null ? null : fragment.getTag();
        }

        MenuFragment[] fragments = MenuFragment.values();
        for (MenuFragment f : fragments) {
            if (LangUtils.equals(currentTag, f.getTag(getResources()))) {
                topLevel = true;
                break;
            }
        }

        return topLevel;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clears the flag set in onSaveInstanceState, so commits are normal and back can pop
        // again.
        mStateSaved = false;

        // The UI is brought up to date from the current user before the listener is added, because
        // changes made while paused were not delivered.
        updateMenuUser(Api.getInstance().getUser());
        Api.getInstance().addUserListener(mUserListener);

        // This replaces the previous observer. onPause unregisters whichever one is current.
        mSuggestionContentObserver = new SuggestionContentObserver(new Handler());

        getContentResolver().registerContentObserver(SuggestionsProvider.SUGGESTION_URI,
                true, mSuggestionContentObserver);

        // Shows the error bar when Api reports no connection; it never hides the bar here.
        if (!Api.isConnected()) {
            showNetworkError(true);
        }

        mDrawerToggle.setDrawerIndicatorEnabled(isTopLevelFragment());

        registerValidationReceiver();
    }

    /**
     * Undoes the three registrations from onResume. The Wi-Fi receiver stays registered until
     * onDestroy.
     */
    @Override
    protected void onPause() {
        super.onPause();
        Api.getInstance().removeUserListener(mUserListener);
        getContentResolver().unregisterContentObserver(mSuggestionContentObserver);
        unregisterReceiver(validationReceiver);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                // With the drawer icon showing, Home opens or closes the drawer. Otherwise it
                // works as Up.
                if (mDrawerToggle.isDrawerIndicatorEnabled()) {
                    if (mDrawerLayout.isDrawerOpen(mMenu)) {
                        mDrawerLayout.closeDrawer(mMenu);
                    } else {
                        mDrawerLayout.openDrawer(mMenu);
                    }
                } else {
                    // If there are two entries in back stack,
                    // and the Video Info Fragment in on the top then we'll be
                    // in Related video and navigation this fragment should be handled as back.
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    String previousEntryName = null;

                    // With entries [A, B, C], the name checked is B's, the one just below the top.
                    // With fewer than two entries it stays null.
                    int entriesCount = fragmentManager.getBackStackEntryCount();
                    if (entriesCount > 1) {
                        previousEntryName = fragmentManager.getBackStackEntryAt(entriesCount - 2).getName();
                    }

                    // Video details not reached from search jump straight to home, which also
                    // empties the back stack. Details over search, and any other screen, take the
                    // normal back path.
                    if (VideoInfoFragment.TAG.equals(mCurrentFragmentTag) &&
                            !TAG_SEARCH.equals(previousEntryName)) {
                        showDetails(MenuFragment.HOME);
                    } else {
                        onBackPressed();
                    }
                }
                break;
            default:
                // Any other item goes to the superclass, and its answer is returned.
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Reached through the debouncing listener set in MainActivity$$ViewInjector.
     */
    @OnClick(R.id.login)
    public void onLoginClick(View view) {
        showLogin();
    }

    @OnClick(R.id.menu_user)
    public void onUserClick(View view) {
        // The logout dialog is shown without a tag.
        new LogoutDialogFragment().show(getSupportFragmentManager(), null);
    }

    /**
     * Click handler for drawer entries, which carry their MenuFragment tag as the view tag; a view
     * without a tag is ignored. The click is sent to Analytics with a source derived from the view
     * id. Settings then opens its own activity, and every other entry replaces the content through
     * showDetails.
     */
    public void menuClicked(View view) {
        final String tag = (String) view.getTag();

        if (tag != null) {
            final MenuFragment fragment = MenuFragment.fromTag(getResources(), tag);
            Analytics.getInstance().sendEvent(
                    Analytics.Category.Category.name(),
                    MenuFragment.getAnalyticsView(fragment).name(),
                    analyticsSource(view.getId())
            );
            switch (fragment) {
                case SETTINGS:
                    final Intent intent = new Intent(this, SettingsActivity.class);
                    startActivity(intent);
                    break;
                default:
                    showDetails(fragment);
            }
        }
    }

    /**
     * Maps a menu view id to an analytics source label: item_header gives "DigestHeader",
     * digest_all_item gives "DigestAllItem", and any other id gives "Menu".
     */
    private static String analyticsSource(int menuItemId) {
        String result = "Menu";

        if (menuItemId == R.id.item_header) {
            result = "DigestHeader";
        } else if (menuItemId == R.id.digest_all_item) {
            result = "DigestAllItem";
        }

        return result;
    }

    public void emptyClick(View view) {
    }

    /**
     * Top-level navigation. It creates the menu fragment, remembers it as mCurrentMenuFragment and
     * shows it with the drawer icon and an emptied back stack.
     */
    @Override
    public void showDetails(MenuFragment fragment) {
        Ln.i(TAG, "Show details " + fragment);
        mCurrentMenuFragment = fragment.instantiate(this);
        showDetails(mCurrentMenuFragment, fragment.getTag(getResources()), true, true);
    }

    /**
     * The replace is wrapped in a Runnable so it can run now or after the drawer finishes closing.
     * Once the activity is finishing the Runnable does nothing, and any exception inside it is
     * logged instead of thrown.
     */
    private void showDetails(final Fragment fragment, final String tag, final boolean drawerIndicator,
                             final boolean resetBackStack) {
        final Runnable transaction = new Runnable() {
            @Override
            public void run() {
                final boolean finishing = isFinishing();
                try {
                    if (!finishing) {
                        final FragmentManager manager = getSupportFragmentManager();
                        final FragmentTransaction ft = manager.beginTransaction();
                        if (fragment instanceof VideoInfoFragment) {
                            // The order is enter, exit, pop enter, pop exit. Details zoom in when
                            // shown, the fragment coming back on pop zooms out, and the fragments
                            // leaving fade.
                            ft.setCustomAnimations(R.anim.zoom_in, R.anim.fade_out, R.anim.zoom_out, R.anim.fade_out);
                        }
                        ft.replace(R.id.host, fragment, tag);
                        // The pop is queued before this transaction's commit, so it runs first and
                        // removes every earlier entry without undoing this replace. Without a
                        // reset, the replace is recorded under the tag, which
                        // onOptionsItemSelected later reads as the entry name.
                        if (resetBackStack) {
                            manager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                        } else {
                            ft.addToBackStack(tag);
                        }
                        // A plain commit after onSaveInstanceState throws, so in that window the
                        // transaction is committed allowing the state to be lost.
                        if (mStateSaved) {
                            ft.commitAllowingStateLoss();
                        } else {
                            ft.commit();
                        }

                        if ((fragment != null) && (fragment instanceof TitledFragment)) {
                            ((TitledFragment) fragment).updateActionBar(getSupportActionBar());
                        }

                        mCurrentFragmentTag = fragment != null ? fragment.getTag() : null;
                        mDrawerToggle.setDrawerIndicatorEnabled(drawerIndicator);
                    }
                } catch (Exception ex) {
                    Ln.e(TAG, ex.getMessage(), ex);
                }
            }
        };

        // Any loading or retry overlay from the previous screen is hidden before the switch.
        showLoading(false);
        showRetry(false, null);

        // While the drawer is open, the switch waits for onDrawerClosed; a second call before it
        // closes replaces the first pending transaction.
        if (!mDrawerLayout.isDrawerOpen(mMenu)) {
            transaction.run();
        } else {
            mDrawerLayout.closeDrawer(mMenu);
            mPendingTransaction = transaction;
        }
    }

    /**
     * Secondary navigation. It uses the fragment's class name as tag, keeps the Up arrow and
     * pushes the fragment onto the back stack so that back returns to the previous screen.
     */
    @Override
    public void showDetails(Fragment fragment) {
        Ln.i(TAG, "Show details " + fragment);
        showDetails(fragment, fragment.getClass().getName(), false, false);
    }

    /**
     * The cast requires that every fragment placed in the host container is a BaseFragment. An
     * empty container gives null.
     */
    private BaseFragment getCurrentContentFragment() {
        return (BaseFragment) getSupportFragmentManager().findFragmentById(CONTENT_FRAGMENT_ID);
    }

    /**
     * Unchecks each Checkable direct child of mMenuHost, then checks the view that findViewWithTag
     * finds in the subtree, if there is one and it is Checkable. Finally it sets the drawer
     * indicator for that tag.
     */
    @Override
    public void updateMenuState(String tag) {
        View menuButton = mMenuHost.findViewWithTag(tag);
        for (int i = 0; i < mMenuHost.getChildCount(); i++) {
            View child = mMenuHost.getChildAt(i);

            if (child instanceof Checkable) {
                ((Checkable) child).setChecked(false);
            }
        }
        if (menuButton != null) {
            if (menuButton instanceof Checkable) {
                ((Checkable) menuButton).setChecked(true);
            }
        }
        mDrawerToggle.setDrawerIndicatorEnabled(isTopLevelFragment(tag));
    }

    @Override
    public void updateDrawerToggleState(String tag) {
        // Does nothing while the toggle is still null. After switching the indicator, it resyncs
        // the toggle and invalidates the toolbar so the new icon is drawn.
        if (mDrawerToggle != null) {
            final boolean topLevel = isTopLevelFragment(tag);
            mDrawerToggle.setDrawerIndicatorEnabled(topLevel);
            mDrawerToggle.syncState();
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                toolbar.invalidate();
            }
        }
    }

    /**
     * Null, a logout, clears the cache and flags an update without reloading. A user that is not
     * equal to the cached one cancels any running subscription validation, is cached, flags an
     * update and makes the current content fragment request its data. An equal user changes
     * nothing here. In every case the drawer header is switched to match.
     */
    private void updateMenuUser(User user) {
        if (user == null) {
            mCachedUser = null;
            setShouldUpdateState(true);
        } else if (!user.equals(mCachedUser)) {
            SubscriptionValidator.instance().cancelValidation();
            mCachedUser = user;
            setShouldUpdateState(true);
            BaseFragment f = getCurrentContentFragment();
            if (f != null) {
                f.requestData();
            }
        }

        switchLoginMode(user);
    }

    /**
     * Switch between anonymous user and regular user.
     *
     * @param user new user.
     */
    private void switchLoginMode(User user) {
        // A non-null user who is not logged in is treated the same as no user.
        final boolean isUserLoggedIn = user != null && user.isLoggedIn();

        if (isUserLoggedIn) {
            // Shows "+" followed by the partner id as formatted by Utils.formatMtsPhone.
            mUserName.setText(String.format("+%s", Utils.formatMtsPhone(String.valueOf(user.getPartnerId()))));
            mUserGroup.setVisibility(View.VISIBLE);
            mLoginView.setVisibility(View.GONE);
        } else {
            mUserName.setText(null);
            mUserGroup.setVisibility(View.GONE);
            mLoginView.setVisibility(View.VISIBLE);
        }

        // Watch-later, bought, active subscriptions and their divider are visible only to a
        // logged-in user.
        ViewUtils.setVisible(isUserLoggedIn, mMenuHost.findViewById(R.id.menu_watchlater),
                mMenuHost.findViewById(R.id.menu_bought),
                mMenuHost.findViewById(R.id.menu_active_subscriptions),
                mMenuHost.findViewById(R.id.menu_divider));
    }

    /**
     * Called from onActivityResult and from the validation broadcast. It clears the update flag
     * and asks Api to request video info again.
     */
    private void onSuccessPurchase() {
        setShouldUpdateState(false);
        Api.getInstance().setShouldRequestVideoInfo(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mWifiBroadcastReceiver);
    }

    @Override
    public void showNetworkError(final boolean show) {
        // Showing always applies. Hiding applies only when the bar is already not visible or Api
        // reports a connection. So with the bar up and Api still disconnected, a hide request such
        // as a Wi-Fi connect event leaves the bar on screen.
        if (show ||
                (mNotificationBar.getVisibility() != View.VISIBLE) ||
                Api.isConnected()
                ) {
            mNotificationBar.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void showLoading(boolean show) {
        mLoading.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    public void showRetry(final boolean show, final Runnable callback) {
        // Each call, including a hide, installs a new click listener that replaces the previous
        // one. A null callback makes the button do nothing.
        mRetry.setVisibility(show ? View.VISIBLE : View.GONE);
        mRetryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    callback.run();
                }
            }
        });
    }

    @Override
    public boolean shouldUpdateState() {
        return mShouldUpdateState;
    }

    private void setShouldUpdateState(boolean shouldUpdateState) {
        mShouldUpdateState = shouldUpdateState;
    }

    @Override
    public void showLogin() {
        // The login result comes back to onActivityResult under REQUEST_CODE_AUTH.
        startActivityForResult(new Intent(MainActivity.this, AuthActivity.class), REQUEST_CODE_AUTH);
    }

    @Override
    public void startPurchase(Parcelable product, Bundle args) {
        // Only a logged-in user reaches PurchaseActivity, with the product and args in the
        // "product" and "args" extras. Anyone else is sent to login instead.
        User user = Api.getInstance().getUser();
        if (user != null && user.isLoggedIn()) {
            Intent intent = new Intent(MainActivity.this, PurchaseActivity.class);
            intent.putExtra("product", product);
            intent.putExtra("args", args);
            startActivityForResult(intent, REQUEST_CODE_PURCHASE);
        } else {
            showLogin();
        }
    }

    @Override
    public Parcelable getLastPurchase() {
        return lastPurchase;
    }

    @Override
    public void setLastTvPurchase(TvPackage tvPackage, TvChannel tvChannel) {
        // The pair is stored only when both parts are present; if either is null the stored
        // purchase is cleared.
        if (tvPackage == null || tvChannel == null) {
            lastTvPurchase = null;
        } else {
            lastTvPurchase = Pair.create(tvPackage, tvChannel);
        }
    }

    @Override
    public Pair<TvPackage, TvChannel> getLastTvPurchase() {
        return lastTvPurchase;
    }

    @Override
    public void setLastPurchase(Parcelable lastPurchase) {
        this.lastPurchase = lastPurchase;
    }

    @Override
    public ActionBar getActivityActionBar() {
        return getSupportActionBar();
    }

    @Override
    public void onBackPressed() {
        // Overlays are hidden before anything else. An open drawer is then closed, and nothing
        // more happens.
        showLoading(false);
        showRetry(false, null);

        if (mDrawerLayout.isDrawerOpen(mMenu)) {
            mDrawerLayout.closeDrawer(mMenu);
        } else {
            // Computed before popping, from the last top-level fragment, not from the fragment
            // currently on screen.
            final boolean isFromHome =
                    mCurrentMenuFragment != null
                            && MenuFragment.HOME.getTag(getResources()).equals(mCurrentMenuFragment.getTag());

            // When nothing could be popped, any screen other than home goes to home, and home
            // finishes the activity. While mStateSaved is set this whole step is skipped, so back
            // only hides overlays and closes the drawer.
            if (!mStateSaved && !getSupportFragmentManager().popBackStackImmediate()) {
                if (!isFromHome) {
                    showDetails(MenuFragment.HOME);
                } else {
                    finish();
                }
            }
        }
        // popBackStackImmediate has already run, so the indicator reflects the fragment now
        // visible.
        mDrawerToggle.setDrawerIndicatorEnabled(isTopLevelFragment());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // From here until onResume, transactions commit allowing state loss and back does not pop.
        mStateSaved = true;
        outState.putBoolean(EXTRA_UPDATE_STATE, mShouldUpdateState);
        outState.putParcelable(EXTRA_CACHED_USER, mCachedUser);
        outState.putString(EXTRA_CURRENT_FRAGMENT, mCurrentFragmentTag);
        outState.putParcelable(EXTRA_LAST_PURCHASE, lastPurchase);
        outState.putBoolean(EXTRA_LAST_NETWORK_STATE, isNetworkConnected);
        // The TV purchase is stored as its two parts, and only when one is set.
        if (lastTvPurchase != null) {
            outState.putParcelable(EXTRA_LAST_TV_PURCHASE_CHANNEL, lastTvPurchase.second);
            outState.putParcelable(EXTRA_LAST_TV_PURCHASE_PACKAGE, lastTvPurchase.first);
        }
        // Text in an open search view is kept so that init and onPrepareOptionsMenu can reopen it
        // with the same query.
        if (this.isSearchViewExpanded()) {
            String queryText = mSearchView.getQuery().toString();
            outState.putString(EXTRA_SEARCH_QUERY, queryText);
        }

        // putFragment throws when the fragment is not in the manager; ignore it.
        try {
            getSupportFragmentManager().putFragment(outState, CURRENT_FRAGMENT, mCurrentMenuFragment);
        } catch (RuntimeException ignored) {
        }
    }

    private void init(Bundle savedInstanceState) {

        // A fresh start shows home. A recreated activity restores the query, update flag, cached
        // user, top-level fragment and current tag, while the fragments the FragmentManager
        // restored stay on screen. In both cases the launch intent then goes to Navigation.
        if (savedInstanceState == null) {
            showDetails(MenuFragment.HOME);
        } else {
            mQueryText = savedInstanceState.getString(EXTRA_SEARCH_QUERY);
            mShouldUpdateState = savedInstanceState.getBoolean(EXTRA_UPDATE_STATE);
            mCachedUser = savedInstanceState.getParcelable(EXTRA_CACHED_USER);
            // getFragment returns the instance the manager restored under the key that putFragment
            // used.
            mCurrentMenuFragment = getSupportFragmentManager()
                    .getFragment(savedInstanceState, CURRENT_FRAGMENT);
            mCurrentFragmentTag = savedInstanceState.getString(EXTRA_CURRENT_FRAGMENT);
        }
        Navigation.handleIntent(this, getIntent());
    }

    /**
     * Listens for the app's validation action. onReceive does not inspect the intent, so every
     * such broadcast counts as a successful purchase.
     */
    private void registerValidationReceiver() {
        final IntentFilter validationFilter =
                new IntentFilter();
        validationFilter.addAction("net.obretro.application.validation_action");
        registerReceiver(validationReceiver, validationFilter);
    }


    /**
     * Listens for two Wi-Fi broadcasts. For STATE_CHANGE, the isConnected value of the attached
     * NetworkInfo is used. For supplicant CONNECTION_CHANGE, a boolean extra is used, and it
     * counts as false when missing.
     */
    private void registerWifiReceiver() {
        IntentFilter networkIntentFilter = new IntentFilter();
        networkIntentFilter.addAction("android.net.wifi.STATE_CHANGE");
        networkIntentFilter.addAction("android.net.wifi.supplicant.CONNECTION_CHANGE");

        mWifiBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                if ("android.net.wifi.STATE_CHANGE".equals(action)) {
                    NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                    boolean connected = info.isConnected();
                    onConnectionStateChanged(connected);
                } else if ("android.net.wifi.supplicant.CONNECTION_CHANGE".equals(action)) {
                    boolean connected = intent.getBooleanExtra(WifiManager.EXTRA_SUPPLICANT_CONNECTED, false);
                    onConnectionStateChanged(connected);
                }
            }
        };
        registerReceiver(mWifiBroadcastReceiver, networkIntentFilter);
    }

    private void onConnectionStateChanged(boolean connected) {
        // Every event updates the error bar, but the content fragment reloads only when the state
        // changes. Starting from false, a connected event reloads the fragment and stores true,
        // and a repeated connected event only touches the bar.
        showNetworkError(!connected);

        if (connected != isNetworkConnected) {
            isNetworkConnected = connected;

            // Only the currently displayed content fragment is reloaded.
            BaseFragment current = getCurrentContentFragment();
            if (current != null) {
                current.requestData();
            }
        }
    }

    /**
     * Resets an action bar to a plain title: the custom view and home icon are turned off, the
     * title is shown and the icon is set to the transparent colour resource.
     */
    public static void clearActionBar(final ActionBar actionBar, final CharSequence title) {
        actionBar.setDisplayShowCustomEnabled(false);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(title);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setIcon(android.R.color.transparent);
    }

    /**
     * Acts only when the search view is expanded. The flag is stored before collapsing, because
     * collapsing calls onMenuItemActionCollapse, which reads the flag and then resets it.
     */
    private void collapseSearchView(boolean preventExitFromFragment) {
        if (this.isSearchViewExpanded()) {
            mPreventExitFromFragment = preventExitFromFragment;
            MenuItemCompat.collapseActionView(mSearchItem);
        }
    }

    /**
     * False until onCreateOptionsMenu has set mSearchView.
     */
    private boolean isSearchViewExpanded() {
        return mSearchView != null && MenuItemCompat.isActionViewExpanded(mSearchItem);
    }

    /**
     * Inflates the menu and connects the search action view to the SearchManager's searchable info
     * for this activity. One SearchListener handles close, focus and expand/collapse events.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);

        mSearchItem = menu.findItem(R.id.menu_search);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);

        mSearchView = (SearchView) MenuItemCompat.getActionView(mSearchItem);
        mSearchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        mSearchView.setQueryRefinementEnabled(true);

        SearchListener listener = new SearchListener();
        mSearchView.setOnCloseListener(listener);
        mSearchView.setOnQueryTextFocusChangeListener(listener);
        MenuItemCompat.setOnActionExpandListener(mSearchItem, listener);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Restores the saved search text once: the item is expanded, the query is set without
        // submitting, and the field is cleared so later menu preparations leave the search alone.
        if (mQueryText != null) {
            mSearchItem.expandActionView();
            mSearchView.setQuery(mQueryText, false);
            mQueryText = null;
        }
        return super.onPrepareOptionsMenu(menu);
    }

    private void doSearch(String query) {
        // Queries shorter than two characters are ignored. "a" has length 1 and does nothing,
        // while "ab" searches.
        final boolean inputIsValid = !TextUtils.isEmpty(query) && query.length() > 1;
        if (inputIsValid) {
            SearchFragment search = (SearchFragment) getSupportFragmentManager()
                    .findFragmentByTag(TAG_SEARCH);

            // Passing true keeps the collapse handler from leaving the search screen this search
            // is about to use.
            collapseSearchView(true);

            // A visible search screen reruns the query through Api into that fragment's callback,
            // with loading and retry enabled and 0 as the second argument. Otherwise a new search
            // fragment is pushed onto the back stack under TAG_SEARCH.
            if (search != null && search.isVisible()) {
                Analytics.getInstance().sendEvent(Analytics.Category.Search, Analytics.Action.Source, getTitle().toString());
                Api.getInstance()
                        .withCallbacks(search.getApiCallback())
                        .showLoading()
                        .shouldShowRetry()
                        .doSearch(query, 0);
            } else {
                showDetails(SearchFragment.newInstance(this, query),
                        TAG_SEARCH, false, false);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Looked up first because both request codes may change the pending action of the details
        // fragment.
        Fragment f = getSupportFragmentManager().findFragmentByTag(VideoInfoFragment.TAG);

        if (requestCode == REQUEST_CODE_AUTH) {
            // A failed login drops any pending purchase: pending action 4 is removed from the
            // details fragment, and both stored purchases are cleared. A missing connection also
            // shows the error bar.
            if (resultCode == AuthActivity.RESULT_FAILED) {
                if (data.getIntExtra(AuthActivity.EXTRA_ERROR_CODE, 0) == Api.ERR_NO_INTERNET_CONNECTION) {
                    showNetworkError(true);
                }
                removePendingPurchaseAction(f);
                setLastPurchase(null);
                setLastTvPurchase(null, null);
            }
        } else if (requestCode == REQUEST_CODE_PURCHASE) {
            // Result 1 adds pending action 4 to the details fragment and opens login. Result 2
            // runs onSuccessPurchase. Results 3 and 0 clear the stored purchases and remove the
            // pending action. Any other code changes nothing.
            if (resultCode == 1) {
                if (f != null) {
                    ((VideoInfoFragment) f).addPendingAction(4);
                }
                showLogin();
            } else if (resultCode == 2) {
                this.onSuccessPurchase();
            } else if (resultCode == 3 ||
                    resultCode == 0) {
                setLastPurchase(null);
                setLastTvPurchase(null, null);
                removePendingPurchaseAction(f);
            }
        }
    }

    /**
     * Accepts null or any fragment; only a VideoInfoFragment is changed.
     */
    private void removePendingPurchaseAction(Fragment f) {
        if (f instanceof VideoInfoFragment) {
            ((VideoInfoFragment) f).removePendingAction(4);
        }
    }

    private class SearchListener implements SearchView.OnCloseListener,
            View.OnFocusChangeListener, MenuItemCompat.OnActionExpandListener {

        @Override
        public boolean onClose() {
            // Returning false lets SearchView apply its default close behaviour.
            return false;
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // Focusing the search field closes the drawer.
            if (hasFocus) {
                mDrawerLayout.closeDrawer(mMenu);
            }
        }

        @Override
        public boolean onMenuItemActionExpand(MenuItem item) {
            // Fills the search field with the "query" argument of the current content fragment
            // when that fragment has arguments. Returning true lets the expansion go ahead.
            BaseFragment contentFragment = getCurrentContentFragment();
            if (contentFragment != null) {
                Bundle arguments = contentFragment.getArguments();
                if (arguments != null) {
                    String queryTitle = arguments.getString("query");

                    mSearchView.setQuery(queryTitle, false);
                }
            }
            return true;
        }

        @Override
        public boolean onMenuItemActionCollapse(MenuItem item) {
            // On a visible search screen, collapsing acts as back unless doSearch asked to stay.
            // Otherwise the action bar icon becomes the toolbar logo on the home root, meaning
            // home is the top-level fragment and the back stack is empty, and resource 0 anywhere
            // else.
            int resId = 0;

            final String tag = mCurrentMenuFragment != null ? mCurrentMenuFragment.getTag() : null;
            final boolean isHome = MenuFragment.HOME.getTag(getResources()).equals(tag);
            final boolean isRoot = getSupportFragmentManager().getBackStackEntryCount() == 0;
            if (isHome && isRoot) {
                resId = R.drawable.ic_toolbar_logo;
            }
            Fragment search = getSupportFragmentManager().findFragmentByTag(TAG_SEARCH);
            boolean isSearchFragmentVisible = false;
            if (search != null
                    && search.isVisible()) {
                isSearchFragmentVisible = true;
            }
            if (isSearchFragmentVisible
                    && !mPreventExitFromFragment) {
                onBackPressed();
            } else {
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) {
                    actionBar.setIcon(resId);
                }
            }
            mPreventExitFromFragment = false;

            return true;
        }
    }

    /**
     * Refreshes the search view's suggestion cursor when the provider reports a change to a URI
     * that URI_MATCHER maps to 2. Nothing happens while the drawer is visible. changeCursor closes
     * the previous cursor.
     */
    private class SuggestionContentObserver extends ContentObserver {
        public SuggestionContentObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            if (uri != null) {
                switch (SuggestionsProvider.URI_MATCHER.match(uri)) {
                    case 2:
                        if (!mDrawerLayout.isDrawerVisible(mMenu)) {
                            mSearchView.getSuggestionsAdapter().changeCursor(getContentResolver()
                                    .query(SuggestionsProvider.ALL_OBRETRO_SUGGESTIONS_URI, null, null, null, null));
                        }
                        break;
                }
            }
        }
    }

    private class ValidationReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(@NonNull final Context context, @NonNull final Intent intent) {
            onSuccessPurchase();
        }
    }

    /**
     * Drawer toggle that also runs the transaction deferred by showDetails and handles the
     * keyboard around the search view.
     */
    private class MainActionBarDrawerToggle extends ActionBarDrawerToggle {

        private InputMethodManager mInputMethodManager;
        /**
         * Limits hiding the keyboard to once per drawer interaction. It is set back to true every
         * time the drawer closes.
         */
        private boolean mShouldHideKeyboard;

        public MainActionBarDrawerToggle(Activity activity, DrawerLayout drawerLayout, int openDrawerContentDescRes, int closeDrawerContentDescRes) {
            super(activity, drawerLayout, openDrawerContentDescRes, closeDrawerContentDescRes);

            this.mInputMethodManager = (InputMethodManager) MainActivity.this.getSystemService(Activity.INPUT_METHOD_SERVICE);
            this.mShouldHideKeyboard = true;
        }


        @Override
        public void onDrawerClosed(View drawerView) {
            // Runs the deferred transaction only after the drawer has fully closed, then clears it
            // so it runs once.
            if (mPendingTransaction != null) {
                mPendingTransaction.run();
                mPendingTransaction = null;
            }
            // If search is still expanded, the soft keyboard is toggled and the search view is
            // expanded again.
            if (isSearchViewExpanded()) {
                mInputMethodManager.toggleSoftInputFromWindow(mSearchView.getWindowToken(), 0, 0);
                mSearchView.onActionViewExpanded();
            }
            mShouldHideKeyboard = true;
        }

        @Override
        public void onDrawerStateChanged(int newState) {
            super.onDrawerStateChanged(newState);
            // The first drag that starts while search is open hides the keyboard; later state
            // changes skip it until the drawer closes.
            if ((newState == DrawerLayout.STATE_DRAGGING) && isSearchViewExpanded() && mShouldHideKeyboard) {
                mInputMethodManager.hideSoftInputFromWindow(mSearchView.getWindowToken(), 0);
                mShouldHideKeyboard = false;
            }
        }
    }
}
