/*
 * Lists the episodes of one season in a grid whose column count is fitted to the container width,
 * and plays an episode when it is tapped. The season and video arrive in the arguments. When the
 * season has no episodes, requestData fetches them, and onReceive stores them back into the
 * arguments before showing them. The adapter is built only after the container's first layout,
 * since the column count needs its measured size. Tapping an embedded episode shows a toast
 * instead of starting the player.
 */
package net.obretro.application.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ListView;

import kz.mobikino.app.R;

import net.obretro.api.Api;
import net.obretro.api.DataType;
import net.obretro.api.model.Episode;
import net.obretro.api.model.EpisodeList;
import net.obretro.api.model.Season;
import net.obretro.api.model.Video;
import net.obretro.application.utils.Utils;
import net.obretro.application.view.adapter.AbsPagerAdapter;
import net.obretro.application.view.adapter.List2GridAdapter;
import net.obretro.application.view.holder.EpisodeHolderCreator;
import net.obretro.helpers.ToastBuilder;
import net.obretro.player.utils.Player;
import net.obretro.utils.Analytics;

public class EpisodesListFragment extends BaseFragment
{
	private static final String EXTRA_SEASON = "season";
	private static final String EXTRA_VIDEO = "extra_video";
	private List2GridAdapter<Episode> mAdapter;
	private Video mVideo;

	/**
	 * Sends the series-list analytics event each time an instance is created, then packs the
	 * season title, video and season into the arguments.
	 */
	public static Fragment newInstance(Context context, Season season, Video video)
	{
		Analytics.getInstance().sendEvent(Analytics.Category.Video, Analytics.Action.ViewSeriesList, video.getTitle().toString());

		Bundle args = new Bundle();
		args.putString("title", season.getTitle());
		args.putParcelable(EXTRA_VIDEO, video);
		args.putParcelable(EXTRA_SEASON, season);
		return instantiate(context, EpisodesListFragment.class.getName(), args);
	}

	@Override
	public void requestData()
	{
		Season season = getArguments().getParcelable(EXTRA_SEASON);
		// Fetches only when the season carries no episodes, with loading and retry shown. A season
		// that already has episodes is shown by the layout listener instead.
		if(season.getEpisodes().isEmpty())
		{
			Api.getInstance()
			   .withCallbacks(getApiCallback())
			   .shouldShowRetry()
			   .showLoading()
			   .getEpisodes(season.getId());
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mVideo = getArguments().getParcelable(EXTRA_VIDEO);
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState)
	{
		final ListView listView = (ListView) inflater.inflate(R.layout.simple_list, container, false);
		Utils.addActionBarSizedHeader(getActivity(), listView);

		// With a null container no layout listener is registered, so no adapter is ever created.
		if(container != null)
		{
			// The adapter's column count depends on the container's measured size
			container.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
			{
				@Override
				public void onGlobalLayout()
				{
					// The listener removes itself first, so the adapter is built once, on the
					// first layout pass.
					container.getViewTreeObserver().removeGlobalOnLayoutListener(this);
					mAdapter = new List2GridAdapter<Episode>(getActivity(),
							Utils.getItemsInContainer(getResources(), R.dimen.episode_list_width, container),
							R.layout.episode_list_item, new EpisodeHolderCreator(getActivity()));
					mAdapter.setOnItemClickListener(new AbsPagerAdapter.OnItemClickListener<Episode>()
					{
						@Override
						public void OnItemClick(Episode episode)
						{
							handleEpisode(episode);
						}
					});

					listView.setAdapter(mAdapter);

					Season season = getArguments().getParcelable(EXTRA_SEASON);
					// Episodes that came with the arguments, or that were stored by an earlier
					// response, are shown as soon as the adapter exists.
					if(!season.getEpisodes().isEmpty())
						showList(season);
				}
			});
		}

		return listView;
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu)
	{
		super.onPrepareOptionsMenu(menu);
		menu.removeItem(R.id.menu_search);
	}

	private void showList(Season season)
	{
		// Needs mAdapter, which is set only in the global-layout listener.
		mAdapter.fillItems(season.getEpisodes());
	}

	@Override
	public void onReceive(DataType dataType, Parcelable data, Bundle extras)
	{
		super.onReceive(dataType, data, extras);
		switch(dataType)
		{
			case EPISODES:
				EpisodeList list = (EpisodeList) data;
				Season season = getArguments().getParcelable(EXTRA_SEASON);
				season.setEpisodes(list.episodes);

				// The updated season is written back into the arguments, so a recreated fragment
				// finds its episodes there and requestData skips the fetch.
				getArguments().putParcelable(EXTRA_SEASON, season);
				showList(season);
				break;
		}
	}

	private void handleEpisode(Episode episode)
	{
		// Embedded episodes are not played in the app; a toast with a browser icon is shown
		// instead.
		if(episode.isEmbed())
		{
			showEmbeddedStreamToast();
		}
		else
		{
			Analytics.getInstance().sendEvent(Analytics.Category.Video, Analytics.Action.PlayEpisode, mVideo.getTitle().toString());

			int episodeId = episode.getId();
			// The player receives the whole video as metadata and the episode id as the on-demand
			// item to play.
			Player.with(getActivity())
				.metadata(mVideo)
				.vod(episodeId)
				.play();
		}
	}

	private void showEmbeddedStreamToast()
	{
		ToastBuilder.create(getActivity())
			.setIcon(net.obretro.api.R.drawable.ic_browser)
			.setMessage(net.obretro.api.R.string.embed_stream_toast_message)
			.show();
	}

	@Override
	Analytics.View getAnalyticsScreenName()
	{
		return Analytics.View.SeriesList;
	}
}
