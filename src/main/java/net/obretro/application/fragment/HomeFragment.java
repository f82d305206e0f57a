/*
 * Builds the home screen: a ListView whose header is an auto-advancing ad slider, followed by
 * horizontal rows for premieres, TV channels, films, series, cartoons, TV shows and collections.
 * Each row is a DigestItem with its own adapter, held in mItems. One batched Api request fetches
 * the data. onReceive stores each result in savedData, refills the matching rows through
 * setupDigest, setupPremieres or setupTv, and then rebuilds the list in updateList. mItems,
 * savedData and the adapters outlive view recreation, and the scroll and slider positions are
 * captured on pause and saved with the instance state. The slider advances through a delayed
 * handler message that is re-posted after each move and is removed while the slider is touched or
 * the fragment is paused.
 */
package net.obretro.application.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.Optional;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import kz.mobikino.app.R;

import net.obretro.api.Api;
import net.obretro.api.DataType;
import net.obretro.api.DomainUtils;
import net.obretro.api.RequestBuilder;
import net.obretro.api.model.Collection;
import net.obretro.api.model.Digest;
import net.obretro.api.model.DigestAd;
import net.obretro.api.model.Subscription;
import net.obretro.api.model.SubscriptionList;
import net.obretro.api.model.TvChannel;
import net.obretro.api.model.User;
import net.obretro.api.model.Video;
import net.obretro.api.model.VideoList;
import net.obretro.application.MainActivity;
import net.obretro.application.nav.Navigation;
import net.obretro.application.utils.Utils;
import net.obretro.application.view.ExtViewPager;
import net.obretro.application.view.adapter.AbsPagerAdapter;
import net.obretro.application.view.adapter.CollectionsHorizontalAdapter;
import net.obretro.application.view.adapter.DigestAdapter;
import net.obretro.application.view.adapter.DigestItem;
import net.obretro.application.view.adapter.ListAdapter;
import net.obretro.application.view.adapter.ReverseHolder;
import net.obretro.application.view.adapter.SliderAdapter;
import net.obretro.application.view.adapter.VideoGalleryAdapter;
import net.obretro.application.view.adapter.VideosByCategoryAdapter;
import net.obretro.application.view.animation.SliderTransformer;
import net.obretro.player.utils.Player;
import net.obretro.utils.Analytics;
import net.obretro.utils.LangUtils;
import net.obretro.utils.Ln;

public class HomeFragment extends BaseFragment {
    private static final String TAG = HomeFragment.class.getName();

    /**
     * Keys of mItems. For films, series, cartoons and TV shows, the value is also passed as the
     * category id to Digest.getVideosByCategory and MenuFragment.fromCatId, so changing one of
     * those four changes which category the row shows.
     */
    private static final int ITEM_PREMIERES = 101;
    private static final int ITEM_FILMS = 16;
    private static final int ITEM_TV = 23;
    private static final int ITEM_TV_SHOWS = 9;
    private static final int ITEM_CARTOONS = 6;
    private static final int ITEM_SERIES = 4;
    private static final int ITEM_COLLECTIONS = 103;

    private static final int MSG_NEXT_SLIDE = 5001;
    /**
     * 10 * 1000 ms gives one automatic slide every 10000 ms.
     */
    private static final long NEXT_SLIDE_DELAY = 10 * 1000; //10 seconds

    /**
     * Bundle keys read back in onCreateView when the state is restored.
     */
    private static final String EXTRA_SLIDER_POSITION_KEY = "sliderPosition";
    private static final String EXTRA_LIST_SCROLL_POSITION_KEY = "list_scroll";
    private static final String EXTRA_FIRST_ELEMENT_KEY = "first";
    private static final String EXTRA_LIST_KEY = "list";

    /**
     * Restoring pairs the i-th saved DigestItem with ITEM_TYPES[i], so this order must match the
     * order in which createDigestItems inserts into mItems (premieres, TV, films, series,
     * cartoons, TV shows, collections).
     */
    private static final int[] ITEM_TYPES = {ITEM_PREMIERES, ITEM_TV, ITEM_FILMS, ITEM_SERIES, ITEM_CARTOONS, ITEM_TV_SHOWS, ITEM_COLLECTIONS};

    private ListView mList;
    private ExtViewPager mSlider;
    private SliderAdapter mSliderAdapter;
    private DigestAdapter mDigestAdapter;

    /**
     * Insertion order is the row order that DigestAdapter receives and the order that
     * onSaveInstanceState writes.
     */
    private LinkedHashMap<Integer, DigestItem> mItems = new LinkedHashMap<Integer, DigestItem>();
    /**
     * Slider page captured in onPause; 0 makes updateSlider start from the middle page instead.
     */
    private int mSliderPosition;
    /**
     * Pixel offset of the first visible child's top edge, passed as the y argument of
     * setSelectionFromTop.
     */
    private int mListPosition;
    /**
     * Adapter position (headers included) of the first visible row; only values above 0 are
     * restored.
     */
    private int mFirstElementPosition;


    /**
     * The root view is the ListView itself. The slider is inflated here but is only attached as a
     * header by updateList, which runs now only if the rows already hold content and otherwise
     * waits for onReceive.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The saved list holds at most the seven entries of mItems, so indexing ITEM_TYPES by
        // position stays in range.
        if(savedInstanceState != null) {
            mSliderPosition = savedInstanceState.getInt(EXTRA_SLIDER_POSITION_KEY);
            mListPosition = savedInstanceState.getInt(EXTRA_LIST_SCROLL_POSITION_KEY, 0);
            mFirstElementPosition = savedInstanceState.getInt(EXTRA_FIRST_ELEMENT_KEY);

            ArrayList<DigestItem> items = savedInstanceState.getParcelableArrayList(EXTRA_LIST_KEY);
            if (items != null) {
                for (int i = 0; i < items.size(); i++) {
                    mItems.put(ITEM_TYPES[i], items.get(i));
                }
            }
        }
        mList = (ListView) inflater.inflate(R.layout.home, container, false);

        // Added before the slider so that the action-bar-sized spacer is the first header.
        Utils.addActionBarSizedHeader(getActivity(), mList);

        // mList is passed only to supply layout params; the view is not attached here.
        mSlider = (ExtViewPager) LayoutInflater.from(getContext()).inflate(R.layout.digest_header, mList, false);
        // Must run before the DigestAdapter is created, because it fills mItems and gives each row
        // an adapter.
        createDigestItems();
        // The slider adapter is released only in onDetach, so a recreated view reuses it with its
        // ads. mDigestAdapter is nulled in onDestroyView and is therefore rebuilt.
        if (mSliderAdapter == null) {
            mSliderAdapter = new SliderAdapter(getActivity(), container);
            mSliderAdapter.setOnItemClickListener(mSliderItemClickListener);
        }
        if (mDigestAdapter == null) {
            mDigestAdapter = new DigestAdapter(getActivity(), mItems);
        }

        mSlider.setAdapter(mSliderAdapter);
        mSlider.setOnTouchListener(mTouchListener);
        mSlider.setPageTransformer(true, new SliderTransformer());


        if (!mDigestAdapter.hasNoElements()) {
            updateList();
        }

        return mList;
    }


    /**
     * Called on every onResume. A null savedData means nothing has been requested yet, or the last
     * attempt produced nothing, so a full request is sent. Otherwise the cached responses are
     * rebound to the rows at once, and only subscriptions (plus the TV digest for a logged-in
     * user) are fetched again.
     */
    @Override
    public void requestData() {
        if (savedData == null) {
            // Created before the request because onReceive discards results while savedData is
            // null.
            savedData = new Data();
            doRequestData();
        } else {
            syncData();
            mCallback.showRetry(false, null);
            setupData();
            updateList();
        }
    }

    private void setupData() {
        setupDigest();
        setupPremieres();
        setupTv();
    }

    /**
     * Replaces the premieres row's contents and appends the trailing tile that opens the full
     * premieres section. This relies on createDigestItems having given that row a ListAdapter.
     */
    private void setupPremieres() {
        VideoList premieres = savedData.premieres;
        if (premieres != null) {
            DigestItem item = mItems.get(ITEM_PREMIERES);
            ListAdapter<Video> adapter = (ListAdapter<Video>) item.getAdapter();
            adapter.clear();
            adapter.fillAll(premieres.videos);
            item.getAdapter().setTrailingItem(R.layout.category_all_item, createHolder(MenuFragment.PREMIERES));
        }


    }

    private void setupTv() {
        VideoList channels = savedData.tvChannels;
        if (channels != null) {
            ListAdapter<Video> adapter = (ListAdapter<Video>) mItems.get(ITEM_TV).getAdapter();
            adapter.clear();
            adapter.fillAll(channels.videos);
        }
    }

    /**
     * Refills every row except premieres and TV, which come from their own requests, and also
     * fills the slider with the digest's ads. Collections get the collection list; each other row
     * gets the videos for its own key, e.g. ITEM_FILMS (16) asks getVideosByCategory(16), and its
     * trailing tile comes from MenuFragment.fromCatId(16).
     */
    private void setupDigest() {
        Digest digest = savedData.digest;

        if (digest != null) {

            for (Map.Entry<Integer, DigestItem> entry : mItems.entrySet()) {
                int itemType = entry.getKey();
                DigestItem item = entry.getValue();
                if (itemType != ITEM_PREMIERES && itemType != ITEM_TV) {
                    if (itemType == ITEM_COLLECTIONS) {
                        ListAdapter<Collection> adapter = (ListAdapter<Collection>) item.getAdapter();
                        adapter.clear();
                        adapter.fillAll(digest.getCollections());
                        item.getAdapter().setTrailingItem(R.layout.collections_all_item, createHolder(MenuFragment.COLLECTIONS));
                    } else {
                        VideosByCategoryAdapter adapter = ((VideosByCategoryAdapter) item.getAdapter());
                        adapter.clear();
                        adapter.fillItems(digest.getVideosByCategory(itemType));

                        item.getAdapter().setTrailingItem(R.layout.category_all_item, createHolder(MenuFragment.fromCatId(itemType)));
                    }
                }
            }

            mSliderAdapter.fillAll(digest.getAds());
        }
    }

    /**
     * Loading is started from onResume through requestData instead.
     */
    @Override
    protected boolean needRequestOnStart() {
        return false;
    }

    /**
     * All requests share one builder with a loading indicator and retry, and each result arrives
     * separately in onReceive, tagged with its DataType.
     */
    private void doRequestData() {
        RequestBuilder builder = Api.getInstance().withCallbacks(getApiCallback()).showLoading().shouldShowRetry();
        builder.getDigest();
        builder.getPremieres(0);
        builder.getTvDigest();
        builder.invalidateByTypeAfter(DataType.TV_DIGEST);
        builder.getVideosBySubscriptions(0, -1);
        builder.getSubscriptionsInfo();
    }

    private void syncData() {
        RequestBuilder builder = Api.getInstance().withCallbacks(getApiCallback()).showLoading().shouldShowRetry();
        builder.getSubscriptionsInfo();

        // The TV digest is re-fetched only for a logged-in user.
        User user = Api.getInstance().getUser();
        if (user != null && user.isLoggedIn()) {
            builder.getTvDigest();
        }
    }

    /**
     * mSliderAdapter outlives the view, so the pager is detached from it before the view
     * references are dropped.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mSlider.setAdapter(null);
        mSlider = null;
        mList = null;
        mDigestAdapter = null;
    }

    /**
     * Dropping the row adapters and emptying mItems makes the next createDigestItems build every
     * row afresh.
     */
    @Override
    public void onDetach() {
        super.onDetach();

        for (DigestItem item : mItems.values()) {
            item.setAdapter(null);
        }
        mItems.clear();

        mSliderAdapter = null;
    }

    //-----Api callback

    @Override
    public void onReceive(DataType dataType, Parcelable data, Bundle extras) {
        // Results are ignored while savedData is null. After any result, including types the
        // switch does not handle, the whole list is rebuilt so that the new rows and scroll
        // position are applied.
        super.onReceive(dataType, data, extras);
        if (savedData != null) {

            switch (dataType) {
                case SUBSCRIPTIONS_INFO:
                    savedData.subscriptionList = dataType.getData(data);
                    break;
                case DIGEST:
                    savedData.digest = dataType.getData(data);
                    setupDigest();
                    break;
                case PREMIERES:
                    // Cast directly rather than through dataType.getData.
                    savedData.premieres = (VideoList) data;
                    setupPremieres();
                    break;
                case TV_DIGEST:
                    savedData.tvChannels = dataType.getData(data);
                    setupTv();
                    break;
            }

            updateList();
        }
    }

    /**
     * If savedData.isEmpty() reports that none of its checked responses arrived, savedData is
     * reset so that the next requestData sends the full request again instead of rebinding
     * nothing.
     */
    @Override
    public void onError(DataType dataType, int errorCode, CharSequence errorMessage, Bundle extras) {
        super.onError(dataType, errorCode, errorMessage, extras);
        if (savedData != null && savedData.isEmpty()) {
            savedData = null;  // if don't receive any data, make new request
        }
    }



    /**
     * Rebuilds the list from scratch on every update. It does nothing once the view has been
     * destroyed, because mList is then null.
     */
    private void updateList() {
        if (mList != null) {
            // The scroll is captured only when rows are laid out; otherwise the last values from
            // onPause or the saved state are kept.
            if (mList.getAdapter() != null && mList.getChildCount() > 0) {
                mFirstElementPosition = mList.getFirstVisiblePosition();
                mListPosition = mList.getChildAt(0).getTop();
            }

            // Headers are changed while no adapter is set, since on older Android versions
            // addHeaderView is allowed only before setAdapter.
            mList.setAdapter(null);
            mList.removeHeaderView(mSlider);
            mDigestAdapter = new DigestAdapter(getActivity(), mItems);
            mList.addHeaderView(mSlider);
            mDigestAdapter.cleanup();
            mList.setAdapter(mDigestAdapter);
            Utils.addEmptyFooter(getActivity(), mList, R.dimen.footer_spacer_height);
            // Example: first visible position 3 with a top of -40 puts row 3 40 px above the
            // list's top edge, as it was before the rebuild.
            if (mFirstElementPosition > 0) {
                mList.setSelectionFromTop(mFirstElementPosition, mListPosition);
            }
            updateSlider();
        }
    }

    /**
     * Maps a section to its trailing tile's caption and a fragment tag. Any category not listed
     * leaves the caption id at -1 and the tag null.
     */
    private ReverseHolder createHolder(MenuFragment category) {
        @StringRes int textId = -1;
        String tag = null;

        switch (category) {
            case FILMS:
                textId = R.string.trailing_caption_films;
                tag = getString(R.string.fragment_films);
                break;
            case SERIES:
                textId = R.string.trailing_caption_series;
                tag = getString(R.string.fragment_series);
                break;
            case CARTOONS:
                textId = R.string.trailing_caption_cartoons;
                tag = getString(R.string.fragment_cartoons);
                break;
            case COLLECTIONS:
                textId = R.string.trailing_caption_collections;
                tag = getString(R.string.fragment_collections);
                break;
            case TV_SHOWS:
                textId = R.string.trailing_caption_tvshows;
                tag = getString(R.string.fragment_tvshows);
                break;
            case PREMIERES:
                textId = R.string.trailing_caption_premieres;
                tag = getString(R.string.fragment_premieres);
                break;
        }
        return new AllItemsHolder(textId, tag);
    }

    /**
     * Cancels any pending advance first, so that only one timer message is queued. With no ads the
     * header is hidden. Otherwise it shows the saved page, or the middle page when none was saved
     * (e.g. 10 pages gives page 5), and restarts the timer.
     */
    private void updateSlider() {
        stopSliderTimer();
        if (mSliderAdapter.getCount() == 0) {
            mSlider.setVisibility(View.GONE);
        } else {
            mSlider.setVisibility(View.VISIBLE);
            mSlider.setCurrentItem(mSliderPosition > 0 ? mSliderPosition : mSliderAdapter.getCount() / 2, false);
            startSliderTimer();
        }
    }

    /**
     * Starts the timer and loads or rebinds the data. When rows are rebound, updateList reaches
     * updateSlider, which replaces this timer with a single new one.
     */
    @Override
    public void onResume() {
        super.onResume();
        startSliderTimer();
        requestData();
    }

    /**
     * Snapshots the positions so that updateList and onSaveInstanceState can restore them. The
     * check on mList also covers mSlider, since both are set and cleared together.
     */
    @Override
    public void onPause() {
        super.onPause();
        stopSliderTimer();
        if (mList != null && mList.getChildCount() > 0) {
            mSliderPosition = mSlider.getCurrentItem();
            mListPosition = mList.getChildAt(0).getTop();
            mFirstElementPosition = mList.getFirstVisiblePosition();
        }
    }

    /**
     * Writes the values from the last snapshot, not live positions. The items are stored in mItems
     * order so that onCreateView can pair them again with ITEM_TYPES.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(EXTRA_SLIDER_POSITION_KEY, mSliderPosition);

        outState.putInt(EXTRA_LIST_SCROLL_POSITION_KEY, mListPosition);
        outState.putInt(EXTRA_FIRST_ELEMENT_KEY, mFirstElementPosition);

        ArrayList<DigestItem> list = new ArrayList<DigestItem>(mItems.size());
        for (DigestItem item : mItems.values()) {
            list.add(item);
        }
        outState.putParcelableArrayList(EXTRA_LIST_KEY, list);
    }

    /**
     * Shows the logo icon with an empty title.
     */
    @Override
    public void updateActionBar(ActionBar actionBar) {
        super.updateActionBar(actionBar);
        actionBar.setTitle("");
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setIcon(R.drawable.ic_toolbar_logo);
    }

    /**
     * Has two steps. First, the seven rows are created only when mItems is empty, i.e. on first
     * creation or after onDetach without restored state. Second, adapters are attached when the
     * films row has none; all rows get theirs together, so checking one row is enough.
     */
    private void createDigestItems() {
        Resources res = getResources();

        if (mItems.isEmpty()) {
            mItems.put(ITEM_PREMIERES, new DigestItem(R.string.title_premieres, true, true, res.getDimensionPixelSize(R.dimen.digest_premiere_item_height),
                    getString(R.string.fragment_premieres)));
            mItems.put(ITEM_TV, new DigestItem(R.string.menu_tv, true, true, res.getDimensionPixelSize(R.dimen.digest_premiere_item_height),
                    getString(R.string.fragment_tv)));
            mItems.put(ITEM_FILMS, new DigestItem(R.string.title_films, true, true, true,
                    res.getDimensionPixelSize(R.dimen.videos_by_category_height), getString(R.string.fragment_films)));
            mItems.put(ITEM_SERIES, new DigestItem(R.string.title_series, true, true,
                    res.getDimensionPixelSize(R.dimen.videos_by_category_height), getString(R.string.fragment_series)));
            mItems.put(ITEM_CARTOONS, new DigestItem(R.string.title_cartoons, true, true,
                    res.getDimensionPixelSize(R.dimen.videos_by_category_height), getString(R.string.fragment_cartoons)));
            mItems.put(ITEM_TV_SHOWS, new DigestItem(R.string.title_tvshows, true, true,
                    res.getDimensionPixelSize(R.dimen.videos_by_category_height), getString(R.string.fragment_tvshows)));
            mItems.put(ITEM_COLLECTIONS, new DigestItem(R.string.title_collections, true, true,
                    res.getDimensionPixelSize(R.dimen.collections_height), getString(R.string.fragment_collections)));
        }

        if(mItems.get(ITEM_FILMS).getAdapter() == null) {
            Context context = getActivity();

            mItems.get(ITEM_PREMIERES).setAdapter(new VideoGalleryAdapter(context, R.layout.recommended_item, R.dimen.recommended_item_width, mVideoItemClickListener));
            mItems.get(ITEM_TV).setAdapter(new VideoGalleryAdapter(context, R.layout.recommended_item, R.dimen.recommended_item_width, onTvChannelClickListener));

            mItems.get(ITEM_FILMS).setAdapter(new VideosByCategoryAdapter(context, R.dimen.videos_by_category_width, 4, mVideoItemClickListener));

            mItems.get(ITEM_SERIES).setAdapter(new VideosByCategoryAdapter(context, R.dimen.videos_by_category_width, 1, mVideoItemClickListener));

            mItems.get(ITEM_CARTOONS).setAdapter(new VideosByCategoryAdapter(context, R.dimen.videos_by_category_width, 4, mVideoItemClickListener));

            mItems.get(ITEM_TV_SHOWS).setAdapter(new VideosByCategoryAdapter(context, R.dimen.videos_by_category_width, 1, mVideoItemClickListener));

            mItems.get(ITEM_COLLECTIONS).setAdapter(new CollectionsHorizontalAdapter(context, R.layout.collections_pager_item, R.dimen.collections_item_width,
                    R.dimen.collections_height,  mCollectionItemClickListener));
        }
    }


    /**
     * Each MSG_NEXT_SLIDE advances one page with wrap-around (with 5 pages, page 4 goes to 0) and
     * posts the next message. When the slider is gone or empty the chain stops until
     * startSliderTimer is called again.
     */
    @Override
    protected void onHandleMessage(Message msg) {
        super.onHandleMessage(msg);
        switch (msg.what) {
            case MSG_NEXT_SLIDE:
                Ln.d(TAG, "moving slider");
                if (mSlider != null && mSliderAdapter != null && mSliderAdapter.getCount() > 0) {
                        mSlider.setCurrentItem((mSlider.getCurrentItem() + 1) % mSliderAdapter.getCount(), true);
                        startSliderTimer();
                    }

                break;
        }
    }

    /**
     * Posts one delayed MSG_NEXT_SLIDE. It does not cancel a message already pending; only
     * stopSliderTimer removes them.
     */
    void startSliderTimer() {
        mHandler.sendEmptyMessageDelayed(MSG_NEXT_SLIDE, NEXT_SLIDE_DELAY);
    }

    void stopSliderTimer() {
        mHandler.removeMessages(MSG_NEXT_SLIDE);
    }

    /**
     * Pauses auto-advance while a finger is on the slider and resumes it when the gesture ends.
     * mMoving makes the stop happen once per gesture rather than on every MOVE, and the restart
     * happen only after a stop. Returning false lets the pager still handle the swipe.
     */
    private final View.OnTouchListener mTouchListener = new View.OnTouchListener() {

        private boolean mMoving = false;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            Ln.d(TAG, "OnTouch " + event);
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE:
                    if (!mMoving) {
                        mMoving = true;
                        stopSliderTimer();
                    }

                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL: {
                    if (mMoving) {
                        mMoving = false;
                        startSliderTimer();
                    }

                    break;
                }
            }
            return false;
        }
    };

    private final AbsPagerAdapter.OnItemClickListener<Video> mVideoItemClickListener = new AbsPagerAdapter.OnItemClickListener<Video>() {
        // Details open only while a callback is attached and the fragment is not being removed.
        @Override
        public void OnItemClick(Video item) {
            if (mCallback != null && !isRemoving()) {
                mCallback.showDetails(VideoInfoFragment.newInstance(getActivity(), item));
            }
        }
    };

    /**
     * TV rows hold Video items, which are converted to TvChannel before the purchase and playback
     * check.
     */
    private final AbsPagerAdapter.OnItemClickListener<Video> onTvChannelClickListener = new AbsPagerAdapter.OnItemClickListener<Video>() {
        @Override
        public void OnItemClick(Video item) {
            onTvChannelClicked((ActivityCallback) getActivity(), DomainUtils.asTvChannel(item));
        }
    };

    /**
     * Sends an analytics event with the collection title before opening its details.
     */
    private final AbsPagerAdapter.OnItemClickListener<Collection> mCollectionItemClickListener = new AbsPagerAdapter.OnItemClickListener<Collection>() {
        @Override
        public void OnItemClick(Collection item) {
            if (mCallback != null && !isRemoving()) {
                Analytics.getInstance().sendEvent(Analytics.Category.Collections.name(), item.getTitle().toString(), getAnalyticsScreenName().name());
                mCallback.showDetails(CollectionDetailsFragment.newInstance(getActivity(), item));
            }
        }
    };
    /**
     * Dispatches on the ad's type string: "object" opens the attached video (ignored when there is
     * none), "feature" opens the collection with objectId, "url" goes through in-app navigation,
     * and any other type opens the link in an external ACTION_VIEW intent.
     */
    private AbsPagerAdapter.OnItemClickListener<DigestAd> mSliderItemClickListener = new AbsPagerAdapter.OnItemClickListener<DigestAd>() {
        @Override
        public void OnItemClick(DigestAd item) {
            Analytics.getInstance().sendEvent(Analytics.Category.Click, Analytics.Action.Slider, item.title);

            if ("object".equals(item.type)) {
                if (item.video != null) {
                    mCallback.showDetails(VideoInfoFragment.newInstance(getActivity(), item.video));
                }
            } else if ("feature".equals(item.type)) {
                mCallback.showDetails(CollectionDetailsFragment.newInstance(getActivity(), item.objectId,
                        item.title));
            } else if ("url".equals(item.type)) {
                Navigation.handleUrl((MainActivity) getActivity(), item.link);
            } else {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(item.link));
                getActivity().startActivity(intent);
            }
        }
    };

    @Override
    Analytics.View getAnalyticsScreenName() {
        return Analytics.View.Main;
    }

    /**
     * Trailing "all items" tile at the end of a row. Its views are bound from the view passed to
     * update, not at construction.
     */
    static class AllItemsHolder implements ReverseHolder {

        @InjectView(net.obretro.api.R.id.image)
        @Optional
        ImageView image;
        @InjectView(net.obretro.api.R.id.text)
        TextView text;

        private final int textId;
        private final String tag;

        private AllItemsHolder(@StringRes int textId, String tag) {
            this.textId = textId;
            this.tag = tag;
        }

        /**
         * Re-binds the views from v on every call, tags v with the section's fragment tag and sets
         * the caption.
         */
        @Override
        public void update(View v) {
            ButterKnife.inject(this, v);
            v.setTag(tag);
            text.setText(textId);
        }

        }

    /**
     * Does nothing until the subscription list has loaded. A free or already purchased channel
     * plays at once. Otherwise a logged-in user is sent to purchase the channel's subscription,
     * with a copy of all subscriptions as arguments, and anyone else is sent to login with that
     * subscription recorded through setLastPurchase.
     */
    private void onTvChannelClicked(ActivityCallback callback, TvChannel channel) {
        if (savedData != null && savedData.subscriptionList != null) {
            Subscription byChannel = DomainUtils.getSubscriptionForTv(channel, savedData.subscriptionList
                    .getSubscriptions());

            ArrayList<Subscription> subscriptions = new ArrayList<Subscription>();

            subscriptions.addAll(savedData.subscriptionList
                    .getSubscriptions());

            if (DomainUtils.isFree(channel)
                    || DomainUtils.isPurchased(channel, savedData.subscriptionList)) {
                callback.setLastPurchase(null);
                Player.with(getActivity()).channel(channel.getId()).play();
            } else {
                if (Api.getInstance().getUser() != null && Api.getInstance().getUser().isLoggedIn()) {
                    Bundle args = new Bundle();
                    args.putParcelableArrayList("subscriptionList", subscriptions);
                    callback.startPurchase(byChannel, args);
                } else {
                    callback.showLogin();
                    callback.setLastPurchase(byChannel);
                }
            }
        }
    }

    // ----- Data class
    public static class Data implements Parcelable {

        /**
         * Cache of API responses, kept in a field so that requestData can rebind them after the
         * view is recreated.
         */
        public Digest digest;
        public VideoList tvChannels;
        public VideoList premieres;
        public VideoList films;
        public SubscriptionList subscriptionList;

        /**
         * onError uses this to decide whether to drop savedData. Only digest, premieres and films
         * are checked, not tvChannels or subscriptionList.
         */
        public boolean isEmpty() {
            return !LangUtils.isNotNull(digest, premieres, films);
        }

        public Data() {
        }


        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Reading must keep the same sequence as writeToParcel; a change on one side alone would
         * assign values to the wrong fields.
         */
        public Data(Parcel in) {
            digest = in.readParcelable(Digest.class.getClassLoader());
            tvChannels = in.readParcelable(VideoList.class.getClassLoader());
            premieres = in.readParcelable(VideoList.class.getClassLoader());
            films = in.readParcelable(VideoList.class.getClassLoader());
            subscriptionList = in.readParcelable(SubscriptionList.class.getClassLoader());
        }

        @Override
        public void writeToParcel(@NonNull Parcel dest, int flags) {
            // Fields are written in the sequence digest, tvChannels, premieres, films,
            // subscriptionList, the order that Data(Parcel) reads them in.
            dest.writeParcelable(digest, flags);
            dest.writeParcelable(tvChannels, flags);
            dest.writeParcelable(premieres, flags);
            dest.writeParcelable(films, flags);
            dest.writeParcelable(subscriptionList, flags);

        }

        /**
         * Parcelable requires this static field to be named CREATOR.
         */
        public static final Creator CREATOR = new Creator() {
            @Override
            public Data createFromParcel(@NonNull Parcel in) {
                return new Data(in);
            }

            @Override
            @NonNull
            public Data[] newArray(int size) {
                return new Data[size];
            }
        };

    }

    /**
     * Null until requestData starts the first full request, and reset to null by onError when
     * nothing useful arrived.
     */
    private Data savedData;
}
