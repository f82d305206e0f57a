/*
 * Runs an EditText's content through a String-to-String Converter. The watcher attaches itself to
 * the field in its constructor. After every change it replaces the whole text with the converter's
 * output. The one-argument constructor uses a converter that returns its input unchanged.
 */
package net.obretro.application.utils;

import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import java.lang.ref.WeakReference;

import net.obretro.utils.Converter;

public class FormatTextWatcher implements TextWatcher {

    /**
     * The field is held weakly, so the watcher does not keep it reachable. If the reference is
     * cleared, afterTextChanged changes nothing.
     */
    private final WeakReference<EditText> edit;
    private final Converter<String, String> formatter;
    /**
     * Replacing the text fires afterTextChanged again from inside the same call. This flag turns
     * that nested call into a no-op, so each edit is converted once and the method does not
     * recurse.
     */
    private boolean isModifying;


    public FormatTextWatcher(EditText target) {
        this(target, new DefaultPhoneFormatter());
    }

    public FormatTextWatcher(EditText target, Converter<String, String> formatter) {
        edit = new WeakReference<>(target);
        this.formatter = formatter;

        // Constructing the watcher is enough to attach it to the field.
        target.addTextChangedListener(this);
    }


    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(@NonNull CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (!isModifying) {
            isModifying = true;
            EditText target = edit.get();
            if (target != null) {
                final Editable text = target.getText();
                text.replace(0, text.length(),
                        formatter.convert(text.toString()));
            }
            isModifying = false;
        }
    }


    private static final class DefaultPhoneFormatter implements Converter<String, String> {
        @Override
        public String convert(String from) {
            return from;
        }
    }
}
