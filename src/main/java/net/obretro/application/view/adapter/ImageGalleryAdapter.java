/*
 * Horizontal list adapter for Image items whose holders show the big version of each image. The
 * creator passes its context to every holder it makes; each holder binds item_image in its
 * constructor and, on update, first resets the placeholder to the no-cover drawable, then asks
 * Utils.loadImage to load the big URL into the view.
 */
package net.obretro.application.view.adapter;

import android.content.Context;
import android.view.View;

import butterknife.ButterKnife;
import butterknife.InjectView;

import kz.mobikino.app.R;

import net.obretro.api.model.Image;
import net.obretro.application.utils.Utils;
import net.obretro.application.view.StateViewImage;

public class ImageGalleryAdapter extends AbsHorizontalListAdapter<Image> {

    public ImageGalleryAdapter(Context context, int layoutRes, int width, int height) {
        super(context, layoutRes, width, height, new ImageHolderCreator(context));
    }

    public static class ImageHolderCreator implements ListAdapter.EntityHolderCreator<Image> {
        private final Context mContext;

        public ImageHolderCreator(Context context) {
            mContext = context;
        }

        @Override
        public ListAdapter.EntityHolder<Image> createHolder(View v) {
            return new ImageHolder(v, mContext);
        }
    }

    public static class ImageHolder implements ListAdapter.EntityHolder<Image> {
        @InjectView(R.id.item_image)
        StateViewImage mImage;

        private final Context mContext;

        ImageHolder(View view, Context context) {
            mContext = context;
            ButterKnife.inject(this, view);
        }

        @Override
        public void update(Image object) {
            // Set on every update before the load starts, so a reused holder also starts from the
            // no-cover drawable.
            mImage.getPlaceholder().setImageResource(net.obretro.api.R.drawable.ic_no_cover);
            Utils.loadImage(mContext, mImage, object.big);
        }
    }
}
