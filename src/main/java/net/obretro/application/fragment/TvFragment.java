/*
 * Shows TV packages as collapsible sections of a channel grid, with a favourites section on top
 * for a logged-in user, and sends each channel tap to playback, login or purchase. onResume and
 * user changes clear the cached data and queue requests for favourites, packages and
 * subscriptions. onReceive handles each result and rebuilds the adapter when packages arrive. A
 * channel picked before login is kept in the host callback, and onReceive resumes it once a
 * logged-in user is present. Expanded package ids and the last tapped position live in State,
 * which is parcelled across recreation and reapplied after packages load.
 */
package net.obretro.application.fragment;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kz.mobikino.app.R;

import net.obretro.api.Api;
import net.obretro.api.DataType;
import net.obretro.api.DomainUtils;
import net.obretro.api.RequestBuilder;
import net.obretro.api.model.Subscription;
import net.obretro.api.model.SubscriptionList;
import net.obretro.api.model.Tariff;
import net.obretro.api.model.TvChannel;
import net.obretro.api.model.TvChannelsList;
import net.obretro.api.model.TvPackage;
import net.obretro.api.model.TvPackageList;
import net.obretro.api.model.TvPackageStatus;
import net.obretro.api.model.User;
import net.obretro.application.purchase.SubscriptionValidator;
import net.obretro.application.purchase.utils.PurchaseUtils;
import net.obretro.application.utils.Utils;
import net.obretro.application.utils.ViewUtils;
import net.obretro.application.view.SectionedGridView;
import net.obretro.application.view.adapter.TvSectionedGridAdapter;
import net.obretro.player.utils.Player;
import net.obretro.utils.Analytics;
import net.obretro.utils.Ln;

public class TvFragment extends BaseFragment
                        implements TvSectionedGridAdapter.TvPackageEventListener, Api.UserListener, AdapterView.OnItemClickListener {

    private static final String TAG = TvFragment.class.getSimpleName();

    private static final String EXTRA_PACKAGES = "packages";
    private static final String EXTRA_GRID_STATE = "state";
    /**
     * Number of rows a collapsed section shows; createAdapter hands it to every new adapter.
     */
    private static final int COLLAPSED_SECTION_ROWS_LIMIT = 2;

    /**
     * Package-private rather than private so the view injector can assign it.
     */
    @InjectView(R.id.grid)
    SectionedGridView mGridView;

    private TvSectionedGridAdapter mAdapter;
    /**
     * Packages restored from the saved bundle. Null makes requestData fetch from the API; non-null
     * makes it rebuild the adapter from this list without a request.
     */
    private List<TvSectionedGridAdapter.CollapsibleTvPackage> mData;

    /**
     * Set only when a SUBSCRIPTIONS_INFO result arrives. Until then, onPackageStatusRequest
     * answers nothing.
     */
    private SubscriptionList subscriptionList;

    @InjectView(R.id.empty_text)
    TextView mEmptyView;

    /**
     * Replaced by the parcelled copy in onCreateView when there is saved state.
     */
    private State state = new State();

    /**
     * Kept because favourites can arrive before packages, when no adapter exists yet; prepareData
     * adds them again to each new adapter.
     */
    private List<TvChannel> favoriteChannels;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Takes back what onSaveInstanceState wrote under the same two keys.
        if (savedInstanceState != null) {
            mData = savedInstanceState.getParcelableArrayList(EXTRA_PACKAGES);
            state = savedInstanceState.getParcelable(EXTRA_GRID_STATE);
        }

        View root = inflater.inflate(R.layout.tv_channels, container, false);
        // Must run before setupViews, which uses mGridView.
        ButterKnife.inject(this, root);

        setupViews();

        return root;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Paired with the removal in onStop, so onUserUpdated reloads data only between start and
        // stop.
        Api.getInstance().addUserListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();

        Api.getInstance().removeUserListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Every resume drops mData and favourites, so packages are fetched anew rather than reused
        // from the restored list.
        invalidateData();
    }

    /**
     * The first post lets the grid take the adapter set in updateViews before saved packages are
     * expanded. The second post scrolls only after that expansion has changed item positions, so
     * the saved position points at the same place.
     */
    private void restoreState() {
        if (mAdapter != null) {
            mGridView.post(new Runnable() {
                @Override
                public void run() {
                    mAdapter.restoreState(state.expandedPackages);

                    mGridView.post(new Runnable() {
                        @Override
                        public void run() {
                            mGridView.smoothScrollToPosition(state.lastVisibleChannel);
                        }
                    });
                }
            });
        }
    }

    @Override
    public void onUserUpdated(User user) {
        Ln.d(TAG, "onUserUpdated(%s)", String.valueOf(user));

        invalidateData();
    }

    /**
     * Clearing mData is what sends requestData down the fetch branch instead of the rebuild
     * branch.
     */
    private void invalidateData() {
        mData = null;
        favoriteChannels = null;
        requestData();
    }

    private void setupViews() {
        mGridView.setOnItemClickListener(this);
    }

    /**
     * An unavailable channel leads to login when there is no user and to purchase otherwise.
     */
    private void onChannelSelected(TvPackage tvPackage, TvChannel channel) {
        if (channel.isAvailable()) {
            playChannel(channel);
        } else {
            if (Api.getInstance().getUser() == null) {
                startLogin(tvPackage, channel);
            } else {
                startPurchase(tvPackage, channel);
            }
        }
    }

    /**
     * The package and channel stay in the callback, so onReceive can select them again once a
     * logged-in user's data arrives.
     */
    private void startLogin(TvPackage tvPackage, TvChannel lastPurchase) {
        mCallback.showLogin();
        mCallback.setLastTvPurchase(tvPackage, lastPurchase);
    }

    /**
     * The subscription is picked for this channel, while the purchase screen receives a copy of
     * the whole list. putParcelableArrayList needs an ArrayList, which is why a new one is built.
     * Clearing mData makes the next requestData fetch rather than rebuild.
     */
    private void startPurchase(TvPackage tvPackage, TvChannel channel) {
        Subscription subscription = DomainUtils.getSubscriptionForTv(channel, subscriptionList.getSubscriptions());
        List<Subscription> subscriptions = new ArrayList<Subscription>();
        subscriptions.addAll(subscriptionList.getSubscriptions());

        Bundle args = new Bundle();
        args.putParcelableArrayList("subscriptionList", (ArrayList<Subscription>) subscriptions);

        mCallback.startPurchase(subscription, args);
        mData = null;
    }

    /**
     * Clearing the saved pair keeps onReceive from reopening login or purchase for a channel that
     * is already playing.
     */
    private void playChannel(TvChannel channel) {
        // clean current saved tv purchase request
        mCallback.setLastTvPurchase(null, null);
        Player.with(getActivity()).channel(channel.getId()).play();
    }

    /**
     * High-density screens get big images. The grid is passed as the parent view, and this
     * fragment receives package events for expand, collapse, status and purchase.
     */
    private TvSectionedGridAdapter createAdapter() {
        boolean useBigImages = Utils.isHighDensityScreen(getActivity());
        TvSectionedGridAdapter adapter = new TvSectionedGridAdapter(getActivity());
        adapter.setUseBigImage(useBigImages);
        adapter.setParentView(mGridView);
        adapter.setCollapsedSectionSize(COLLAPSED_SECTION_ROWS_LIMIT);
        adapter.setListener(this);
        return adapter;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // A null list is stored when no adapter exists yet.
        outState.putParcelableArrayList(EXTRA_PACKAGES, mAdapter == null ? null : mAdapter.getData());

        if (state.lastVisibleChannel < 0) {
            // no position recorded yet, fall back to the first visible one
            int position = mGridView.getFirstVisiblePosition();
            state.setLastVisibleChannel(position);
        }

        outState.putParcelable(EXTRA_GRID_STATE, state);
    }

    /**
     * With no cached data, it queues one request chain whose results reach onReceive: favourites
     * only for a logged-in user, then packages, then subscriptions. With cached data, it rebuilds
     * sections from mData and keeps each package's collapsed flag, with no network call.
     */
    @Override
    public void requestData() {
        super.requestData();

        if (mData == null) {
            RequestBuilder builder = Api.getInstance().withCallbacks(getApiCallback()).showLoading();

            User user = Api.getInstance().getUser();

            if (user != null && user.isLoggedIn()) {
                builder.getUserTvFavorites();
                builder.invalidateByTypeAfter(DataType.FAVORITES_TV);
            }
            builder.getTvPackages(Collections.emptyList());
            builder.invalidateByTypeAfter(DataType.TV_PACKAGES);
            builder.getSubscriptionsInfo();

        } else {
            // No restoreState call on this path, so saved expansions are not reapplied here.
            mAdapter = createAdapter();

            for (TvSectionedGridAdapter.CollapsibleTvPackage collapsibleTvPackage : mData) {
                mAdapter.addSection(collapsibleTvPackage, collapsibleTvPackage.getChannels(), collapsibleTvPackage.isCollapsed());
            }

            updateViews();
        }
    }

    /**
     * While a subscription validation is active, the empty view shows a pending notice and the
     * result is not handled. Otherwise the empty view is hidden and reset to the no-results icon
     * and text, which updateViews shows only if the adapter ends up empty.
     */
    @Override
    public void onReceive(DataType dataType, Parcelable data, Bundle extras) {
        super.onReceive(dataType, data, extras);

        if (SubscriptionValidator.instance().isActiveValidation()) {
            ViewUtils.visible(mEmptyView);
            mEmptyView.setCompoundDrawables(null, getResources().getDrawable(R.drawable.ic_pending),null, null);
            mEmptyView.setText(R.string.video_not_available_pending);
        } else {
            ViewUtils.gone(mEmptyView);

            mEmptyView.setCompoundDrawables(null, getResources().getDrawable(R.drawable.no_films),null, null);
            mEmptyView.setText(R.string.no_search_results);

            switch (dataType) {
                case TV_PACKAGES:
                    TvPackageList packages = (TvPackageList) dataType.getData(data);
                    prepareData(packages.getPackages());
                    break;

                case FAVORITES_TV:
                    // A null list means there are no favourites, so the section is taken out.
                    TvChannelsList list = (TvChannelsList) data;
                    if (list != null) {
                        favoriteChannels = list.tvChannels;
                        setupFavoriteCategory(list.tvChannels);
                    } else {
                        removeFavoriteCategory();
                    }
                    break;

                case SUBSCRIPTIONS_INFO:
                    // The instanceof check also skips a null payload. Notifying redraws the grid
                    // now that onPackageStatusRequest can answer.
                    if (data instanceof SubscriptionList) {
                        subscriptionList = (SubscriptionList) data;

                        if (mAdapter != null)
                            mAdapter.notifyDataSetChanged();
                    }

                    break;
            }

            // This runs after every handled result. A channel saved before login is selected once,
            // then cleared, as soon as a logged-in user exists.
            User user = Api.getInstance().getUser();
            if (mCallback.getLastTvPurchase() != null && user != null && user.isLoggedIn()) {
                Pair<TvPackage, TvChannel> saved = mCallback.getLastTvPurchase();

                onChannelSelected(saved.first, saved.second);
                mCallback.setLastTvPurchase(null, null);
            }
        }
    }

    /**
     * The old adapter is detached before a new one is built. Favourites go in first at index 0,
     * and each package is then added collapsed at the current section count, so packages keep
     * their server order after it. restoreState then re-expands the packages recorded in State.
     */
    private void prepareData(List<TvPackage> packages) {
        if (packages == null) {
            mGridView.setAdapter(null);
        } else {
            if (mGridView.getAdapter() != null) {
                mGridView.setAdapter(null);
            }

            mAdapter = createAdapter();

            setupFavoriteCategory(favoriteChannels);

            for (TvPackage tvPackage : packages) {
                mAdapter.addSection(tvPackage.getId(), mAdapter.getPackages().size(), tvPackage, tvPackage.getChannels(), true);
            }

            updateViews();
            restoreState();
        }
    }

    /**
     * Any existing favourites section is removed first, so repeated results never stack up. The
     * header is a TvPackage built from the favourites title and the channel count. Without an
     * adapter nothing is added; prepareData handles that later through favoriteChannels.
     */
    private void setupFavoriteCategory(List<TvChannel> channels) {
        if (channels == null || channels.isEmpty()) {
            removeFavoriteCategory();
        } else {
            if (mGridView != null && mAdapter != null) {
                if (mAdapter.getSectionById(R.id.section_favorites) != null) {
                    mAdapter.removeSection(R.id.section_favorites);
                }

                TvPackage mockPackage = new TvPackage(getString(R.string.title_favorite), channels.size());
                mAdapter.addSection(R.id.section_favorites, 0, mockPackage, channels, true);
            }
        }
    }

    /**
     * Only acts when the grid has an adapter attached, which updateViews sets only when the
     * adapter has items.
     */
    private void removeFavoriteCategory() {
        if (mGridView != null && mGridView.getAdapter() != null) {
            mAdapter.removeSection(R.id.section_favorites);
        }
    }

    /**
     * With no items, the grid keeps whatever adapter and visibility it had, and only the empty
     * view is shown.
     */
    private void updateViews() {
        if (mAdapter.getCount() > 0) {
            mEmptyView.setVisibility(View.GONE);
            mGridView.setAdapter(mAdapter);
            mGridView.setVisibility(View.VISIBLE);
        } else {
            mEmptyView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Without a user, the package is remembered through setLastPurchase, not the TV channel pair.
     * With a user, the subscription is chosen from the package's first channel.
     */
    @Override
    public void onPackagePurchaseRequest(TvPackage tvPackage) {
        List<Subscription> subscriptions = new ArrayList<Subscription>();
        subscriptions.addAll(subscriptionList.getSubscriptions());

        if (Api.getInstance().getUser() == null) {
            mCallback.showLogin();
            mCallback.setLastPurchase(tvPackage);
        } else {
            Subscription subscription = DomainUtils.getSubscriptionForTv((TvChannel) tvPackage.getChannels().get(0), subscriptionList.getSubscriptions());

            Bundle args = new Bundle();
            args.putParcelableArrayList("subscriptionList", (ArrayList<Subscription>) subscriptions);

            mCallback.startPurchase(subscription, args);
            mData = null;
        }
    }

    @Override
    public void onPackageExpanded(TvPackage tvPackage) {
        // Recorded so restoreState re-expands this package after the next rebuild.
        state.setExpanded(tvPackage.getId(), true);
    }

    /**
     * If the grid is scrolled past the section's anchor, it first jumps to the anchor so the
     * shrinking section does not leave the view past its end. The collapse itself is posted, so it
     * runs after that selection is applied. State is updated at once.
     */
    @Override
    public void onPackageCollapsed(final TvSectionedGridAdapter.SectionCollapser collapser) {
        int anchor = collapser.getAnchor();
        if (mGridView.getFirstVisiblePosition() > anchor) {
            mGridView.setSelection(anchor);
        }

        mGridView.post(new Runnable() {
            @Override
            public void run() {
                collapser.collapse();
            }
        });
        state.setExpanded(collapser.mSection.getGroup().getId(), false);
    }

    /**
     * No callback is made while subscriptions are unknown, or when no tariff or subscription
     * matches. The favourites section is recognised by its title, the same string
     * setupFavoriteCategory gives its header, and is reported as not purchasable. The price joins
     * the tariff price and the currency, so price 500 with currency X gives "500 X".
     */
    @Override
    public void onPackageStatusRequest(TvPackage tvPackage, net.obretro.utils.Callback<TvPackageStatus> callback) {
        if (subscriptionList == null || subscriptionList.getSubscriptions() == null) {
            return;
        }

        if (tvPackage != null && tvPackage.getTitle().equalsIgnoreCase(getString(R.string.title_favorite))) {
            TvPackageStatus status = new TvPackageStatus();
            status.setCanPurchase(false);
            callback.call(status);
            return;
        }

        Tariff tariff = PurchaseUtils.getTariff(tvPackage, subscriptionList.getSubscriptions());
        int subscriptionId = PurchaseUtils.getSubscriptionId(tvPackage);
        Subscription subscription = DomainUtils.findById(subscriptionId, subscriptionList);
        if (tariff != null && tvPackage != null && subscription != null) {
            TvPackageStatus status = new TvPackageStatus();
            status.setId(tvPackage.getId());
            status.setPrice(String.format("%s %s", String.valueOf(tariff.price), subscription.currency));
            status.setCanPurchase(true);
            status.setPurchased(PurchaseUtils.isSubscriptionWithTariffPurchased(tariff.id, subscriptionList));
            status.setDescription(subscription.description);
            callback.call(status);
        }
    }

    @Override
    Analytics.View getAnalyticsScreenName() {
        return Analytics.View.Tv;
    }

    /**
     * Loading here is driven by onResume and onUserUpdated through invalidateData.
     */
    @Override
    protected boolean needRequestOnStart() {
        return false;
    }

    /**
     * The tapped position becomes the scroll target for restoreState. Items that are not a
     * TvChannel, or that have no group, are ignored.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (mAdapter != null) {
            Object channel = mAdapter.getItem(position);

            if (this.state != null) {
                this.state.lastVisibleChannel = position;
            }

            TvPackage tvPackage = mAdapter.getItemGroup(position);
            if (channel instanceof TvChannel && tvPackage != null) {
                onChannelSelected(tvPackage, (TvChannel) channel);
            }
        }
    }

    /**
     * Survives recreation as a parcel: the expanded package ids as an int array, then the
     * position. The constructor reads them in that same order.
     */
    public static final class State implements Parcelable {
        private final Set<Integer> expandedPackages;
        /**
         * Defaults to 0 in a new State; onItemClick overwrites it with the tapped position.
         */
        private int lastVisibleChannel;

        public State() {
            expandedPackages = new HashSet<Integer>();
        }

        public void setLastVisibleChannel(int lastVisibleChannel) {
            this.lastVisibleChannel = lastVisibleChannel;
        }

        public void setExpanded(int packageId, boolean expanded) {
            if (expanded) {
                expandedPackages.add(packageId);
            } else {
                expandedPackages.remove(packageId);
            }
        }

        public int describeContents() {
            return 0;
        }

        /**
         * A null array yields an empty set, so expandedPackages is never null after reading.
         */
        private Set<Integer> readSet(Parcel in) {
            Set<Integer> result = new HashSet<Integer>();
            int[] array = in.createIntArray();
            if (array != null) {
                for (int e : array) {
                    result.add(e);
                }
            }
            return result;
        }

        /**
         * HashSet order is arbitrary, which is harmless because readSet puts the values back into
         * a set.
         */
        public int[] writeSet(Set<Integer> set) {
            int[] array = new int[set.size()];
            int i = 0;
            for (Integer val : set) {
                array[i++] = val;
            }
            return array;
        }

        public void writeToParcel(Parcel dest, int flags) {
            dest.writeIntArray(writeSet(expandedPackages));
            dest.writeInt(lastVisibleChannel);
        }

        /**
         * The framework uses this to rebuild State from the bundle in onCreateView.
         */
        public static final Parcelable.Creator<State> CREATOR = new Parcelable.Creator<State>() {
            public State createFromParcel(Parcel source) {
                return new State(source);
            }

            public State[] newArray(int size) {
                return new State[size];
            }
        };

        protected State(Parcel in) {
            expandedPackages = readSet(in);
            lastVisibleChannel = in.readInt();
        }
    }
}
