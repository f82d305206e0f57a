/*
 * A clickable side-menu row made from an inflated layout that holds a checkable label and a
 * compound-button image. Optional XML attributes set the label text and the button drawable.
 * Setting the checked state copies it to both children and stores it, so the row acts as a single
 * Checkable.
 */
package net.obretro.application.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.FrameLayout;

import kz.mobikino.app.R;

public class SideMenuItem extends FrameLayout implements Checkable {

    private CheckedTextView mLabel;
    private CompoundButton mImage;
    /**
     * This is the state that isChecked and toggle read; the children's own checked states are only
     * set through setChecked.
     */
    private boolean mChecked;

    public SideMenuItem(Context context) {
        super(context);
        init(context, null);
    }

    public SideMenuItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public SideMenuItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        setClickable(true);

        // The layout is attached to this view first, so the findViewById calls below can find its
        // children.
        inflate(context, R.layout.menu_item, this);

        mLabel = (CheckedTextView) findViewById(R.id.menu_item_label);
        mImage = (CompoundButton) findViewById(R.id.menu_item_image);

        // The attribute set is null when the row is built from code; the label and image then keep
        // whatever the layout gave them.
        if (attrs != null) {
            TypedArray styledAttrs = context.getTheme().obtainStyledAttributes(
                    attrs,
                    com.obretro.application.R.styleable.SideMenuItem,
                    0, 0);

            try {
                // index 0: label text, index 1: button drawable
                mLabel.setText(styledAttrs.getText(0));
                mImage.setButtonDrawable(styledAttrs.getDrawable(1));
            } finally {
                // The TypedArray is recycled in finally, so it is released even if setting the
                // text or drawable throws.
                styledAttrs.recycle();
            }
        }
    }

    @Override
    public void setChecked(boolean checked) {
        // Both children are updated together, so the label and the icon always show the same
        // state.
        mLabel.setChecked(checked);
        mImage.setChecked(checked);
        mChecked = checked;
    }

    @Override
    public boolean isChecked() {
        return mChecked;
    }

    @Override
    public void toggle() {
        setChecked(!mChecked);
    }

}
