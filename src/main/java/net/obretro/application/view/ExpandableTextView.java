/*
 * A text block that collapses to ten lines, with a button that shows the rest. setText puts in the
 * full text with no line limit and marks the toggle for update. The next onLayout reads the real
 * line count, shows the button only for more than ten lines, then limits the text to ten. Tapping
 * the button removes the limit and hides the button, and only a new setText can collapse it again.
 */
package net.obretro.application.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import kz.mobikino.app.R;

public class ExpandableTextView extends LinearLayout {

    private static final int COLLAPSED_LINES_COUNT = 10;

    private TextView mTextView;
    private Button mToggle;

    /**
     * Set by setText and cleared by the first layout after it, so the line count is checked once
     * per text.
     */
    private boolean mShouldUpdateToggle;


    public ExpandableTextView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        init();
    }

    public ExpandableTextView(Context context) {
        super(context);
        init();
    }

    public ExpandableTextView(Context context, AttributeSet attributeSet, int style) {
        super(context, attributeSet, style);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.expandable_text, this);
        // The text view id comes from net.obretro.api.R, not the app's R.
        mTextView = (TextView) findViewById(net.obretro.api.R.id.text);
        mToggle = (Button) findViewById(R.id.toggle);

        mTextView.setFocusable(true);
        mTextView.setFocusableInTouchMode(true);

        mToggle.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                toggle();
            }
        });
    }


    private void toggle() {
        mTextView.setMaxLines(Integer.MAX_VALUE);
        mToggle.setVisibility(View.GONE);
    }

    public void setText(CharSequence text) {
        // No line limit first, so the count read in onLayout covers the whole text.
        mTextView.setMaxLines(Integer.MAX_VALUE);
        mTextView.setText(text.toString().trim());
        mShouldUpdateToggle = true;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (mShouldUpdateToggle) {
            // Cleared before the collapse, so the layout caused by setMaxLines does not check
            // again.
            mShouldUpdateToggle = false;
            mToggle.setVisibility(mTextView.getLineCount() <= COLLAPSED_LINES_COUNT ? View.GONE : View.VISIBLE);
            if (mTextView.getLineCount() > COLLAPSED_LINES_COUNT) {
                // Posted instead of applied here, so the limit is set after this layout pass. With
                // 14 lines the button shows and the text is cut to 10. With exactly 10 lines the
                // button is hidden and nothing is cut.
                mTextView.post(new Runnable() {
                    @Override
                    public void run() {
                        mTextView.setMaxLines(COLLAPSED_LINES_COUNT);
                    }
                });
            }
        }
    }

}
