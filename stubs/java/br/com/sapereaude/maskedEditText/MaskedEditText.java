/*
 * Stand-in for MaskedEditText (br.com.sapereaude.maskedEditText), not the library. Supports what LoginFragment and
 * RestorePasswordFragment use: an EditText whose mask comes from the layout attribute app:mask ('#' is a digit slot,
 * any other character is literal, e.g. "+7 (###) ###-##-##"). Typed or set digits are shown through the mask up to
 * the last digit (no digits: empty text), and getRawText() gives back only the digits entered.
 */
package br.com.sapereaude.maskedEditText;

import android.content.Context;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

public class MaskedEditText extends EditText {

    private static final String NAMESPACE = "http://schemas.android.com/apk/res-auto";
    private static final char SLOT = '#';

    private final String mMask;
    private String mRawText = "";
    private boolean mFormatting;

    public MaskedEditText(Context context) {
        this(context, null);
    }

    public MaskedEditText(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.editTextStyle);
    }

    public MaskedEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mMask = attrs == null ? null : attrs.getAttributeValue(NAMESPACE, "mask");
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                format(s);
            }
        });
    }

    /**
     * The digits entered, without the literals of the mask (digits included).
     */
    public String getRawText() {
        return mRawText;
    }

    private void format(Editable s) {
        if (mFormatting) {
            return;
        }
        if (mMask == null) {
            mRawText = s.toString();
            return;
        }
        mRawText = unmask(s);
        String text = mask(mRawText);
        if (!text.contentEquals(s)) {
            mFormatting = true;
            s.replace(0, s.length(), text);
            mFormatting = false;
            Selection.setSelection(s, s.length());
        }
    }

    /**
     * Walks the text along the mask: characters equal to the literal at the current mask position are skipped, each
     * digit fills the next slot, anything else is dropped, as are digits beyond the last slot.
     */
    private String unmask(CharSequence text) {
        StringBuilder raw = new StringBuilder();
        int m = 0;
        for (int i = 0; i < text.length() && m < mMask.length(); i++) {
            char c = text.charAt(i);
            if (mMask.charAt(m) != SLOT && c == mMask.charAt(m)) {
                m++;
            } else if (Character.isDigit(c)) {
                m = mMask.indexOf(SLOT, m);
                if (m < 0) {
                    break;
                }
                raw.append(c);
                m++;
            }
        }
        return raw.toString();
    }

    private String mask(String raw) {
        StringBuilder text = new StringBuilder();
        int r = 0;
        for (int m = 0; m < mMask.length() && r < raw.length(); m++) {
            char c = mMask.charAt(m);
            text.append(c == SLOT ? raw.charAt(r++) : c);
        }
        return text.toString();
    }
}
