/*
 * Builds the layered drawable for an ad progress bar: background, secondary progress, a labels
 * layer and primary progress, each inset vertically by the same dimension. The progress layers are
 * wrapped in ClipDrawable so the bar shows them partly according to level, and they get the
 * standard background, secondaryProgress and progress ids. The labels layer is kept so
 * setPositions can move the marks without rebuilding anything.
 */
package net.obretro.player.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.view.Gravity;

import net.obretro.player.components.R;

public class AdvertProgressDrawableHolder {

    private LayerDrawable mProgressDrawable;
    private AdvertLabelsDrawable mLabelsDrawable;

    public AdvertProgressDrawableHolder(Context context) {
        createProgressDrawable(context);
    }

    private void createProgressDrawable(Context context) {
        final Resources res = context.getResources();
        final int verticalInsetInPixels = res.getDimensionPixelSize(R.dimen.player_components__progress_seek_background_vertical_inset);
        Drawable background = res.getDrawable(R.drawable.player_components__seekbar_background);
        background = new InsetDrawable(background, 0, verticalInsetInPixels, 0, verticalInsetInPixels);

        Drawable secondary = res.getDrawable(R.drawable.player_components__seekbar_secondary);
        secondary = new InsetDrawable(secondary, 0, verticalInsetInPixels, 0, verticalInsetInPixels);
        // Clipped from the left, this layer shows a share of its width that matches its level,
        // which the progress bar sets from its value.
        secondary = new ClipDrawable(secondary, Gravity.LEFT, ClipDrawable.HORIZONTAL);

        Drawable primary = res.getDrawable(R.drawable.player_components__seekbar_primary);
        primary = new InsetDrawable(primary, 0, verticalInsetInPixels, 0, verticalInsetInPixels);
        primary = new ClipDrawable(primary, Gravity.LEFT, ClipDrawable.HORIZONTAL);

        final int labelColor = res.getColor(R.color.player_components__advert_label_color);
        AdvertLabelsDrawable labels = new AdvertLabelsDrawable(labelColor);
        // Marks are shifted right by half the thumb width; for example, a 20 px thumb gives 10 px.
        final int correction = res.getDimensionPixelSize(R.dimen.player_components__media_thumb_width)/2;
        labels.setHorizontalCorrection(correction);
        // The labels layer is inset but not clipped, so every mark shows whatever the progress is.
        // It sits between secondary and primary, so primary progress draws over it.
        Drawable progress = new InsetDrawable(labels, 0, verticalInsetInPixels, 0, verticalInsetInPixels);

        final LayerDrawable progressDrawable;
        // addLayer and setOpacity exist only from API 23. Before that, layers are passed as an
        // array and ids are set by index, with 3 as primary and no id for the labels at 2.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            Drawable[] forLevels = new Drawable[4];
            forLevels[0] = background;
            forLevels[1] = secondary;
            forLevels[2] = progress;
            forLevels[3] = primary;

            progressDrawable = new LayerDrawable(forLevels);
            progressDrawable.setId(0, android.R.id.background);
            progressDrawable.setId(1, android.R.id.secondaryProgress);
            progressDrawable.setId(3, android.R.id.progress);
        } else {
            progressDrawable = new LayerDrawable(new Drawable[0]);
            progressDrawable.setOpacity(PixelFormat.TRANSLUCENT);

            int index = progressDrawable.addLayer(background);
            progressDrawable.setId(index, android.R.id.background);

            index = progressDrawable.addLayer(secondary);
            progressDrawable.setId(index, android.R.id.secondaryProgress);

            progressDrawable.addLayer(progress);

            index = progressDrawable.addLayer(primary);
            progressDrawable.setId(index, android.R.id.progress);
        }

        mProgressDrawable = progressDrawable;
        mLabelsDrawable = labels;
    }

    /**
     * Replaces the marks' percent positions; the labels drawable invalidates itself so that it
     * redraws.
     */
    public void setPositions(final double[] positions) {
        mLabelsDrawable.setPositions(positions);
    }

    public LayerDrawable getProgressDrawable() {
        return mProgressDrawable;
    }
}
