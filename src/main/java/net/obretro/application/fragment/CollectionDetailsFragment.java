/*
 * Lists the videos of one collection. Both factories put the collection id and a "title" into the
 * arguments, and onCreateView reads the id back. getVideoList requests one page of the collection
 * by offset, and onReceive takes the COLLECTION_DETAILS result, sets the title from it and passes
 * the videos to the list.
 */
package net.obretro.application.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import net.obretro.api.Api;
import net.obretro.api.DataType;
import net.obretro.api.model.Collection;
import net.obretro.api.model.VideoList;
import net.obretro.utils.Analytics;

public class CollectionDetailsFragment extends VideoListFragment {

    private static final String EXTRA_COLLECTION_ID = "collection_id";
    private int mCollectionId;

    public static Fragment newInstance(Context context, Collection collection) {
        Bundle args = new Bundle();
        args.putString("title", collection.getTitle().toString());
        args.putInt(EXTRA_COLLECTION_ID, collection.getId());
        // Fragment.instantiate creates the fragment by class name and attaches args, so the id
        // survives recreation.
        return Fragment.instantiate(context, CollectionDetailsFragment.class.getName(), args);
    }

    public static Fragment newInstance(Context context, int id, String title) {
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putInt(EXTRA_COLLECTION_ID, id);
        return Fragment.instantiate(context, CollectionDetailsFragment.class.getName(), args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reads 0 when the argument is missing.
        mCollectionId = getArguments().getInt(EXTRA_COLLECTION_ID);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onReceive(DataType dataType, Parcelable data, Bundle extras) {
        super.onReceive(dataType, data, extras);
        switch (dataType) {
            case COLLECTION_DETAILS:
                VideoList videoList = (VideoList) data;
                // The title received with the list replaces the one passed in the arguments.
                setTitle(videoList.title);
                updateVideos(videoList);
                break;
        }
    }

    @Override
    Analytics.View getAnalyticsScreenName() {
        return Analytics.View.CollectionPage;
    }

    @Override
    protected void getVideoList(int offset) {
        // Only the first page, at offset 0, shows the loading indicator and the retry prompt. The
        // page size is left to the API call.
        Api.getInstance().withCallbacks(getApiCallback()).showLoading(offset == 0)
                .shouldShowRetry(offset == 0)
                .getCollectionDetails(mCollectionId, offset);
    }
}
