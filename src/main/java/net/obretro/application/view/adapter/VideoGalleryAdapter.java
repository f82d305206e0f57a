/*
 * Shows videos in a horizontal list and reports taps on an item to a click listener. The holder
 * creator is built per adapter and passes each new holder the listener, plus a flag choosing big
 * images on high-density screens or when the item view already has a tag.
 */
package net.obretro.application.view.adapter;

import android.content.Context;
import android.support.annotation.DimenRes;
import android.support.annotation.LayoutRes;
import android.view.View;

import kz.mobikino.app.R;

import net.obretro.api.model.Video;
import net.obretro.application.view.holder.VideoHolder;
import net.obretro.application.view.holder.VideoHolderCreator;

public class VideoGalleryAdapter extends AbsHorizontalListAdapter<Video> {
	public VideoGalleryAdapter(Context context, @LayoutRes int layout, @DimenRes int itemWidthId, AbsPagerAdapter.OnItemClickListener<Video> listener) {
		// Uses R.dimen.recommended_height when no height is given.
		this(context, layout, itemWidthId, R.dimen.recommended_height, listener);
	}

	public VideoGalleryAdapter(Context context, @LayoutRes int layout, @DimenRes int itemWidthId, @DimenRes int itemHeightId, AbsPagerAdapter.OnItemClickListener<Video> listener) {
		super(context, layout, itemWidthId, itemHeightId, new HorizontalVideoHolderCreator(context, listener));
	}

	static class HorizontalVideoHolder extends VideoHolder {

		private final AbsPagerAdapter.OnItemClickListener<Video> mListener;
		private final View mView;

		public HorizontalVideoHolder(View root, Context context, boolean useBigImage, AbsPagerAdapter.OnItemClickListener<Video> listener) {
			super(root, context, useBigImage);
			mListener = listener;
			mView = root;
		}

		@Override
		public void update(final Video object) {
			super.update(object);
			// The click listener is replaced on every update, so a tap reports the video currently
			// bound, not the one from an earlier bind.
			mView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mListener.OnItemClick(object);
				}
			});
		}
	}

	static class HorizontalVideoHolderCreator extends VideoHolderCreator {

		private final AbsPagerAdapter.OnItemClickListener<Video> mListener;

		public HorizontalVideoHolderCreator(Context context, AbsPagerAdapter.OnItemClickListener<Video> listener) {
			super(context);
			mListener = listener;
		}

		@Override
		public ListAdapter.EntityHolder<Video> createHolder(View view) {
			// Big images are used on high-density screens, or when the view carries any tag at
			// all.
			return new HorizontalVideoHolder(view, mContext, mIsHighDensityScreen || view.getTag() != null, mListener);
		}
	}
}
