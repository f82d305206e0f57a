/*
 * Shows videos in a horizontal list of pages that alternate between a single video and a group of
 * up to four. fillItems splits a flat video list into VideosByCategoryItem pages. Each page's
 * holder shows either the single slot or the four-slot grid and binds each slot with a
 * VideoHolderCreator holder cached in that slot's tag, wiring clicks to the listener.
 */
package net.obretro.application.view.adapter;

import android.content.Context;
import android.view.View;

import butterknife.ButterKnife;
import butterknife.InjectView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kz.mobikino.app.R;

import net.obretro.api.model.Video;
import net.obretro.application.view.holder.VideoHolderCreator;

public class VideosByCategoryAdapter extends AbsHorizontalListAdapter<VideosByCategoryAdapter.VideosByCategoryItem> {
	
	private static class VideoByCategoryHolderCreator implements ListAdapter.EntityHolderCreator<VideosByCategoryItem> {
		
		private final VideoHolderCreator mCreator;
		private final AbsPagerAdapter.OnItemClickListener<Video> mListener;

		public VideoByCategoryHolderCreator(Context context, AbsPagerAdapter.OnItemClickListener<Video> listener) {
			mCreator = new VideoHolderCreator(context);
			mListener = listener;
		}

		@Override
		public ListAdapter.EntityHolder<VideosByCategoryItem> createHolder(View convertView) {
			return new VideoByCategoryHolder(mCreator, convertView, mListener);
		}
	}
	
	static class VideoByCategoryHolder implements ListAdapter.EntityHolder<VideosByCategoryItem> {

		@InjectView(R.id.one) View mOne;
		@InjectView(R.id.four) View mFour;

		private final VideoHolderCreator mCreator;
		private final AbsPagerAdapter.OnItemClickListener<Video> mListener;
		/**
		 * Slot ids of the four-grid in fill order; a page's count must not exceed this array's
		 * length.
		 */
		private final int[] ids = {R.id.four_1, R.id.four_2, R.id.four_3, R.id.four_4};


		public VideoByCategoryHolder(VideoHolderCreator creator, View root, AbsPagerAdapter.OnItemClickListener<Video> listener) {
			ButterKnife.inject(this, root);
			mCreator = creator;
			mListener = listener;
		}

		@Override
		public void update(VideosByCategoryItem object) {

			// mFour.findViewById(R.id.four) returns mFour itself, because findViewById matches the
			// view's own id, so this makes the grid visible again after a single-video page hid
			// it.
			if (object.getMaxSize() > 1) {
				mOne.setVisibility(View.GONE);
				mFour.findViewById(R.id.four).setVisibility(View.VISIBLE);

				int i = 0;
				// Slots past the page's count are made INVISIBLE rather than GONE so the grid
				// keeps its shape. For example, a count of 3 binds slots 0 to 2 and hides slot 3.
				for (; i < object.getCount(); i++) {
					updateChildView(mFour.findViewById(ids[i]), object.get(i));
					mFour.findViewById(ids[i]).setVisibility(View.VISIBLE);
				}
				for (; i < ids.length; i++) {
					mFour.findViewById(ids[i]).setVisibility(View.INVISIBLE);
				}
			} else {
				mOne.setVisibility(View.VISIBLE);
				mFour.setVisibility(View.GONE);
				// A single-video page needs at least one video, or get(0) throws.
				updateChildView(mOne, object.get(0));
			}
		}

		void updateChildView(View view, final Video object) {
			ListAdapter.EntityHolder<Video> holder = null;
			Object tag = view.getTag();
			// A slot's holder is created on first use and kept in its tag, so later updates reuse
			// it.
			if (tag instanceof ListAdapter.EntityHolder) {
				holder = (ListAdapter.EntityHolder<Video>) tag;
			}
			if (holder == null) {
				holder = mCreator.createHolder(view);
				view.setTag(holder);
			}
			holder.update(object);
			view.setClickable(true);
			// The click listener is rebound on each update so a tap reports the video currently
			// shown.
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mListener.OnItemClick(object);
				}
			});
		}
	}
	
	/**
	 * A page with a fixed capacity; it may end up holding fewer videos than its capacity.
	 */
	public class VideosByCategoryItem {
		private final ArrayList<Video> list;
		private final int maxItems;

		public VideosByCategoryItem(int max) {
			list = new ArrayList<>(max);
			maxItems = max;
		}
		
		public int getCount() {
			return list.size();
		}

		public Video get(int position) {
			return list.get(position);
		}

		/**
		 * Full means exactly at capacity; add itself does not check it, so fillItems stops adding
		 * once this is true.
		 */
		public boolean isFull() {
			return list.size() == maxItems;
		}

		public void add(Video video) {
			list.add(video);
		}

		public int getMaxSize() {
			return maxItems;
		}

		
	}

	private final int mFirstPageSize;

	/**
	 * firstPage selects the first page's capacity: FOUR_ONE starts with a group of four, and any
	 * other value starts with a single video.
	 */
	public VideosByCategoryAdapter(Context context, int itemWidthResId, int firstPage, AbsPagerAdapter.OnItemClickListener<Video> listener) {
		super(context, R.layout.videos_by_category_item, itemWidthResId, R.dimen.videos_by_category_height, new VideoByCategoryHolderCreator(context, listener));
		mFirstPageSize = firstPage;
	}

	public void fillItems(List<Video> items) {
		clear();
		int childPos = 0;
		// Capacities alternate. For example, FOUR_ONE with 7 videos gives pages of 4, 1 and 2,
		// while ONE_FOUR gives 1, 4 and 2. An empty list leaves the adapter empty after clear().
		boolean big = (mFirstPageSize == FOUR_ONE);
		while (childPos < items.size()) {
			int number = big ? FOUR_ONE : ONE_FOUR;
			big = !big;
			VideosByCategoryItem newItem = new VideosByCategoryItem(number);
			while (childPos < items.size() && !newItem.isFull()) {
				newItem.add(items.get(childPos));
				childPos++;
			}
			add(newItem);
		}
	}

	@Override
	public void fillAll(Collection<VideosByCategoryItem> collection) {
		// Always throws, so pages can only come from fillItems.
		throw new IllegalArgumentException();
	}
	
	/**
	 * These values double as page capacities: one video or four.
	 */
	public static final int ONE_FOUR = 1;
	public static final int FOUR_ONE = 4;

}
