/*
 * Shows a paged video list for one category and reloads it when the user picks a sort mode in the
 * toolbar spinner or a set of genres on the filter screen. The category id comes from the fragment
 * arguments. The sort index, sort key and genre filters are kept in the saved-state bundle and
 * restored in onActivityCreated, which then rebuilds the toolbar. Genre choices arrive as a local
 * broadcast that is registered in onAttach and removed in onDetach, and sort choices arrive
 * through onItemSelected. Both paths store the new value and call getVideoList, and the results
 * come back through onReceive into the list.
 */
package net.obretro.application.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

import kz.mobikino.app.R;

import net.obretro.api.Api;
import net.obretro.api.DataType;
import net.obretro.api.model.Configuration;
import net.obretro.api.model.Genre;
import net.obretro.api.model.VideoList;
import net.obretro.application.view.adapter.VideoListSortAdapter;
import net.obretro.utils.Analytics;
import net.obretro.utils.Condition;
import net.obretro.utils.Converter;
import net.obretro.utils.LangUtils;

public class CategoryFragment extends VideoListFragment implements AdapterView.OnItemSelectedListener {

    private static final String EXTRA_GENRES_FILTER = "genres";
    private static final String EXTRA_SORT_TYPE = "sort";
    private static final String EXTRA_SORT_INDEX = "sort_index";
    /**
     * Argument key for the category whose videos are listed; it is read once in onCreateView.
     */
    public static final String EXTRA_CATEGORY_ID = "category_id";

    private BroadcastReceiver receiver;

    /**
     * Genre ids chosen on the filter screen. updateGenres refills this list in place, and ids that
     * are not above zero are dropped when a request is built.
     */
    private ArrayList<Integer> genreFilters = new ArrayList<>();
    private String mSortType;
    private int mCategoryId;
    /**
     * A value of -1 means no sort has been chosen yet. It is also the spinner position that
     * onItemSelected compares against, so re-selecting the same position does not reload.
     */
    private int mSortIndex = -1;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Falls back to -1 when the argument is absent, which flows into every request and into
        // the analytics screen lookup.
        mCategoryId = getArguments().getInt(EXTRA_CATEGORY_ID, -1);


        // Needed so that onCreateOptionsMenu is called and the genres item appears.
        setHasOptionsMenu(true);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // restoreState also rebuilds the toolbar spinner through mCallback.getActivityActionBar(),
        // so it runs once the activity exists.
        restoreState(savedInstanceState);
    }

    private void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Replaces the field with the list from the bundle; updateGenres later mutates that
            // list.
            genreFilters = savedInstanceState.getIntegerArrayList(EXTRA_GENRES_FILTER);
            mSortIndex = savedInstanceState.getInt(EXTRA_SORT_INDEX);
            mSortType = savedInstanceState.getString(EXTRA_SORT_TYPE);
        } else if (mSortIndex < 0) {
            mSortIndex = 0;
            mSortType = getResources().getStringArray(R.array.sort_modes)[mSortIndex];
        }
        // Runs on every restore so that the spinner is re-selected at mSortIndex.
        updateActionBar(mCallback.getActivityActionBar());
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A new receiver is built on each attach and unregistered on detach, so filter results
        // only reach an attached fragment.
        this.receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The genre ids are carried in the "selected" extra.
                updateGenres(intent.<Integer>getIntegerArrayListExtra("selected"));
            }
        };
        // Only intents with this action, sent through the same LocalBroadcastManager, reach the
        // receiver.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver, new IntentFilter("net.obretro.filter.RESULT"));
    }

    @Override
    public void onDetach() {
        super.onDetach();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // These keys are read back by restoreState.
        super.onSaveInstanceState(outState);
        outState.putIntegerArrayList(EXTRA_GENRES_FILTER, genreFilters);
        outState.putString(EXTRA_SORT_TYPE, mSortType);
        outState.putInt(EXTRA_SORT_INDEX, mSortIndex);
    }


    @Override
    public void onReceive(DataType dataType, Parcelable data, Bundle extras) {
        super.onReceive(dataType, data, extras);
        // Only VIDEOS results are handled here; every other type is left to the superclass call
        // above.
        switch (dataType) {
            case VIDEOS:
                updateVideos((VideoList) data);
                break;
        }
    }


    @Override
    public void updateActionBar(ActionBar actionBar) {
        super.updateActionBar(actionBar);

        // The title comes from the arguments first. If it is empty, the menu entry for this
        // category id supplies it, and if none matches, the title stays as it was.
        String title = getArguments().getString("title");
        if (!LangUtils.isNotEmpty(title)) {
            MenuFragment fragment = MenuFragment.fromCatId(mCategoryId);
            if (fragment != null) {
                title = fragment.getTitle(getResources());
            }
        }

        // The built-in title and custom view are hidden because the title is passed to the
        // spinner's adapter instead.
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(false);
        Spinner spinner = getToolbarSpinner();
        if (spinner != null) {
            spinner.setVisibility(View.VISIBLE);
            VideoListSortAdapter sortAdapter = new VideoListSortAdapter(actionBar.getThemedContext(), title);
            // The listener is set before setSelection. The guard in onItemSelected turns the
            // resulting callback for the current index into a no-op.
            spinner.setOnItemSelectedListener(this);
            spinner.setAdapter(sortAdapter);
            spinner.setSelection(mSortIndex, false);
        }
        actionBar.setDisplayShowHomeEnabled(true);
    }

    private void updateGenres(ArrayList<Integer> newGenreFilters) {
        // Clears and refills the existing list rather than replacing it.
        genreFilters.clear();
        genreFilters.addAll(newGenreFilters);
        getVideoList();
        // Sends one analytics event per selected genre id, so an empty selection sends none.
        trackAnalytics(newGenreFilters);
    }

    private void trackAnalytics(ArrayList<Integer> newGenreFilters) {
        Configuration cfg = Api.getInstance().getConfiguration();
        String category = Analytics.View.getById(mCategoryId);
        for (int genreId: newGenreFilters) {
            Analytics.getInstance().sendEvent(Analytics.Category.Genres.name(),
                    category,
                    cfg.getGenreTitle(genreId));
        }
    }

    private void updateSort(String sort) {
        // A null or empty sort key is reported as "recommended".
        Analytics.getInstance().sendEvent(Analytics.Category.Sorting.name(),
                getAnalyticsScreenName().name(),
                TextUtils.isEmpty(sort) ? "recommended" : sort);
        this.mSortType = sort;
        getVideoList();
    }

    @Override
    protected void getVideoList(int offset) {
        // Skips the request while the fragment has no activity, for example when a callback
        // arrives after detach.
        if (getActivity() != null) {
            // An offset of 0 is the first page. Only that page shows the loading indicator and the
            // retry prompt, and it uses VIDEOS_FIRST_PAGE_SIZE, while later offsets use
            // VIDEOS_PAGE_SIZE.
            Api.getInstance().withCallbacks(getApiCallback())
                    .showLoading(offset == 0)
                    .shouldShowRetry(offset == 0)
                    .getVideos(mCategoryId,
                            offset,
                            offset == 0 ? Api.VIDEOS_FIRST_PAGE_SIZE : Api.VIDEOS_PAGE_SIZE,
                            mSortType,
                            LangUtils.filter(genreFilters, new Condition<Integer>() {
                        @Override
                        public boolean satisfied(Integer candidate) {
                            // Only positive ids are sent, so a filter of [0, 5, -1] requests genre
                            // 5 alone.
                            return candidate > 0;
                        }
                    }));
        }
    }

    @Override
    public CharSequence getTitle() {
        // Returns null; the category name is shown through the toolbar spinner instead.
        return null;
    }

    @Override
    Analytics.View getAnalyticsScreenName() {
        // Maps the category id to an analytics screen. Any other id, including an unmatched
        // default, gives Undefined.
        switch (mCategoryId) {
            case Configuration.SERIES:
                return Analytics.View.Serials;
            case Configuration.CARTOONS:
                return Analytics.View.Cartoons;
            case Configuration.TV_SHOWS:
                return Analytics.View.TvShows;
            case Configuration.FILMS:
                return Analytics.View.Movies;
            default:
                return Analytics.View.Undefined;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.video_list, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the genres item is handled here; all other items go to the superclass.
        return R.id.menu_genres == item.getItemId() ? showFilterFragment() : super.onOptionsItemSelected(item);
    }

    private boolean showFilterFragment() {
        Configuration cfg = Api.getInstance().getConfiguration();
        // Offers only the genres configured for this category and pre-marks the current
        // genreFilters as selected, with multiple choice allowed.
        List<Genre> genres = cfg.getGenresByCategoryId(mCategoryId);
        this.mCallback.showDetails(new FilterFragment.Builder()
                .title(getString(R.string.title_genres))
                .filters(genres)
                .selected(genreFilters)
                .multipleChoice()
                .converter(new Converter<Genre, FilterFragment.Source>() {
                    @Override
                    public FilterFragment.Source convert(Genre from) {
                        // Each genre appears on the filter screen under its id and title, and
                        // those ids are what comes back in the broadcast list.
                        return new FilterFragment.Source(from.id, from.title);
                    }
                }).build(getActivity()));
        return true;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Ignores a position equal to the current index, so restoring the selection does not fire
        // a second request. The position indexes sort_modes, so the spinner's entries are assumed
        // to follow that array's order.
        if (mSortIndex != position) {
            mSortIndex = position;
            updateSort(getResources().getStringArray(R.array.sort_modes)[position]);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) { }

}
