/*
 * Fills a video row with a title, descriptive text, a cover and a paid badge. It handles two
 * layout shapes. One has a single subtitle with year and first genre; the other has separate
 * genres and year-with-country lines. The shape is chosen by whether the subtitle view was bound.
 */
package net.obretro.application.view.holder;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.Optional;

import kz.mobikino.app.R;

import net.obretro.api.model.Video;
import net.obretro.application.utils.Utils;
import net.obretro.application.view.StateViewImage;
import net.obretro.application.view.adapter.ListAdapter;

public class VideoHolder implements ListAdapter.EntityHolder<Video>
{
    @InjectView(R.id.item_image) StateViewImage mImage;
    @InjectView(R.id.item_title) TextView mTitle;
    @Optional @InjectView(R.id.item_genres) TextView mGenres;
    @Optional @InjectView(R.id.item_subtitle) TextView mSubTitile;
    @Optional @InjectView(R.id.item_year) TextView mYear;
    @Optional @InjectView(R.id.pay_badge) TextView mPayBadge;

    /**
     * Decided by VideoHolderCreator. When true, update loads the big cover instead of the small
     * one.
     */
    private final boolean mUseBigImage;
    private final Context mContext;

    public VideoHolder(View view, Context context, boolean useBigImage)
    {
        mContext = context;
        mUseBigImage = useBigImage;
        ButterKnife.inject(this, view);
    }

    @Override
    public void update(Video object)
    {
        mTitle.setText(object.getTitle());
        // When mSubTitile is null, the layout must provide item_genres and item_year, because the
        // else branch uses both without checks. Values are joined with a comma and a space through
        // Utils.join.
        if(mSubTitile != null) {
            mSubTitile.setText(Utils.join(", ", object.getYear(), object.getFirstGenre()));
        }
        else {
            mGenres.setText(object.getGenresString());
            mYear.setText(Utils.join(", ", object.getYear(), object.getCountry()));
        }
        // Reset on every bind so a reused row shows the no-cover placeholder until the new cover
        // arrives.
        mImage.getPlaceholder().setImageResource(net.obretro.api.R.drawable.ic_no_cover);
        Utils.loadImage(mContext, mImage, mUseBigImage ? object.getImage().big : object.getImage().small);

        // The layout must include pay_badge, since both branches use it directly. It is set either
        // way because rows are reused.
        if(object.isAvailableForPurchase()) {
            mPayBadge.setVisibility(View.VISIBLE);

        } else {
            mPayBadge.setVisibility(View.GONE);
        }

    }


}
