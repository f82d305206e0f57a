/*
 * Lists a video's seasons and opens a season's episodes when one is tapped. newInstance passes the
 * seasons, the video and a title as arguments, and onCreateView fills a ListAdapter with
 * SeasonHolder rows. The inflated layout decides the mode: a bare ListView means one panel, where
 * episodes open through the host callback. Any other root means two panels, where episodes replace
 * the episodes_container fragment and the first season is shown at once.
 */
package net.obretro.application.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import java.util.ArrayList;

import kz.mobikino.app.R;

import net.obretro.api.model.Season;
import net.obretro.api.model.Video;
import net.obretro.application.utils.Utils;
import net.obretro.application.view.adapter.ListAdapter;
import net.obretro.utils.Analytics;

public class SeasonsListFragment extends BaseFragment {

    private static final String EXTRA_SEASONS = "extra_seasons";
    private static final String EXTRA_VIDEO = "extra_video";

    private Video mVideo;

    private boolean mTwoPanelMode;

    public static Fragment newInstance(Context context, ArrayList<Season> seasons, Video video) {
        // The analytics event fires when the fragment is built, not when it is shown, and it needs
        // a video with a non-null title.
        Analytics.getInstance().sendEvent(Analytics.Category.Video, Analytics.Action.ViewSeasonsList, video.getTitle().toString());
        Bundle args = new Bundle();
        args.putParcelable(EXTRA_VIDEO, video);
        args.putParcelableArrayList(EXTRA_SEASONS, seasons);
        args.putString("title", context.getString(R.string.seasons_all));

        return Fragment.instantiate(context, SeasonsListFragment.class.getName(), args);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The video is read once in onCreate, while the seasons are read from the arguments each
        // time the view is built.
        mVideo = getArguments().getParcelable(EXTRA_VIDEO);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.seasons, container, false);

        ListView list;
        // Reset on every view creation, since a recreated view may be inflated from a different
        // layout and switch modes.
        mTwoPanelMode = false;
        if (v instanceof ListView) {
            list = (ListView) v;
        } else {
            list = (ListView) v.findViewById(R.id.list);
            mTwoPanelMode = true;
        }

        ArrayList<Season> seasons = getArguments().getParcelableArrayList(EXTRA_SEASONS);

        ListAdapter<Season> adapter = new ListAdapter<Season>(getActivity(), R.layout.season_item, new SeasonHolderCreator());

        adapter.fillAll(seasons);
        Utils.addActionBarSizedHeader(getActivity(), list);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Season s = (Season) parent.getItemAtPosition(position);
                showSeason(s);
            }
        });

        if (mTwoPanelMode) {
            // In two-panel mode the first season's episodes fill the episodes container straight
            // away, without waiting for a tap.
            showSeason(seasons.get(0));
        }

        return v;
    }

    private void showSeason(Season season) {
        Fragment f = EpisodesListFragment.newInstance(getActivity(), season, mVideo);
        if (mTwoPanelMode) {
            // Replaces the fragment in episodes_container, which only the two-panel layout has, so
            // only the newest chosen season's episodes stay shown.
            getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.episodes_container, f).commit();
        } else {
            mCallback.showDetails(f);
        }
    }

    @Override
    Analytics.View getAnalyticsScreenName() {
        return Analytics.View.SeasonsList;
    }

    /**
     * Holds one season row's caption. ListAdapter creates the holder through SeasonHolderCreator
     * for a row view and calls update with the season to show.
     */
    static class SeasonHolder implements ListAdapter.EntityHolder<Season> {

        @InjectView(R.id.item_title)
        TextView mSeasonsCaption;

        public SeasonHolder(View convertView) {
            ButterKnife.inject(this, convertView);
        }

        @Override
        public void update(Season object) {
            mSeasonsCaption.setText(object.getTitle());
        }

    }

    private static class SeasonHolderCreator implements ListAdapter.EntityHolderCreator<Season> {
        @Override
        public ListAdapter.EntityHolder<Season> createHolder(View convertView) {
            return new SeasonHolder(convertView);
        }
    }

}
