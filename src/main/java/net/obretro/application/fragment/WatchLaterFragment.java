/*
 * Shows the watch-later videos using VideoListFragment's paging. getVideoList requests each page
 * from the API at the given offset, and onReceive passes WATCH_LATER results to updateVideos. When
 * no cached copy exists, onResume hides the list and loads the first page.
 */
package net.obretro.application.fragment;

import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import kz.mobikino.app.R;

import net.obretro.api.Api;
import net.obretro.api.DataType;
import net.obretro.api.model.VideoList;
import net.obretro.utils.Analytics;

public class WatchLaterFragment extends VideoListFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        emptyView().setIcon(R.drawable.no_favorite);
        emptyView().setMessage(R.string.no_watch_later);
        return v;
    }

    @Override
    public void onReceive(DataType dataType, Parcelable data, Bundle extras) {
        super.onReceive(dataType, data, extras);
        switch (dataType) {
            case WATCH_LATER:
                // Reveals the list hidden in onResume once the result is in.
                setListViewVisible(true);
                updateVideos((VideoList)data);
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The list stays hidden until the WATCH_LATER result makes it visible in onReceive.
        if (!Api.hasCacheFor(DataType.WATCH_LATER)) {
            setListViewVisible(false);
            getVideoList();
        }
    }

    @Override
    Analytics.View getAnalyticsScreenName() {
        return Analytics.View.Favorites;
    }

    @Override
    protected void getVideoList(int offset) {
        // Only the first page shows the loading indicator and a retry option; later pages load
        // behind the list's progress footer.
        Api.getInstance().withCallbacks(getApiCallback())
                .showLoading(offset == 0)
                .shouldShowRetry(offset == 0)
                .getWatchLater(offset);
    }
}
