/*
 * Shows the premieres video list: getVideoList asks the Api for a page at the given offset, and
 * onReceive hands PREMIERES results to updateVideos.
 */
package net.obretro.application.fragment;

import android.os.Bundle;
import android.os.Parcelable;

import net.obretro.api.Api;
import net.obretro.api.DataType;
import net.obretro.api.model.VideoList;
import net.obretro.utils.Analytics;

public class PremieresFragment extends VideoListFragment {

    @Override
    public void onReceive(DataType dataType, Parcelable data, Bundle extras) {
        super.onReceive(dataType, data, extras);

        switch (dataType) {
            case PREMIERES: {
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
    	return Analytics.View.Premieres;
    }

    @Override
    protected void getVideoList(int offset) {
        // The loading indicator and the retry prompt appear only for the first page, at offset 0,
        // and later pages load without them.
        Api.getInstance().withCallbacks(getApiCallback()).showLoading(offset == 0).shouldShowRetry(offset == 0).getPremieres(offset);
    }

}
