/*
 * Shows a paged list of videos and loads further pages as the user scrolls toward the end. A
 * subclass issues the request in getVideoList(offset) and passes each page to updateVideos.
 * updateVideos either replaces the list (offset 0) or appends to it, and updateFooters adds a
 * progress footer and scroll listener while fewer than the reported total are loaded. The scroll
 * listener asks for the next page at the adapter's real count. The total, the loaded videos and
 * the list scroll state are saved and restored across recreation.
 */
package net.obretro.application.fragment;

import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ProgressBar;

import java.util.ArrayList;

import kz.mobikino.app.R;

import net.obretro.api.Api;
import net.obretro.api.model.Video;
import net.obretro.api.model.VideoList;
import net.obretro.application.utils.Utils;
import net.obretro.application.utils.ViewUtils;
import net.obretro.application.view.adapter.AbsPagerAdapter;
import net.obretro.application.view.adapter.VideoListAdapter;
import net.obretro.view.EmptyView;

public class VideoListFragment extends BaseFragment {
    private static final String TOTAL_NUM = "total_num";
    private static final String LIST = "list";
    private static final String LAST_STATE = "last_state";

    /**
     * Example: 40 items with 8 visible trigger a load once the first visible is 22, since 40 - 8
     * <= 22 + 10.
     */
    private static final int LOADING_THRESHOLD = 10;

    private EmptyView emptyView;
    protected VideoListAdapter mAdapter;
    private View mFooter;
    private ListView mList;
    /**
     * True while a page is in flight. It clears once the list's item count grows past
     * footerPreviousTotal.
     */
    private boolean footerLoading;
    private int footerPreviousTotal;
    /**
     * Total reported by the server; the footer stays while the adapter holds fewer items.
     */
    private int mTotalNum;

    /**
     * Kept beside the adapter so the loaded videos can be put into the saved bundle.
     */
    private ArrayList<Video> mVideos = new ArrayList<Video>();

    /**
     * Captured in onPause and applied in onResume, and also written to the saved bundle.
     */
    private Parcelable lastListState;

    protected ListView list() {
        return mList;
    }

    protected EmptyView emptyView() {
        return emptyView;
    }

    private void setEmptyViewVisible(boolean isVisible) {
        ViewUtils.setVisible(isVisible, emptyView());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.category, container, false);

        // Restored before the adapter is made, so a new adapter can be filled from mVideos.
        if (savedInstanceState != null) {
            mTotalNum = savedInstanceState.getInt(TOTAL_NUM, 0);
            ArrayList<Video> list = savedInstanceState.getParcelableArrayList(LIST);
            mVideos.addAll(list);
        }

        mList = (ListView) view.findViewById(R.id.list);
        onPrepareList(mList);
        // Items per row are derived from the video item width dimension.
        int itemsInRow = Utils.getItemsInContainer(getResources(), R.dimen.video_item_width, null);
        // mAdapter outlives onDestroyView, so a recreated view reuses it and keeps its items. Only
        // a newly made adapter is filled from mVideos.
        if (mAdapter == null) {
            mAdapter = new VideoListAdapter(getActivity(), itemsInRow);
            if (!mVideos.isEmpty()) {
                mAdapter.fillItems(mVideos);
            }
        }

        if (savedInstanceState != null) {
            lastListState = savedInstanceState.getParcelable(LAST_STATE);
        }

        mList.setAdapter(mAdapter);
        mAdapter.setOnItemClickListener(new AbsPagerAdapter.OnItemClickListener<Video>() {
            @Override
            public void OnItemClick(Video item) {
                handleVideoDetails(item);
            }
        });

        emptyView = (EmptyView) view.findViewById(net.obretro.api.R.id.empty_view);

        return view;
    }

    protected void handleVideoDetails(Video video) {
        mCallback.showDetails(VideoInfoFragment.newInstance(getActivity(), video));
    }

    /**
     * Fetches the first page when the host asks for an update or nothing is loaded yet. Otherwise
     * it only refreshes the footer for the items already present.
     */
    @Override
    public void requestData() {
        super.requestData();
        if (mCallback != null && mAdapter != null) {
            if (mCallback.shouldUpdateState() || mAdapter.isEmpty()) {
                getVideoList();
            } else {
                updateFooters();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Posted so the scroll state is applied after the list has laid out its items.
        mList.post(new Runnable() {
            @Override
            public void run() {
                if (lastListState != null && mList != null) {
                    mList.onRestoreInstanceState(lastListState);
                }
            }
        });

        // A locale change reloads from offset 0, replacing the whole list.
        if (Api.getInstance().isLocaleChanged()) {
            getVideoList();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        lastListState = mList.onSaveInstanceState();
    }

    /**
     * Override point for list setup; the default adds a header as tall as the action bar.
     */
    protected void onPrepareList(ListView list) {
        Utils.addActionBarSizedHeader(getActivity(), list);
    }

    /**
     * A later page is ignored when it ends within what is already loaded. With 20 loaded, offset
     * 10 with 10 videos gives 20 <= 20 and is dropped, while offset 20 with 10 gives 30 and is
     * appended. Offset 0 replaces everything, resets the footer counter, shows the empty view for
     * an empty page and scrolls to the top.
     */
    protected void updateVideos(VideoList videoList) {
        if (videoList.offset > 0) {
            if (videoList.offset + videoList.videos.size() <= mVideos.size()) {
                return;
            }

            mVideos.addAll(videoList.videos);
            mAdapter.addItems(videoList.videos);
        } else {
            footerPreviousTotal = 0;
            mVideos.clear();

            setEmptyViewVisible(false);

            if (videoList.videos.isEmpty()) {
                setEmptyViewVisible(true);
                mAdapter.clear();
            } else {
                setEmptyViewVisible(false);
                mVideos.addAll(videoList.videos);
                mAdapter.fillItems(videoList.videos);
            }
            if (mList != null)
                mList.setSelection(0);
        }

        mTotalNum = videoList.total;
        updateFooters();
    }

    protected void setListViewVisible(boolean visible) {
        if (mList != null) {
            mList.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    private final AbsListView.OnScrollListener mScrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

        // totalItemCount includes the header and footer, so it is compared only with the earlier
        // count, never with mTotalNum.
        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            if (footerLoading && totalItemCount > footerPreviousTotal) {
                footerLoading = false;
                footerPreviousTotal = totalItemCount;
            }

            if (!footerLoading && totalItemCount - visibleItemCount <= (firstVisibleItem + LOADING_THRESHOLD)) {
                footerLoading = true;

                // The next page starts at the number of videos the adapter really holds.
                getVideoList(mAdapter.getRealCount());
            }
        }
    };

    /**
     * Once everything is loaded, the footer and listener are removed. Otherwise the footer is
     * added only when none is present, so repeated calls do not stack footers, and footerLoading
     * is reset to allow the next request.
     */
    private void updateFooters() {
        if (mList == null) return;

        if  (mTotalNum <= mAdapter.getRealCount()) {
            mList.setOnScrollListener(null);

            mList.removeFooterView(mFooter);
        } else {
            if (mList.getFooterViewsCount() == 0) {
                if (mFooter == null) {
                    mFooter = new ProgressBar(getActivity());
                }
                mList.addFooterView(mFooter);
                footerLoading = false;
                mList.setOnScrollListener(mScrollListener);
            }
        }
    }

    /**
     * The adapter is detached and view references are dropped, but mAdapter is kept for the next
     * onCreateView.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mList.setAdapter(null);
        mList = null;
        mFooter = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(TOTAL_NUM, mTotalNum);
        outState.putParcelableArrayList(LIST, mVideos);
        outState.putParcelable(LAST_STATE, lastListState);
    }

    /**
     * Offset 0 makes updateVideos replace the list instead of appending.
     */
    protected void getVideoList() {
        getVideoList(0);
    }

    /**
     * Does nothing here; WatchLaterFragment overrides it to issue the API request.
     */
    protected void getVideoList(int offset) {

    }
}
