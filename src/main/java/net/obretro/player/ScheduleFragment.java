/*
 * Shows one TV channel's program schedule as a list with sticky day headers and loads it in
 * day-sized pages. onActivityCreated starts with a two-day load, and each result reaches
 * mTvScheduleEventListener. That listener caches a non-null channel, appends every day to the
 * adapter and decides whether the scroll listener stays attached. While it is attached, reaching
 * the end of the list with no load running asks for one more day from mDaysLoaded, until the end
 * offset reaches LOADING_THRESHOLD_IN_DAYS or a page brings no programs. Clicking a program hands
 * its object id to VodDetailsViewer, and clicking the sticky or first header scrolls back to the
 * program closest to now.
 */
package net.obretro.player;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.List;

import net.obretro.api.model.TvChannel;
import net.obretro.api.model.epg.EpgChannel;
import net.obretro.api.model.epg.EpgProgram;
import net.obretro.player.components.R;
import net.obretro.player.tv.TvScheduleAdapter;
import net.obretro.player.tv.TvScheduleLoader;
import net.obretro.player.tv.fake.FakeTvScheduleLoader;
import net.obretro.player.utils.ScheduleCache;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class ScheduleFragment extends Fragment implements
        StickyListHeadersListView.OnStickyHeaderChangedListener,
        TvScheduleAdapter.OnVodObjectWatchRequestReceivedListener {
    /**
     * Paging stops once the reported end day offset reaches this value; for example an end offset
     * of 7 removes the scroll listener and hides the footer spinner, while 6 keeps both if
     * programs were added.
     */
    private static final int LOADING_THRESHOLD_IN_DAYS = 7;

    private TvChannel mTvChannel;
    private int mBackgroundColorResId;

    private StickyListHeadersListView mList;
    private ProgressBar mProgress;
    private TextView mEmpty;
    private View mLoadingFooterProgress;

    private TvScheduleAdapter mAdapter;
    private TvScheduleLoader mLoader;
    private VodDetailsViewer mVodDetailsViewer;

    /**
     * End day offset from the last successful load, and the start offset of the next page; it
     * stays 0 until a load succeeds, so the first request asks for two days from offset 0.
     */
    private int mDaysLoaded;
    /**
     * True while a paging request is outstanding; it blocks further requests from onScroll and is
     * cleared by both listener callbacks.
     */
    private boolean mLoading;
    /**
     * Set on failure so that the next scroll to the end retries, even though the item count has
     * not changed since the failed request.
     */
    private boolean mLoadFailed;

    /**
     * Touches views and the adapter, which is safe because loads are only started from
     * onActivityCreated onward.
     */
    private TvScheduleLoader.TvScheduleLoaderListener mTvScheduleEventListener
            = new TvScheduleLoader.TvScheduleLoaderListener() {
        @Override
        public void onTvScheduleLoaded(EpgChannel channel, List<TvScheduleLoader.DayProgram> days, int endDayOffset) {
            if (channel != null) {
                ScheduleCache.getInstance().put(channel);
            }

            mLoading = false;
            // Paging resumes from the loader's end offset, not from a count of the days actually
            // added.
            mDaysLoaded = endDayOffset;

            // Counts programs rather than days, so a page of days that hold no programs counts as
            // empty and ends paging.
            int added = 0;
            for (TvScheduleLoader.DayProgram day : days) {
                mAdapter.addDay(day.getPrograms());
                added += day.getPrograms().size();
            }

            // Keep paging only while below the threshold and the last load returned programs
            mList.setOnScrollListener(endDayOffset < LOADING_THRESHOLD_IN_DAYS &&
                    added > 0 ? mScrollListener : null);

            mLoadingFooterProgress.setVisibility(mDaysLoaded < LOADING_THRESHOLD_IN_DAYS &&
                    added > 0 ? View.VISIBLE : View.GONE);

            // The full-screen progress bar is only visible during the first load, so this branch
            // runs once and later pages just append.
            if (mProgress.getVisibility() == View.VISIBLE) {
                mProgress.setVisibility(View.GONE);

                if (added > 0) {
                    mList.setVisibility(View.VISIBLE);

                    final int position = mAdapter.getClosestToNowProgramPosition();
                    // Position 0 is already at the top, so a jump is needed only for later
                    // positions.
                    if (position > 0) {
                        mList.setSelection(position);
                    }
                } else if (mAdapter.getCount() == 0) {
                    mEmpty.setVisibility(View.VISIBLE);
                }
            }
        }

        @Override
        public void onTvScheduleFailed(int errorCode) {
            mLoading = false;
            mLoadFailed = true;

            mProgress.setVisibility(View.GONE);
            if (mAdapter.getCount() == 0) {
                mEmpty.setVisibility(View.VISIBLE);
            }
        }
    };

    private final AbsListView.OnScrollListener mScrollListener = new AbsListView.OnScrollListener() {
        // The item count seen when the last page was requested; a request fires only when this
        // count changes or the last load failed, so repeated scroll callbacks at the same end do
        // not reload the same day.
        int mPreviousTotal;

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // do nothing
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            if (!mLoading) {
                // The end counts as reached when first plus visible covers the total; for example
                // first 20 and visible 10 with a total of 30.
                if ((firstVisibleItem + visibleItemCount) >= totalItemCount) {
                    if (totalItemCount != mPreviousTotal || mLoadFailed) {
                        mLoadFailed = false;
                        mLoading = true;
                        mPreviousTotal = totalItemCount;

                        // Asks for one day starting at the last end offset.
                        loadSchedule(mDaysLoaded, 1);
                    }
                }
            }
        }
    };

    /**
     * Uses the default TV content background color.
     */
    public static Fragment newInstance(TvChannel channel) {
        return ScheduleFragment.newInstance(channel, R.color.player_components__tv_content_background);
    }

    /**
     * The channel and color go into the arguments bundle so they survive fragment recreation;
     * onCreate reads them back.
     */
    public static Fragment newInstance(TvChannel channel, int backgroundColorResId) {
        final Bundle args = new Bundle();
        args.putParcelable("channel", channel);
        args.putInt("background", backgroundColorResId);
        final ScheduleFragment schedule = new ScheduleFragment();
        schedule.setArguments(args);
        return schedule;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Bundle args = getArguments();
        // Without arguments the channel stays null and the background resource id stays 0.
        if (args != null) {
            mTvChannel = args.getParcelable("channel");
            mBackgroundColorResId = args.getInt("background");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        final View root = inflater.inflate(R.layout.player_components__fragment_schedule, container, false);

        setupViews(root);
        adjustListViewPadding();

        return root;
    }

    /**
     * A configuration change can alter the display width, so the side padding is computed again.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        adjustListViewPadding();
    }

    private void setupViews(View root) {
        root.setBackgroundResource(mBackgroundColorResId);

        mList = (StickyListHeadersListView)root.findViewById(R.id.list);
        View footer = LayoutInflater.from(getActivity())
                .inflate(R.layout.player_components__loading_footer, null, false);
        mLoadingFooterProgress = footer.findViewById(R.id.footer_loading);
        // The footer spinner starts hidden and is shown only while the loaded pages say more days
        // are expected.
        mList.addFooterView(footer);
        mLoadingFooterProgress.setVisibility(View.GONE);

        mList.setOnHeaderClickListener(new StickyListHeadersListView.OnHeaderClickListener() {
            @Override
            public void onHeaderClick(StickyListHeadersListView l, View header, int itemPosition, long headerId, boolean currentlySticky) {
                // Only a click on the sticky header or on the first header scrolls back to now;
                // clicks on other headers are ignored.
                if (mAdapter != null &&
                    (currentlySticky || mAdapter.isFirstHeader(itemPosition))) {
                    final int position = mAdapter.getClosestToNowProgramPosition();
                    final int lastVisible = mList.getLastVisiblePosition();

                    // When the target is below the last visible row, the list jumps first; for
                    // example target 40 with last visible 10 selects 31 before the smooth scroll.
                    if (lastVisible < position) {
                        mList.setSelection(position - lastVisible + 1);
                    }

                    // Posted so that the smooth scroll starts after the list has handled the
                    // selection change.
                    mList.post(new Runnable() {
                        @Override
                        public void run() {
                            mList.smoothScrollToPosition(position);
                        }
                    });
                }
            }
        });

        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (mAdapter != null) {
                    EpgProgram epgProgram = mAdapter.getItem(position);
                    // Programs without an object id are ignored on click.
                    if (epgProgram.hasObjectId()) {
                        onVodObjectWatchRequestReceived(epgProgram.getObjectId());
                    }
                }
            }
        });

        mProgress = (ProgressBar)root.findViewById(R.id.progress);
        mEmpty = (TextView)root.findViewById(R.id.empty);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Built here because it needs the hosting activity to resolve the details component.
        mVodDetailsViewer = new VodDetailsViewer(this);

        // Starts in the loading state: list hidden, progress shown, empty view hidden.
        mList.setVisibility(View.GONE);
        mProgress.setVisibility(View.VISIBLE);
        mEmpty.setVisibility(View.GONE);

        mAdapter = new TvScheduleAdapter(getActivity());

        mList.setAdapter(mAdapter);
        mList.setAreHeadersSticky(true);
        mList.setDrawingListUnderStickyHeader(false);
        mList.setOnStickyHeaderChangedListener(this);

        // The first load asks for two days; the scroll listener is attached only after a load
        // succeeds.
        loadSchedule(mDaysLoaded, 2);
    }

    private void loadSchedule(int offset, int days) {
        // At most one loader is held; the previous one is cleaned and dropped before a new request
        // starts.
        if (mLoader != null) {
            mLoader.clean();
            mLoader = null;
        }

        mLoader = new FakeTvScheduleLoader();
        mLoader.load(mTvChannel, offset, days, mTvScheduleEventListener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases any loader still held when the fragment is destroyed.
        if (mLoader != null) {
            mLoader.clean();
            mLoader = null;
        }
    }

    @Override
    public void onStickyHeaderChanged(StickyListHeadersListView l, View header, int itemPosition, long headerId) {
        // A header may lack the separator view, hence the null check; the separator is only ever
        // made visible here.
        final View separator = header.findViewById(R.id.schedule_header_separator);
        if (separator != null) {
            separator.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onVodObjectWatchRequestReceived(int vodObjectId) {
        mVodDetailsViewer.execute(getActivity(), vodObjectId);
    }

    /**
     * Resolves the details activity once from a string resource; when that resource is empty, the
     * intent is null and watch requests do nothing.
     */
    private static class VodDetailsViewer {
        private final Intent intent;
        private final String key;

        public VodDetailsViewer(Fragment fragment) {
            final String activityComponentName = fragment.getString(R.string.config__details_activity_component_name);
            if (!TextUtils.isEmpty(activityComponentName)) {
                final ComponentName component = new ComponentName(fragment.getActivity(), activityComponentName);
                intent = new Intent().setComponent(component);
            } else {
                intent = null;
            }

            key = fragment.getString(R.string.config__details_activity_vod_id_extra_key);
        }

        public void execute(Context context, int vodObjectId) {
            if (intent != null) {
                // The same Intent is reused, so each call overwrites the previous id under the
                // same extra key.
                intent.putExtra(key, vodObjectId);
                context.startActivity(intent);
            }
        }
    }

    private void adjustListViewPadding() {
        final DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

        final int width = metrics.widthPixels;
        final int maxWidth = getResources().getDimensionPixelSize(R.dimen.player_components__tv_schedule_max_width);
        final int minPadding = getResources().getDimensionPixelSize(R.dimen.player_components__tv_schedule_min_side_padding);

        // Centers content of at most maxWidth; for example width 1920 and maxWidth 1200 give 360
        // per side, while a narrower screen gives a small or negative value that is raised to
        // minPadding.
        int padding = (width - maxWidth) / 2;
        if (padding < minPadding) {
            padding = minPadding;
        }

        final int paddingTop = mList.getPaddingTop();
        final int paddingBottom = mList.getPaddingBottom();
        mList.setPadding(padding, paddingTop, padding, paddingBottom);
    }
}
