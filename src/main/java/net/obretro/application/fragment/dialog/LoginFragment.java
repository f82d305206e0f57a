/*
 * Login screen inside the authentication flow. The first resume asks the API for the partner user,
 * and the answer sets a state that decides which views show. An authorized user sees a locked
 * phone number and no password field; an unauthorized one gets phone and password input. Login
 * either sends the prefixed phone and the password, or, for an authorized user, the partner id
 * with an empty password. Both API callbacks report through the host's flow controller. The
 * instance is retained across recreation, so user and state survive.
 */
package net.obretro.application.fragment.dialog;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import br.com.sapereaude.maskedEditText.MaskedEditText;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import kz.mobikino.app.R;

import net.obretro.api.Api;
import net.obretro.api.ApiCallback;
import net.obretro.api.DataType;
import net.obretro.api.model.User;
import net.obretro.application.activities.RestorePasswordActivity;
import net.obretro.application.activities.WebViewActivity;
import net.obretro.application.utils.Utils;
import net.obretro.application.utils.ViewUtils;
import net.obretro.utils.LangUtils;

public class LoginFragment extends AuthDialogFragment {
    public static final String TAG = LoginFragment.class.getSimpleName();

    @InjectView(R.id.login_phone)
    MaskedEditText viewPhone;

    @InjectView(R.id.login_pass)
    EditText viewPassword;

    @InjectView(R.id.login_message)
    TextView viewMessage;

    @InjectView(R.id.licence_link)
    TextView viewLicenceLink;

    @InjectView(R.id.setup_password)
    View viewSetupPassword;

    /**
     * Set only by the user callback; it stays null until that answer arrives.
     */
    private User user;
    /**
     * INIT makes onResume request the user. Every later change goes through setState, which
     * redraws the views.
     */
    private State state = State.INIT;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining keeps user and state across activity recreation, so the user request is not
        // repeated on each resume.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login, container, false);
        ButterKnife.inject(this, view);
        // The host activity must implement the flow controller interface; otherwise controller()
        // is null and this call throws NullPointerException.
        controller().setTitle(R.string.dialog_login_title);

        // The keyboard's Done action runs the same path as the login button. Other actions return
        // false so the default handling applies.
        viewPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    onLogin(null);
                    return true;
                }
                return false;
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only while still in INIT is the user requested. Later resumes just redraw for the
        // current state.
        if (State.INIT.equals(state)) {
            requestUser();
        }
        updateViews();
    }

    private void requestUser() {
        controller().setProgress(true);
        Api.getInstance().withCallbacks(new UserCallback()).partnerUser();
    }

    @Override
    public void onError(CharSequence message) {
        ViewUtils.shake(getActivity(), viewPhone, viewPassword);
        viewMessage.setText(message);
    }

    @Override
    public void onStop() {
        super.onStop();
        Utils.hideSoftKeyboardForCurrentFocus(getActivity());
        viewPassword.setOnEditorActionListener(null);
    }

    @OnClick(R.id.login_button)
    void onLogin(View view) {
        // Checks run in order: phone, then the authorized shortcut, then password. Each failure
        // sets only that field's error and stops.
        if (LangUtils.isEmpty(viewPhone.getText())) {
            viewPhone.setError(getString(R.string.login_no_phone));
        } else {
            viewPhone.setError(null);
            // An authorized user skips the password check and logs in by partner id instead.
            if (user != null && user.isAuthorized()) {
                performLoginInObretro(user);
            } else {
                if (LangUtils.isEmpty(viewPassword.getText())) {
                    viewPassword.setError(getString(R.string.login_no_password));
                } else {
                    viewPassword.setError(null);
                    viewMessage.setText(null);

                    controller().setProgress(true);
                    Utils.hideSoftKeyboardForCurrentFocus(getActivity());
                    // Drops the first character of the prefix resource and appends the raw digits
                    // without mask characters. A prefix of length three therefore contributes its
                    // last two characters.
                    String phone = getString(R.string.phone_prefix).substring(1) + viewPhone.getRawText();
                    String password = String.valueOf(viewPassword.getText());
                    Api.getInstance().withCallbacks(new LoginCallback()).login(phone, password);
                }
            }
        }
    }

    private void performLoginInObretro(User user) {
        // Setting PROGRESS first shows the spinner before the request goes out. The partner id is
        // sent with an empty password.
        setState(State.PROGRESS);
        Api.getInstance().withCallbacks(new LoginCallback()).login(String.valueOf(user.getPartnerId()), "");
    }

    @OnClick(R.id.setup_password)
    void onSetupPassword(View view) {
        viewMessage.setText(null);
        viewPassword.setText(null);
        CharSequence phone = viewPhone.getRawText();
        // Passes the raw digits for prefill, or null when nothing was typed. The activity's result
        // comes back in onActivityResult.
        RestorePasswordActivity.restore(this, !TextUtils.isEmpty(phone) ? String.valueOf(phone) : null);
    }

    @OnClick(R.id.licence_link)
    void onLicenceLink(View view) {
        viewMessage.setText(null);
        viewPassword.setText(null);
        WebViewActivity.openUrl(getActivity(), getString(R.string.rules_url));
    }

    private void setUser(User user) {
        this.user = user;
    }

    private void setState(State newState) {
        state = newState;
        updateViews();
    }

    /**
     * Order matters here. isAuthorized is tested before isLoggedIn, so a user that is both shows
     * AUTHORIZED instead of logging in again. A logged-in but unauthorized user triggers the
     * partner-id login. A user matching no branch only gets the controller's error, and the state
     * does not change.
     */
    private void updateState(User user) {
        if (user == null) {
            setState(State.UNAUTHORIZED);
        } else if (user.isAuthorized()) {
            setState(State.AUTHORIZED);
        } else if (user.isLoggedIn()) {
            performLoginInObretro(user);
        } else if (user.isUnauthorized()) {
            setState(State.UNAUTHORIZED);
        } else {
            controller().showError();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result from the restore request copies its phone_number extra into the phone
        // field.
        if (requestCode == RestorePasswordActivity.REQUEST_CODE
            && resultCode == Activity.RESULT_OK) {
            viewPhone.setText(data.getStringExtra("phone_number"));
        }
    }

    public void updateViews() {
        // INIT and PROGRESS only turn progress on and leave the fields as they are.
        switch (state) {
            case INIT:
                controller().setProgress(true);
                break;
            case AUTHORIZED:
                ViewUtils.gone(viewPassword, viewSetupPassword);
                ViewUtils.visible(viewPhone, viewLicenceLink);
                // Drops the first three characters of the partner id, so a 12-character id shows
                // its last nine. Reading the id relies on user having been set.
                viewPhone.setText(user.getPartnerId().substring(3));
                viewPhone.setEnabled(false);
                controller().setProgress(false);
                break;
            case UNAUTHORIZED:
                viewPhone.setEnabled(true);
                ViewUtils.visible(viewPhone, viewPassword, viewLicenceLink, viewSetupPassword, viewLicenceLink);
                controller().setProgress(false);
                break;
            case PROGRESS:
                controller().setProgress(true);
                break;
        }
    }

    public enum State {
        INIT,
        AUTHORIZED,
        UNAUTHORIZED,
        PROGRESS
    }

    /**
     * Serves both login paths. A returned user that is logged in finishes the flow through
     * onSuccess. Otherwise the error is shown and updateState runs on that user: null or
     * unauthorized gives UNAUTHORIZED, and authorized gives AUTHORIZED.
     */
    private final class LoginCallback extends ApiCallback {
        public LoginCallback() {
            super(new Handler(), true);
        }
        @Override
        public void onReceive(DataType dataType, Parcelable data, Bundle extras) {
            User user = (User) dataType.getData(data);
            if (user != null && user.isLoggedIn()) {
                controller().onSuccess();
            } else {
                controller().showError();
                updateState(user);
            }
        }

        @Override
        public void onError(DataType dataType, int errorCode, CharSequence errorMessage, Bundle extras) {
            // Connection and parsing failures end the flow through onFailed. Any other error
            // shakes both fields, shows the server message and switches to UNAUTHORIZED so
            // password entry appears.
            if ((errorCode == Api.ERR_NO_INTERNET_CONNECTION)
                || (errorCode == Api.ERR_PARSING)) {
                controller().setProgress(false);
                controller().showError();
                controller().onFailed();
            } else {
                ViewUtils.shake(getActivity(), viewPhone, viewPassword);
                controller().setProgress(false);
                viewMessage.setText(errorMessage);
                updateState(null);
            }
        }
    }

    /**
     * On success it stores the user and derives the state from it. On error it hides progress and
     * leaves the state at INIT, so the next resume requests the user again.
     */
    private final class UserCallback extends ApiCallback {
        public UserCallback() {
            super(new Handler(), true);
        }

        @Override
        public void onReceive(DataType dataType, Parcelable data, Bundle extras) {
            user = (User) dataType.getData(data);
            updateState(user);
        }

        @Override
        public void onError(DataType dataType, int errorCode, CharSequence errorMessage, Bundle extras) {
            controller().setProgress(false);
            controller().showError();
        }
    }
}
