/*
 * Shows search results as a paged video list titled by the query. The query comes from the
 * arguments at first, from saved state after recreation, and from each SEARCH result's extras once
 * results arrive. Each result updates the action bar title, writes the query back into the
 * arguments and sends a search analytics event.
 */
package net.obretro.application.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import kz.mobikino.app.R;

import net.obretro.api.Api;
import net.obretro.api.DataType;
import net.obretro.api.model.VideoList;
import net.obretro.utils.Analytics;

public class SearchFragment extends VideoListFragment {

    public static final String EXTRA_QUERY = "query";
    private String mQuery;

    /**
     * The query goes into both the title and the query arguments, so the screen title matches the
     * search text from the start.
     */
    public static Fragment newInstance(Context context, String query) {
        Bundle b = new Bundle();
        b.putString("title", query);
        b.putString(EXTRA_QUERY, query);

        return Fragment.instantiate(context, SearchFragment.class.getName(), b);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Saved state is read first, and the arguments only fill in a query that was not restored.
        restore(savedInstanceState);
        setHasOptionsMenu(true);

        if (mQuery == null) {
            mQuery = getArguments().getString(EXTRA_QUERY);
        }

        View v = super.onCreateView(inflater, container, savedInstanceState);

        emptyView().setIcon(R.drawable.empty_search);
        emptyView().setMessage(R.string.no_search_results);

        return v;
    }

    private void restore(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            mQuery = savedInstanceState.getString(EXTRA_QUERY);
        }
    }

    @Override
    public void onReceive(DataType dataType, Parcelable data, Bundle extras) {
        super.onReceive(dataType, data, extras);

        switch (dataType) {
            case SEARCH:
                // The query is taken from the response extras, so the title reflects the search
                // that produced these results, and extras must be non-null here.
                mQuery = extras.getString(EXTRA_QUERY);
                updateActionBar(mCallback.getActivityActionBar());

                // Writing the query back into the arguments keeps it if the fragment is recreated
                // without saved state.
                getArguments().putString(EXTRA_QUERY, mQuery);

                Analytics.getInstance().sendEvent(Analytics.Category.Search, Analytics.Action.Search, mQuery);

                // updateVideos puts a first page (a new query's results) at the top and leaves
                // the list where it is for a later page.
                updateVideos((VideoList) data);

                break;
            default:
                break;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void updateActionBar(ActionBar actionBar) {
        super.updateActionBar(actionBar);
        actionBar.setTitle(mQuery);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString(EXTRA_QUERY, mQuery);
    }

    @Override
    protected void getVideoList(int offset) {
        // An empty or null query sends no request, so nothing loads until a query is set.
        if (!TextUtils.isEmpty(mQuery)) {
            Api.getInstance().withCallbacks(getApiCallback()).doSearch(mQuery, offset);
        }
    }

    @Override
    Analytics.View getAnalyticsScreenName() {
    	return Analytics.View.Search;
    }

}
