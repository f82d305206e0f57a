/*
 * Binds the phone field and error text of the restore layout into the restore fragment, and routes
 * the restore button through a debouncing listener to onRestorePassword. reset clears the two
 * bound fields.
 */
package net.obretro.application.fragment.dialog;

import android.view.View;
import android.widget.TextView;

import br.com.sapereaude.maskedEditText.MaskedEditText;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import kz.mobikino.app.R;

public class RestorePasswordFragment$$ViewInjector {
    public static void inject(ButterKnife.Finder finder, final RestorePasswordFragment target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.login_phone, "field 'phoneEdit'");
        target.phoneEdit = (MaskedEditText) view;
        view = finder.findRequiredView(source, R.id.error, "field 'errorView'");
        target.errorView = (TextView) view;
        // The button is bound only for its click, so it has no field to clear in reset.
        view = finder.findRequiredView(source, R.id.btn_restore_psw, "method 'onRestorePassword'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onRestorePassword(p0);
            }
        });
    }

    public static void reset(RestorePasswordFragment target) {
        target.phoneEdit = null;
        target.errorView = null;
    }
}
