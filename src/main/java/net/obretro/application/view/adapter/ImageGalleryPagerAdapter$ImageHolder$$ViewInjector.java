/*
 * Binds ImageGalleryPagerAdapter.ImageHolder's mImage to the required item_image view when the
 * holder's constructor calls ButterKnife.inject; findRequiredView fails if that view is missing,
 * and reset clears the field again.
 */
package net.obretro.application.view.adapter;

import android.view.View;

import butterknife.ButterKnife;

import kz.mobikino.app.R;

import net.obretro.application.view.StateViewImage;

public class ImageGalleryPagerAdapter$ImageHolder$$ViewInjector {
    public static void inject(ButterKnife.Finder finder, final ImageGalleryPagerAdapter.ImageHolder target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.item_image, "field 'mImage'");
        target.mImage = (StateViewImage) view;
    }

    public static void reset(ImageGalleryPagerAdapter.ImageHolder target) {
        target.mImage = null;
    }
}
