/*
 * Binds login layout views into the login fragment's package-visible fields and wires three views
 * to its handlers through debouncing click listeners. reset nulls the same five fields so the
 * fragment stops holding views. The third argument of each lookup names the field or method, for
 * the error raised when the view is missing.
 */
package net.obretro.application.fragment.dialog;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import br.com.sapereaude.maskedEditText.MaskedEditText;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import kz.mobikino.app.R;

public class LoginFragment$$ViewInjector {
    /**
     * Each lookup fails if the id is absent under source. Each cast throws ClassCastException if
     * the layout declares a different view type.
     */
    public static void inject(ButterKnife.Finder finder, final LoginFragment target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.login_phone, "field 'viewPhone'");
        target.viewPhone = (MaskedEditText) view;
        view = finder.findRequiredView(source, R.id.login_pass, "field 'viewPassword'");
        target.viewPassword = (EditText) view;
        view = finder.findRequiredView(source, R.id.login_message, "field 'viewMessage'");
        target.viewMessage = (TextView) view;
        view = finder.findRequiredView(source, R.id.licence_link, "field 'viewLicenceLink' and method 'onLicenceLink'");
        target.viewLicenceLink = (TextView) view;
        // The debouncing listener ignores clicks that arrive in quick succession, so a double tap
        // reaches the handler once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onLicenceLink(p0);
            }
        });
        view = finder.findRequiredView(source, R.id.setup_password, "field 'viewSetupPassword' and method 'onSetupPassword'");
        target.viewSetupPassword = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onSetupPassword(p0);
            }
        });
        // The login button gets only a listener and no field, so reset leaves nothing for it.
        view = finder.findRequiredView(source, R.id.login_button, "method 'onLogin'");
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onLogin(p0);
            }
        });
    }

    public static void reset(LoginFragment target) {
        target.viewPhone = null;
        target.viewPassword = null;
        target.viewMessage = null;
        target.viewLicenceLink = null;
        target.viewSetupPassword = null;
    }
}
