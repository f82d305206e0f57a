/*
 * Pager adapter for Image items whose getHolderCreator returns a new creator on each call, passing
 * along the adapter's context. Each holder binds item_image and picks its image size once, from
 * its layout: if that view carries any tag the big URL is loaded, otherwise the small one. On each
 * update the placeholder is reset to the no-cover drawable before Utils.loadImage starts the load.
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

public class ImageGalleryPagerAdapter extends AbsPagerAdapter<Image> {

    public ImageGalleryPagerAdapter(Context context, int layoutId, int itemWidthId, View container) {
        super(context, layoutId, itemWidthId, container);
    }

    @Override
    protected ListAdapter.EntityHolderCreator<Image> getHolderCreator() {
        return new ImageHolderCreator(mContext);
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
        private final boolean mBigImage;


        ImageHolder(View view, Context context) {
            mContext = context;
            ButterKnife.inject(this, view);
            // Any tag on item_image, whatever its value, selects big images; the choice is fixed
            // for the holder's lifetime.
            mBigImage = mImage.getTag() != null;
        }

        @Override
        public void update(Image object) {
            mImage.getPlaceholder().setImageResource(net.obretro.api.R.drawable.ic_no_cover);
            Utils.loadImage(mContext, mImage, mBigImage ? object.big : object.small);
        }
    }

}
