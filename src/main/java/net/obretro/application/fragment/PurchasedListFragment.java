/*
 * Shows the purchased videos as a paged list. Pages are requested from the Api by offset, and
 * PURCHASED results go to updateVideos, while other data types get only the parent's handling.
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

public class PurchasedListFragment extends VideoListFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        // These run after super.onCreateView has built the view, so an empty purchase list shows
        // its own icon and message in place of the defaults.
        emptyView().setIcon(R.drawable.ic_no_bought);
        emptyView().setMessage(R.string.no_purchased_items);

        return v;
    }

    @Override
    public void onReceive(DataType dataType, Parcelable data, Bundle extras) {
        super.onReceive(dataType, data, extras);

        switch (dataType) {
            case PURCHASED: {
                VideoList content = (VideoList) data;

                updateVideos(content);

                break;
            }

            default:
                break;
        }
    }

    @Override
    Analytics.View getAnalyticsScreenName() {
    	return Analytics.View.Purchased;
    }

    @Override
    protected void getVideoList(int offset) {
        // Offset 0 is the first page, the only page that shows the loading indicator and offers a
        // retry on failure.
        Api.getInstance().withCallbacks(getApiCallback()).showLoading(offset == 0).shouldShowRetry(offset == 0).getPurchased(offset);
    }

}
