/*
 * Shows the video list of a paid subscription, with a header that either offers purchase and
 * promo-code buttons or shows the subscription's expiry date. Loading the first page, or any page
 * while no subscription is known, also requests subscription info, and onReceive sends video pages
 * to the list and subscription info to updateSubscription. Purchases need a logged-in user:
 * without one the login screen opens and the action is queued, then replayed by updateSubscription
 * once subscription info arrives without an expiry date. A local broadcast from the filter screen
 * sets the category filter and reloads the list, and the options menu opens that filter screen.
 */
package net.obretro.application.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import kz.mobikino.app.R;

import net.obretro.api.Api;
import net.obretro.api.DataType;
import net.obretro.api.ModelUtils;
import net.obretro.api.model.Category;
import net.obretro.api.model.Configuration;
import net.obretro.api.model.Subscription;
import net.obretro.api.model.SubscriptionList;
import net.obretro.api.model.User;
import net.obretro.api.model.VideoList;
import net.obretro.application.utils.ViewUtils;
import net.obretro.utils.Analytics;
import net.obretro.utils.Condition;
import net.obretro.utils.Converter;
import net.obretro.utils.LangUtils;

public class ObretroPlusFragment extends VideoListFragment implements Api.UserListener
{
    private static final String EXTRA_SUBSCRIPTION_KEY = "subscription";
    private static final String EXTRA_CATEGORY_FILTER = "categoryFilter";

    /**
     * Pending-action ids stored through addPendingAction and replayed by processPendingActions.
     */
    private static final int ACTION_PURCHASE_STORE = 1;
    private static final int ACTION_PURCHASE_CODE = 2;

    @InjectView(R.id.obretro_plus_purchase_button)
    Button btnStore;
    @InjectView(R.id.code_button)
    Button btnCode;
    @InjectView(R.id.expiration)
    TextView expiration;

    /**
     * First subscription from the latest info response. It is null until that response arrives,
     * and it is cleared on logout or when a purchase is deferred for login.
     */
    private Subscription subscription;

    private BroadcastReceiver receiver;

    /**
     * Selected category id. showFilterFragment treats only positive values as a selection.
     */
    private int categoryFilter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // The header is inflated against the list so its layout parameters suit a ListView. It is
        // bound on its own because the buttons and the expiry text live in the header layout.
        View header = inflater.inflate(R.layout.obretro_plus_header, list(), false);
        list().addHeaderView(header);

        ButterKnife.inject(this, header);

        // Restores state after the views exist; onResume then applies the restored subscription to
        // the header.
        if(savedInstanceState != null) {
            subscription = savedInstanceState.getParcelable(EXTRA_SUBSCRIPTION_KEY);
            categoryFilter = savedInstanceState.getInt(EXTRA_CATEGORY_FILTER);
        }

        setHasOptionsMenu(true);
        
        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The receiver is created on attach and unregistered on detach, so filter results arrive
        // only while the fragment is attached.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only the first selected category is kept. The list reloads with it, and the
                // choice is reported to analytics.
                categoryFilter = LangUtils.first(intent.getIntegerArrayListExtra("selected")).intValue();
                getVideoList();
                trackAnalytics();
            }
        };

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver, new IntentFilter("net.obretro.filter.RESULT"));
    }

    @Override
    public void onDetach() {
        super.onDetach();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(EXTRA_SUBSCRIPTION_KEY, subscription);
        outState.putInt(EXTRA_CATEGORY_FILTER, categoryFilter);
    }

    @Override
    public void onResume() {
        // Refreshes the header each time the fragment resumes, and listens for user changes only
        // while resumed.
        super.onResume();
        updateSubscription();
        Api.getInstance().addUserListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        Api.getInstance().removeUserListener(this);
    }

    @OnClick(R.id.obretro_plus_purchase_button)
    void onPurchase(View view){
        // Hands the current subscription to the purchase flow as a one-element list with skip_init
        // set. Without a user, clearing subscription stops updateSubscription from acting until
        // fresh info arrives, and that fresh info then replays the queued action.
        if (checkIfLogged()) {
            Bundle args = new Bundle();
            args.putBoolean("skip_init", true);
            args.putParcelableArrayList("subscriptionList", new ArrayList<>(Collections.singletonList(subscription)));
            mCallback.startPurchase(subscription, args);
        }else {
            subscription = null;
            addPendingAction(ACTION_PURCHASE_STORE);
        }
    }

    @OnClick(R.id.code_button)
    void onCode(View view){
        if (checkIfLogged()) {
            Bundle args = new Bundle();
            // Same flow as onPurchase, but the promo_code flag is set instead of skip_init.
            args.putBoolean("promo_code", true);
            args.putParcelableArrayList("subscriptionList", new ArrayList<>(Collections.singletonList(subscription)));
            mCallback.startPurchase(subscription, args);
        }else {
            subscription = null;
            addPendingAction(ACTION_PURCHASE_CODE);
        }
    }

    /**
     * Opens the login screen as a side effect when no user is set.
     */
    private boolean checkIfLogged(){
        final boolean logged = Api.getInstance().getUser() != null ;
        if(!logged) mCallback.showLogin();
        return logged;
    }

    @Override
    public void onReceive(DataType dataType, Parcelable result, Bundle extras) {
        super.onReceive(dataType, result, extras);
        // SUBSCRIPTIONS carries a page of videos; SUBSCRIPTIONS_INFO carries the list whose first
        // subscription drives the header. Other types only reach super.
        switch (dataType){
            case SUBSCRIPTIONS:
                VideoList videos = (VideoList) result;
                updateVideos(videos);
                break;
            case SUBSCRIPTIONS_INFO:
                SubscriptionList list = dataType.getData(result);
                subscription = LangUtils.first(list.getSubscriptions());
                updateSubscription();
                break;
        }
    }

    private void updateSubscription() {
        if(subscription != null){
            String date = subscription.expirationDate;
            // A non-empty expiry date means the subscription is active: the buttons hide and the
            // date shows in the locale's medium format. Queued purchases are not replayed on this
            // branch.
            if(LangUtils.isNotEmpty(date)){
                ViewUtils.gone(btnStore,btnCode);
                Date d = ModelUtils.parseDate(date);
                DateFormat formatter = SimpleDateFormat.getDateInstance(DateFormat.MEDIUM);
                expiration.setText(getString(R.string.expiration_subscription, formatter.format(d)));
                ViewUtils.visible(expiration);
            }else {
                // With no expiry date the buttons come back and any purchase deferred for login is
                // replayed.
                ViewUtils.visible(btnStore,btnCode);
                processPendingActions();
            }
        }
    }

    @Override
    Analytics.View getAnalyticsScreenName() {
        return Analytics.View.ObretroPlus;
    }

    @Override
    protected void getVideoList(int offset) {
        // Example: at offset 0 both subscription info and videos are requested; at offset 20 with
        // a known subscription only videos are requested. Loading and retry indicators appear only
        // for the first page.
        if(subscription == null || offset == 0) Api.getInstance().withCallbacks(getApiCallback()).getSubscriptionsInfo();
        boolean firstPage = offset == 0;
        Api.getInstance().withCallbacks(getApiCallback()).showLoading(firstPage).shouldShowRetry(firstPage).getVideosBySubscriptions(offset, categoryFilter);
    }

    private void processPendingActions() {
        // Without a user both queued actions are dropped, so replaying them cannot reopen the
        // login screen.
        if(Api.getInstance().getUser() == null){
            removePendingAction(ACTION_PURCHASE_CODE);
            removePendingAction(ACTION_PURCHASE_STORE);
        }
        // The store purchase wins over the code when both are queued, and only one action runs per
        // call. The handlers ignore their view argument, so null is passed.
        if(hasPendingAction(ACTION_PURCHASE_STORE)){
            removePendingAction(ACTION_PURCHASE_STORE);
            onPurchase(null);
        }else if(hasPendingAction(ACTION_PURCHASE_CODE)){
            removePendingAction(ACTION_PURCHASE_CODE);
            onCode(null);
        }
    }

    @Override
    public void onUserUpdated(User user) {
        // On logout the header goes back to the purchase buttons and the expiry text hides. A
        // non-null user changes nothing here.
        if(user == null){
            subscription = null;
            ViewUtils.visible(btnStore,btnCode);
            ViewUtils.gone(expiration);
        }
    }

    private void trackAnalytics() {
        // Reports the click under this screen's name, with the Analytics view that getById finds
        // for the category id.
        Analytics.getInstance().sendEvent(Analytics.Category.Click.name(), getAnalyticsScreenName().name(), Analytics.View.getById(categoryFilter));
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.obretro_plus, menu);

        MenuItem searchItem = menu.findItem(R.id.menu_search);
        // Expands and then immediately collapses the search item; any exception from either call
        // is ignored.
        try{
            MenuItemCompat.expandActionView(searchItem);
            MenuItemCompat.collapseActionView(searchItem);
        }catch (Exception ignored) {}
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The obretro_plus menu item opens the filter screen; every other item goes to super.
        return R.id.obretro_plus == item.getItemId() ? showFilterFragment() : super.onOptionsItemSelected(item);
    }

    private boolean showFilterFragment() {
        // The filter screen lists the allowed categories, preselects the current filter only when
        // it is positive, and turns each Category into a Source built from its id and title.
        mCallback.showDetails(new FilterFragment.Builder()
                .filters(getAvailableCategories())
                .selected(categoryFilter > 0 ? Collections.singletonList(categoryFilter) : Collections.<Integer>emptyList())
                .title(getString(R.string.title_category))
                .converter(new Converter<Category, FilterFragment.Source>() {
                    @Override
                    public FilterFragment.Source convert(Category from) {
                        return new FilterFragment.Source(from.id, from.title);
                    }
                }).build(getActivity()));
        return true;
    }

    private List<Category> getAvailableCategories() {
        // Only films, series, cartoons and TV shows from the configuration's categories are
        // offered for filtering.
        final List<Integer> available = Arrays.asList(Configuration.FILMS, Configuration.SERIES, Configuration.CARTOONS, Configuration.TV_SHOWS);
        return LangUtils.filter(Api.getInstance().getConfiguration().getCategories(), new Condition<Category>() {
            @Override
            public boolean satisfied(Category candidate) {
                return available.contains(candidate.id);
            }
        });
    }
}
