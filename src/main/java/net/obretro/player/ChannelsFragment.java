/*
 * Shows TV channels in a grid whose column count comes from resources; header rows span the full
 * width. The channel list is fetched once by a DefaultTvChannelsLoader and kept in mData, which is
 * saved in the instance state so that a recreated fragment reuses it instead of loading again.
 * handleChannels caches the filtered EPG channels, swaps the progress view for the grid or an
 * empty message, and scrolls to the selected channel. The progress view comes from the host
 * activity when it implements ProgressBarProvider, and channel selection goes to the activity when
 * it implements OnChannelSelectedListener.
 */
package net.obretro.player;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import net.obretro.api.model.TvChannel;
import net.obretro.api.model.TvChannelsList;
import net.obretro.api.model.epg.EpgChannel;
import net.obretro.player.components.R;
import net.obretro.player.tv.DefaultTvChannelsLoader;
import net.obretro.player.tv.TvChannelsAdapter;
import net.obretro.player.tv.TvChannelsLoader;
import net.obretro.player.utils.ProgressBarProvider;
import net.obretro.player.utils.ScheduleCache;
import net.obretro.player.utils.ScheduleHelper;

public class ChannelsFragment extends Fragment {

    private static final String EXTRA_CHANNELS = "extra_channels";

    /**
     * Uses the default content background colour.
     */
    public static Fragment newInstance(TvChannel selected) {
        return newInstance(selected, R.color.player_components__tv_content_background);
    }

    public static Fragment newInstance(TvChannel selected, int backgroundColorResId) {
        Bundle args = new Bundle();
        // Arguments survive recreation, so onCreate reads the selected channel and the background
        // back from them.
        args.putParcelable("channel", selected);
        args.putInt("background", backgroundColorResId);

        ChannelsFragment f = new ChannelsFragment();
        f.setArguments(args);

        return f;
    }

    /**
     * A colour resource id, applied in setupViews with setBackgroundResource; it stays 0 if no
     * arguments were set.
     */
    private int mBackgroundColorResId;
    private TvChannelsList mData;
    private TvChannel mTvChannel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            mTvChannel = args.getParcelable("channel");
            mBackgroundColorResId = args.getInt("background");
        }
    }

    private RecyclerView mRecyclerView;
    private GridLayoutManager mLayoutManager;
    private TvChannelsAdapter mAdapter;

    private View mProgress;
    private TextView mEmpty;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.player_components__fragment_channels, container, false);

        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

        setupViews(view);
        adjustRecyclerViewPadding();

        if (getActivity() instanceof ProgressBarProvider) {
            // The progress view belongs to the activity, so this fragment only toggles its
            // visibility and hides it again in onDestroyView.
            mProgress = ((ProgressBarProvider) getActivity()).getProgressView();
        }

        return view;
    }

    private void setupViews(View view) {
        view.setBackgroundResource(mBackgroundColorResId);

        mAdapter = new TvChannelsAdapter(getActivity());
        if (getActivity() instanceof OnChannelSelectedListener) {
            mAdapter.setOnChannelSelectedListener((OnChannelSelectedListener) getActivity());
        }

        int spanCount = getResources().getInteger(R.integer.player_components__tv_channels_grid_columns);

        mLayoutManager = new GridLayoutManager(getActivity(), spanCount);
        mLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // A header takes every span, so with 4 columns a header fills a whole row while
                // each channel takes one cell.
                return mAdapter.isHeader(position) ? mLayoutManager.getSpanCount() : 1;
            }
        });

        mRecyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setAdapter(mAdapter);

        mEmpty = (TextView) view.findViewById(R.id.empty);
        mEmpty.setVisibility(View.GONE);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The grid starts hidden and the progress view shown, until handleChannels or the failure
        // callback changes them.
        mRecyclerView.setVisibility(View.GONE);
        if (mProgress != null) {
            mProgress.setVisibility(View.VISIBLE);
        }

        // Data restored from a saved state skips the load.
        if (savedInstanceState != null) {
            mData = savedInstanceState.getParcelable(EXTRA_CHANNELS);
        }

        // mData can also be set already when only the view was recreated, because the field
        // outlives onDestroyView; the load therefore runs at most once while it stays set.
        if (mData == null) {
            mLoader = new DefaultTvChannelsLoader();
            mLoader.load(mTvChannelsEventListener);
        } else {
            handleChannels(mData);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putParcelable(EXTRA_CHANNELS, mData);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (mProgress != null) {
            mProgress.setVisibility(View.GONE);
        }
    }

    private TvChannelsLoader mLoader;

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Releases the loader through clean and drops the reference; onActivityCreated creates a
        // new one if the data is still missing.
        if (mLoader != null) {
            mLoader.clean();
            mLoader = null;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Both the column count and the side padding depend on the screen, so both are worked out
        // again when the configuration changes without recreating the fragment.
        super.onConfigurationChanged(newConfig);

        int spanCount = getResources().getInteger(R.integer.player_components__tv_channels_grid_columns);
        if (mLayoutManager.getSpanCount() != spanCount) {
            mLayoutManager.setSpanCount(spanCount);
        }

        adjustRecyclerViewPadding();
    }

    private TvChannelsLoader.TvChannelsLoaderListener mTvChannelsEventListener = new TvChannelsLoader.TvChannelsLoaderListener() {
        @Override
        public void onTvChannelsLoaded(TvChannelsList details) {
            // Stored before handling so that it is saved with the instance state.
            mData = details;
            handleChannels(details);
        }

        @Override
        public void onTvChannelsFailed(int errorCode) {
            // On failure the grid stays hidden and only the empty text shows.
            if (mProgress != null) {
                mProgress.setVisibility(View.GONE);
            }

            mEmpty.setVisibility(View.VISIBLE);
        }
    };

    private void handleChannels(TvChannelsList details) {
        // Only the channels that filterVodChannels returns go into the schedule cache, while the
        // adapter gets the full details.
        List<EpgChannel> channels = ScheduleHelper.filterVodChannels(details);
        ScheduleCache.getInstance().put(channels);

        if (mProgress != null) {
            mProgress.setVisibility(View.GONE);
        }

        // An empty tvChannels list shows the empty text and leaves the grid hidden.
        if (details.tvChannels.isEmpty()) {
            mEmpty.setVisibility(View.VISIBLE);
        } else {
            mRecyclerView.setVisibility(View.VISIBLE);
            mAdapter.setup(details, mTvChannel);

            // The adapter works out the position from the selected channel and the current column
            // count. Only a positive result scrolls; 0 or less leaves the grid at its current
            // position.
            int position = mAdapter.getChannelScrollPosition(mTvChannel, mLayoutManager.getSpanCount());
            if (position > 0) {
                mLayoutManager.scrollToPosition(position);
            }
        }
    }

    private void adjustRecyclerViewPadding() {
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

        int screenWidth = metrics.widthPixels;
        int channelsWidth = getResources().getDimensionPixelSize(R.dimen.player_components__tv_channels_max_width);
        int minPadding = getResources().getDimensionPixelSize(R.dimen.player_components__tv_channel_min_side_padding);

        // Centres the grid by splitting the spare width evenly: a 1080px screen with an 800px max
        // width gives 140px on each side, and on narrower screens the padding falls back to
        // minPadding.
        int padding = (screenWidth - channelsWidth) / 2;
        if (padding < minPadding) {
            padding = minPadding;
        }

        // The layout's top and bottom padding are kept; only left and right change.
        int top = mRecyclerView.getPaddingTop();
        int bottom = mRecyclerView.getPaddingBottom();

        mRecyclerView.setPadding(padding, top, padding, bottom);
    }
}
