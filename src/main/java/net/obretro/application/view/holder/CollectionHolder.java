/*
 * Fills one list row with a collection's title and cover. It picks the big or small cover by
 * whether the image view carries a tag. The optional stain overlay is shown only after the cover
 * loads successfully.
 */
package net.obretro.application.view.holder;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.Optional;

import com.squareup.picasso.Callback;

import kz.mobikino.app.R;

import net.obretro.api.model.Collection;
import net.obretro.application.utils.Utils;
import net.obretro.application.view.StateViewImage;
import net.obretro.application.view.adapter.ListAdapter;

public class CollectionHolder implements ListAdapter.EntityHolder<Collection>
{
    @Optional @InjectView(R.id.item_stain) View mStain;
    @InjectView(R.id.item_image) StateViewImage mImage;
    @InjectView(R.id.item_title) TextView mTitle;

    private final Context mContext;

    /**
     * Fixed at construction. It is true when the bound image view has any tag, and then update
     * loads object.getImage().big.
     */
    private final boolean mBigImages;

    public CollectionHolder(View view, Context context)
    {

        mContext = context;
        ButterKnife.inject(this, view);
        // Must come after inject, because mImage is null until ButterKnife binds it.
        mBigImages = mImage.getTag() != null;
    }

    @Override
    public void update(Collection object)
    {
        mTitle.setText(object.getTitle());
        // Hidden before loading so a reused row does not show the stain while the new cover is
        // still loading.
        if(mStain!=null) mStain.setVisibility(View.GONE);
        mImage.getPlaceholder().setImageResource(net.obretro.api.R.drawable.ic_no_cover);
        Utils.loadImage(mContext, mImage, mBigImages ? object.getImage().big : object.getImage().small,
                new Callback() {
                    @Override
                    public void onSuccess()
                    {
                        if(mStain!=null) mStain.setVisibility(View.VISIBLE);
                    }

                    // On a failed load the stain stays hidden, as set before loading began.
                    @Override
                    public void onError()
                    {
                    }
                });
    }

}
