/*
 * Hides a page's label box while the page is mid-swipe and fades it in over one second once the
 * pager reports the page at a settled offset. Pages whose layout has no item_label_box are left
 * untouched.
 */
package net.obretro.application.view.animation;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import kz.mobikino.app.R;

public class SliderTransformer implements ViewPager.PageTransformer
{
    private static float MIN_SCALE = 0.85f;
    private static float MIN_ALPHA = 0.5f;

    @Override
        public void transformPage(View view, float position)
        {
            // Looked up on each call because the pager passes a different page view each time.
            View viewToAnimate = view.findViewById(R.id.item_label_box);

            if (viewToAnimate != null)
            {
                // A settled page fades its label in; while swiping the label is hidden
                boolean isRealPos = !(position != 0f && Math.abs(position) < 100f);
                if (isRealPos)
                {
                    viewToAnimate.setVisibility(View.VISIBLE);
                    // A new fade starts from fully transparent on every settled call, so repeated
                    // calls at position 0 restart it each time.
                    Animation anim = new AlphaAnimation(0.0f, 1.0f);
                    anim.setDuration(1000);
                    viewToAnimate.startAnimation(anim);
                }
                else if (viewToAnimate.getVisibility() == View.VISIBLE)
                {
                    // Reached only while the label is still visible, so later mid-swipe calls skip
                    // the clear and hide.
                    viewToAnimate.clearAnimation();
                    viewToAnimate.setVisibility(View.INVISIBLE);
                }

            }
        }
}
