/*
 * Static helpers for showing, hiding and sizing views. The setTextOrHide methods show a text view
 * with its text, or hide it when the text is null or empty, and pass the same choice to related
 * views through setVisible. gone, visible and invisible delegate to setVisibility. shake plays one
 * animation on several views. The last helper sets a ListView's height to the measured height of
 * all its rows plus dividers.
 */
package net.obretro.application.utils;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TextView;

import kz.mobikino.app.R;

import net.obretro.application.view.ExpandableTextView;

public class ViewUtils {

    /**
     * Returns whether the text was shown. An empty text uses GONE, so the view also gives up its
     * space in the layout.
     */
    public static boolean setTextOrHide(TextView textView, CharSequence text, View... relatedViews) {
        final boolean toShow = !TextUtils.isEmpty(text);
        if (toShow) {
            textView.setVisibility(View.VISIBLE);
            textView.setText(text);
        } else {
            textView.setVisibility(View.GONE);
        }
        setVisible(toShow, relatedViews);
        return toShow;
    }

    /**
     * Same as the TextView overload, for ExpandableTextView, which is a LinearLayout and not a
     * TextView.
     */
    public static boolean setTextOrHide(ExpandableTextView textView, CharSequence text, View... relatedViews) {
        final boolean toShow = !TextUtils.isEmpty(text);
        if (toShow) {
            textView.setVisibility(View.VISIBLE);
            textView.setText(text);
        } else {
            textView.setVisibility(View.GONE);
        }
        setVisible(toShow, relatedViews);
        return toShow;
    }

    public static void gone(View... views) {
        setVisibility(View.GONE, views);
    }

    public static void visible(View... views) {
        setVisibility(View.VISIBLE, views);
    }

    public static void invisible(View... views) {
        setVisibility(View.INVISIBLE, views);
    }

    /**
     * Null entries are skipped. false maps to GONE, not INVISIBLE. The flag is returned unchanged.
     */
    public static boolean setVisible(boolean visible, View... views) {
        for (View v : views) {
            if (v != null) {
                v.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        }
        return visible;
    }

    public static void setVisibility(int visibility, View... views) {
        for (View v : views) {
            v.setVisibility(visibility);
        }
    }

    public static void shake(Context ctx, View... targets) {
        // The animation is loaded once and the same instance is started on every target.
        Animation animation = AnimationUtils.loadAnimation(ctx, R.anim.shake);
        for (View target : targets) {
            target.startAnimation(animation);
        }
    }

    public static void setListViewHeightBasedOnChildren(ListView listView) {
        Adapter listAdapter = listView.getAdapter();
        // Without an adapter the height is left as it is. An adapter with zero items gives a
        // height of 0.
        if (listAdapter == null) {
            return;
        }
        // Rows may be as wide as the list but no wider. Height is measured UNSPECIFIED, so each
        // row reports its natural height.
        int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.AT_MOST);
        int totalHeight = 0;
        View view = null;
        for (int i = 0; i < listAdapter.getCount(); i++) {
            // The previous row is passed back as the convertView, so the adapter may reuse it for
            // the next position.
            view = listAdapter.getView(i, view, listView);
            if (i == 0) {
                // The first row gets list-width, wrap-content layout params before it is measured.
                // A row reused from it keeps them.
                view.setLayoutParams(new ViewGroup.LayoutParams(listView.getWidth(), ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            view.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
            totalHeight += view.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // A divider is added per item. For example, three rows of 40 px with 2 px dividers give
        // 120 + 2 * 3 = 126.
        params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount()));
        listView.setLayoutParams(params);
        listView.requestLayout();
    }

}
