package net.obretro.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Image view for channel logos; the frame comes from the background its users set (a nine-patch
 * placeholder while there is no logo).
 */
public class FramedImageView extends ImageView {

    public FramedImageView(Context context) {
        super(context);
    }

    public FramedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The constructors only pass through, so inflating from XML behaves as a plain ImageView.
     */
    public FramedImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
