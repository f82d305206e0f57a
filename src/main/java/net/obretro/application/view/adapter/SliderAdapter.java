package net.obretro.application.view.adapter;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import kz.mobikino.app.R;

import net.obretro.api.model.DigestAd;
import net.obretro.application.utils.Utils;
import net.obretro.application.utils.ViewUtils;
import net.obretro.application.view.StateViewImage;

/**
 * Home slider: one full-width page per digest ad, showing its banner with the title and
 * description in a label box over it.
 */
public class SliderAdapter extends AbsPagerAdapter<DigestAd> {

    public SliderAdapter(Context context, View container) {
        // Item width -1: every page fills the pager.
        super(context, R.layout.slider_item, -1, container);
    }

    /**
     * Called from the super constructor; uses only mContext, which is set before the call.
     */
    @Override
    protected ListAdapter.EntityHolderCreator<DigestAd> getHolderCreator() {
        return new SliderHolderCreator(mContext);
    }

    /**
     * Static and holding only the context, so holders keep no reference to the adapter.
     */
    private static class SliderHolderCreator implements ListAdapter.EntityHolderCreator<DigestAd> {
        private final Context mContext;

        SliderHolderCreator(Context context) {
            mContext = context;
        }

        @Override
        public ListAdapter.EntityHolder<DigestAd> createHolder(View convertView) {
            return new SliderHolder(convertView, mContext);
        }
    }

    /**
     * One per page view; views are looked up once, so binding a recycled page does no lookups.
     */
    private static class SliderHolder implements ListAdapter.EntityHolder<DigestAd> {
        private final Context mContext;
        private final StateViewImage mImage;
        private final TextView mTitle;
        private final TextView mDescription;

        SliderHolder(View view, Context context) {
            mContext = context;
            mImage = (StateViewImage) view.findViewById(R.id.item_image);
            mTitle = (TextView) view.findViewById(R.id.item_title);
            mDescription = (TextView) view.findViewById(R.id.item_subtitle);
        }

        @Override
        public void update(DigestAd ad) {
            ViewUtils.setTextOrHide(mTitle, ad.title);
            // Both labels are set on every bind, so a recycled page shows none of the previous
            // ad's text.
            ViewUtils.setTextOrHide(mDescription, ad.description);
            // Reset before the load, since pages are recycled.
            mImage.getPlaceholder().setImageResource(net.obretro.api.R.drawable.ic_no_cover);
            // Loaded on every bind, with the placeholder reset just above.
            Utils.loadImage(mContext, mImage, ad.image1600x520);
        }
    }
}
