/*
 * Fills one row with an episode's thumbnail and title. Embedded episodes are marked by tinting the
 * image with a highlight color and switching the title to a second color list. All colors arrive
 * already resolved from the creator.
 */
package net.obretro.application.view.holder;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import kz.mobikino.app.R;

import net.obretro.api.model.Episode;
import net.obretro.application.utils.Utils;
import net.obretro.application.view.StateViewImage;
import net.obretro.application.view.adapter.ListAdapter;

public class EpisodeHolder implements ListAdapter.EntityHolder<Episode>
{
    @InjectView(R.id.item_image) StateViewImage mImage;
    @InjectView(R.id.item_title) TextView mText;

    /**
     * These three color values are resolved once by EpisodeHolderCreator and shared by every
     * holder it builds.
     */
    private final ColorStateList mDefaultEpisodeTextColor;
    private final ColorStateList mEmbeddedEpisodeTextColor;
    private final Context mContext;
    private final int mEmbeddedHighlightColor;

    EpisodeHolder(View view, Context context, ColorStateList defaultTextColor, ColorStateList embeddedTextColor, int embeddedHighlightColor)
    {
        mContext = context;
        ButterKnife.inject(this, view);
        mDefaultEpisodeTextColor = defaultTextColor;
        mEmbeddedEpisodeTextColor = embeddedTextColor;
        mEmbeddedHighlightColor = embeddedHighlightColor;
    }

    @Override
    public void update(Episode object)
    {
        // Reset on every bind so a reused row starts from the no-series placeholder before the new
        // image loads.
        mImage.getPlaceholder().setImageResource(R.drawable.ic_no_series);

        ImageView im = mImage.getImage();
        // The filter is set or cleared on every bind because rows are reused. Without the clear, a
        // row reused after an embedded episode would keep its tint. SRC_ATOP paints the color only
        // over the image's opaque pixels.
        if(object.isEmbed()) {
            im.setColorFilter(mEmbeddedHighlightColor, PorterDuff.Mode.SRC_ATOP);
        } else {
            im.clearColorFilter();
        }
        Utils.loadImage(mContext, mImage, object.getImage());

        mText.setText(object.getTitle());
        // Picked by the same isEmbed flag as the tint, so text color and tint always change
        // together.
        mText.setTextColor(object.isEmbed() ? mEmbeddedEpisodeTextColor : mDefaultEpisodeTextColor);
    }
}
