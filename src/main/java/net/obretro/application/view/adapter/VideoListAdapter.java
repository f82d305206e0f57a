/*
 * Sets up a grid of videos where a column count below 2 becomes 1, and more than 2 columns switch
 * to the short item layout.
 */
package net.obretro.application.view.adapter;

import android.content.Context;

import kz.mobikino.app.R;

import net.obretro.api.model.Video;
import net.obretro.application.view.holder.VideoHolderCreator;

public class VideoListAdapter extends List2GridAdapter<Video> {

    public VideoListAdapter(Context context, int columnCount) {
        // For example, 0 gives 1 column with the normal layout, 2 gives 2 columns with the normal
        // layout, and 3 gives 3 columns with the short layout.
        super(context, columnCount < 2 ? 1 : columnCount,
                columnCount > 2 ? R.layout.video_list_item_short : R.layout.video_list_item,
                new VideoHolderCreator(context));
    }
}
