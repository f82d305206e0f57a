/*
 * Builds a LayerDrawable for a progress bar from three layers: a background color, a progress
 * color clipped from the left and a QualityIntervalsDrawable of ticks on top. All three use the
 * same vertical inset so they line up in height. The first two carry the ids
 * android.R.id.background and android.R.id.progress so a ProgressBar can find them. setMax passes
 * the tick count through to the interval layer, which redraws itself.
 */
package net.obretro.player.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.view.Gravity;

import net.obretro.player.core.R;

public class QualityProgressDrawableHolder {

    private LayerDrawable mProgressDrawable;
    private QualityIntervalsDrawable mIntervalDrawable;

    public QualityProgressDrawableHolder(Context context) {
        createProgressDrawable(context);
    }

    private void createProgressDrawable(Context context) {
        Resources res = context.getResources();

        int qualityBackgroundVerticalInset = res.getDimensionPixelSize(R.dimen.player_core__quality_seek_background_vertical_inset);
        int qualityBackgroundColor = res.getColor(R.color.player_core__quality_background);
        ColorDrawable bgDrawable = new ColorDrawable(qualityBackgroundColor);
        InsetDrawable insetBg = new InsetDrawable(bgDrawable, 0, qualityBackgroundVerticalInset, 0, qualityBackgroundVerticalInset);

        int qualityForegroundColor = res.getColor(R.color.player_core__accent);
        ColorDrawable progressDrawable = new ColorDrawable(qualityForegroundColor);
        InsetDrawable insetProgress = new InsetDrawable(progressDrawable, 0, qualityBackgroundVerticalInset, 0, qualityBackgroundVerticalInset);
        // A horizontal ClipDrawable shows a share of its width set by its level, from 0 (nothing)
        // to 10000 (full width), which is how a ProgressBar displays progress.
        ClipDrawable clipProgress = new ClipDrawable(insetProgress, Gravity.LEFT, ClipDrawable.HORIZONTAL);

        int qualityTickColor = res.getColor(R.color.player_components__settings_body);
        QualityIntervalsDrawable qualityDrawable = new QualityIntervalsDrawable(qualityTickColor);
        qualityDrawable.setTickWidth(res.getDimensionPixelSize(R.dimen.player_core__quality_tick_width));
        InsetDrawable insetQuality = new InsetDrawable(qualityDrawable, 0, qualityBackgroundVerticalInset, 0, qualityBackgroundVerticalInset);

        LayerDrawable finalProgressDrawable;
        // Before API 23 the layers are given to the constructor. From API 23 they are added with
        // addLayer, which only exists there, and the drawable is marked translucent.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            finalProgressDrawable =
                    new LayerDrawable(new Drawable[]{insetBg, clipProgress, insetQuality});
            finalProgressDrawable.setId(0, android.R.id.background);
            finalProgressDrawable.setId(1, android.R.id.progress);
        } else {
            finalProgressDrawable = new LayerDrawable(new Drawable[]{});
            finalProgressDrawable.setOpacity(PixelFormat.TRANSLUCENT);

            int bgLayerIndex = finalProgressDrawable.addLayer(insetBg);
            finalProgressDrawable.setId(bgLayerIndex, android.R.id.background);

            int progressLayerIndex = finalProgressDrawable.addLayer(clipProgress);
            finalProgressDrawable.setId(progressLayerIndex, android.R.id.progress);

            // The tick layer gets no id, so it stays drawn above the progress layer without being
            // driven by the progress level.
            finalProgressDrawable.addLayer(insetQuality);
        }

        mProgressDrawable = finalProgressDrawable;
        // The tick drawable is kept on its own so setMax can reach it inside the layer stack.
        mIntervalDrawable = qualityDrawable;
    }

    public void setMax(int max) {
        mIntervalDrawable.setMax(max);
    }

    public LayerDrawable getProgressDrawable() {
        return mProgressDrawable;
    }
}
