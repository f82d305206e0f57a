/*
 * Supplies two stacked ImageViews, the main image and a state view for the placeholder, which
 * callers reach through the getters. When the inflated tag has no children, both views are built
 * here, with a placeholder background. Otherwise they are looked up by id among the XML children.
 * onFinishInflate runs only after layout inflation, so an instance made purely from code returns
 * null from both getters.
 */
package net.obretro.application.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import kz.mobikino.app.R;

/**
 * Wrapper for image, which displays placeholder when image is absent.
 */
public class StateViewImage extends FrameLayout {

    private ImageView mImage;
    private ImageView mStateView;

    public StateViewImage(Context context) {
        super(context);
        init(context, null);
    }

    public StateViewImage(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public StateViewImage(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Zero children means the tag was inflated with no nested views, so the views are created
        // here instead of being looked up.
        if (getChildCount() == 0) { // inflation from Java

            setBackgroundColor(getResources().getColor(R.color.comment_placeholder_background));

            mStateView = new ImageView(getContext());
            LayoutParams lp = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.CENTER;
            // The state view is added first, so the full-size image added next draws above it.
            addView(mStateView, lp);

            lp = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            mImage = new ImageView(getContext());
            mImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
            addView(mImage, lp);

        } else { // XML inflation

            // The children must be ImageViews with these ids; if an id is missing, the field stays
            // null.
            mImage = (ImageView) findViewById(net.obretro.api.R.id.image);
            mStateView = (ImageView) findViewById(R.id.state_view);

        }

    }

    public ImageView getImage() {
        return mImage;
    }

    public ImageView getPlaceholder() {
        return mStateView;
    }

}
