/*
 * Shows a centred placeholder made of an icon above a message, with both child views built in
 * code. Each constructor calls init, which creates and adds the two children. As a result, setIcon
 * and setMessage can be called right after construction, and they only change views that already
 * exist.
 */
package net.obretro.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Placeholder shown instead of an empty list: an icon above a message, centred. Its children are
 * built in code, so it needs no layout of its own.
 */
public class EmptyView extends LinearLayout {

    private ImageView mIcon;
    private TextView mMessage;

    public EmptyView(Context context) {
        super(context);
        init(context);
    }

    public EmptyView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public EmptyView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Each constructor calls this exactly once. The icon is added before the message, so the
     * vertical orientation puts the icon on top.
     */
    private void init(Context context) {
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);

        mIcon = new ImageView(context);
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        addView(mIcon, lp);

        mMessage = new TextView(context);
        mMessage.setGravity(Gravity.CENTER);
        mMessage.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        // Converts 16 dp to pixels for the current density and truncates the result to an int. For
        // example, at a density of 2 this gives 32 px on every side of the text.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
                getResources().getDisplayMetrics());
        mMessage.setPadding(padding, padding, padding, padding);
        // The message gets its own LayoutParams object instead of reusing the icon's, so the two
        // children never share one params instance.
        lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        addView(mMessage, lp);
    }

    public void setIcon(int drawableRes) {
        mIcon.setImageResource(drawableRes);
    }

    /**
     * The argument is a string resource id, which setText resolves through the view's resources.
     */
    public void setMessage(int stringRes) {
        mMessage.setText(stringRes);
    }
}
