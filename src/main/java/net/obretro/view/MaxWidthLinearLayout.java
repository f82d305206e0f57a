package net.obretro.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * LinearLayout whose children added with MaxWidthLinearLayout.LayoutParams are measured no wider
 * than their maxWidth (0 means no limit); a match_parent child gets at most maxWidth.
 */
public class MaxWidthLinearLayout extends LinearLayout {

    public MaxWidthLinearLayout(Context context) {
        super(context);
    }

    public MaxWidthLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MaxWidthLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void measureChildWithMargins(View child, int parentWidthMeasureSpec, int widthUsed,
                                           int parentHeightMeasureSpec, int heightUsed) {
        // Children with any other params class are measured unchanged.
        if (child.getLayoutParams() instanceof LayoutParams) {
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            if (lp.maxWidth > 0) {
                // The parent width is capped so that what is left for the child is maxWidth.
                int limit = lp.maxWidth + getPaddingLeft() + getPaddingRight() + lp.leftMargin + lp.rightMargin + widthUsed;
                // UNSPECIFIED has no size to compare, so it is always capped, while a spec already
                // at or under the limit is left alone. EXACTLY stays EXACTLY so a match_parent
                // child fills the capped width, and anything else becomes AT_MOST. Example:
                // maxWidth 300, padding 10 and 10, no margins, nothing used: limit 320, so an
                // exact 500 leaves the child 300.
                int mode = MeasureSpec.getMode(parentWidthMeasureSpec);
                if (mode == MeasureSpec.UNSPECIFIED || MeasureSpec.getSize(parentWidthMeasureSpec) > limit) {
                    parentWidthMeasureSpec = MeasureSpec.makeMeasureSpec(limit,
                            mode == MeasureSpec.EXACTLY ? MeasureSpec.EXACTLY : MeasureSpec.AT_MOST);
                }
            }
        }
        super.measureChildWithMargins(child, parentWidthMeasureSpec, widthUsed, parentHeightMeasureSpec, heightUsed);
    }

    public static class LayoutParams extends LinearLayout.LayoutParams {
        /**
         * Pixels. 0 or negative means no cap, and the constructor leaves it 0, so it is set
         * afterwards.
         */
        public int maxWidth;

        public LayoutParams(int width, int height) {
            super(width, height);
        }
    }
}
