/*
 * Horizontal list adapter for Episode items; it hands layout, image size and an
 * EpisodeHolderCreator for the same context to the base class.
 */
package net.obretro.application.view.adapter;

import android.content.Context;

import net.obretro.api.model.Episode;
import net.obretro.application.view.holder.EpisodeHolderCreator;

public class EpisodeGalleryAdapter extends AbsHorizontalListAdapter<Episode> {

    public EpisodeGalleryAdapter(Context context, int imageLayout, int imageWidth, int imageHeight) {
        super(context, imageLayout, imageWidth, imageHeight, new EpisodeHolderCreator(context));
    }

}
