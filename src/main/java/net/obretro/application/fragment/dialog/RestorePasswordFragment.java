/*
 * Password restore screen hosted by RestorePasswordActivity. It prefills the phone from the host
 * intent and checks the prefixed number. It then asks the API to restore the password, swapping
 * the form for the activity's progress view meanwhile. The retained callback outlives the
 * fragment's views and points at the fragment only between onResume and onPause; its handlers do
 * nothing while that reference is null.
 */
package net.obretro.application.fragment.dialog;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import br.com.sapereaude.maskedEditText.MaskedEditText;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import kz.mobikino.app.R;

import net.obretro.api.Api;
import net.obretro.api.DataType;
import net.obretro.api.RetainableCallback;
import net.obretro.application.activities.RestorePasswordActivity;
import net.obretro.application.utils.Utils;
import net.obretro.application.utils.ViewUtils;
import net.obretro.helpers.ToastBuilder;

public class RestorePasswordFragment extends Fragment {
    public static final String TAG = RestorePasswordFragment.class.getName();
    /**
     * Applies to the whole number, including the part taken from the prefix, not only to the typed
     * digits.
     */
    public static final int PHONE_DIGITS_COUNT = 9;

    @InjectView(R.id.login_phone)
    MaskedEditText phoneEdit;

    @InjectView(R.id.error)
    TextView errorView;

    private RestorePasswordActivity controller;
    private RestorePasswordCallback callback;
    private View progressView;

    private State currentState = State.DEFAULT;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host of any other type throws ClassCastException here.
        controller = (RestorePasswordActivity) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        // Created once because the instance is retained, so the same callback receives results
        // across recreation.
        callback = new RestorePasswordCallback();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_restore, container, false);
        ButterKnife.inject(this, view);
        getActivity().setTitle(R.string.restore_psw_title);

        Intent intent = controller.getIntent();
        // The field is prefilled only for a non-empty extra, with the cursor placed after the last
        // character.
        String initialNumber = intent == null ? null : intent.getStringExtra("phone_number");
        if (!TextUtils.isEmpty(initialNumber)) {
            phoneEdit.setText(initialNumber);
            phoneEdit.setSelection(initialNumber.length());
        }

        phoneEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    onRestorePassword(null);
                    return true;
                }
                return false;
            }
        });

        // The progress view is in the activity's layout, not the fragment's, and is looked up
        // again each time the view is created.
        progressView = controller.findViewById(R.id.progress);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The fragment is set before attach, so results delivered on attach find it. onPause
        // undoes these steps in reverse order.
        callback.setFragment(this);
        callback.attach();
        updateState();
    }

    @Override
    public void onPause() {
        super.onPause();
        callback.detach();
        callback.setFragment(null);
    }

    @OnClick(R.id.btn_restore_psw)
    void onRestorePassword(View view) {
        String phone = getString(R.string.phone_prefix).substring(1) + phoneEdit.getRawText();
        // The number must reach nine characters and be all digits. With a prefix part of two
        // digits, seven typed digits pass; any non-digit in the prefix fails the check.
        if (TextUtils.isEmpty(phone) || phone.length() < PHONE_DIGITS_COUNT || !TextUtils.isDigitsOnly(phone)) {
            errorView.setText(R.string.login_no_phone);
            ViewUtils.shake(getActivity(), phoneEdit);
        } else {
            errorView.setText(null);
            // Switching to PROGRESS before the call hides the form while the request runs.
            setState(State.PROGRESS);
            Api.getInstance().withCallbacks(callback).restorePassword(phone);
        }
    }

    private void setState(State newState) {
        currentState = newState;
        updateState();
    }

    private void updateState() {
        // DEFAULT shows the form and hides progress, and PROGRESS does the reverse. Any other
        // state changes nothing.
        switch (currentState) {
            case DEFAULT:
                ViewUtils.gone(progressView);
                ViewUtils.visible(getView());
                break;
            case PROGRESS:
                ViewUtils.visible(progressView);
                ViewUtils.gone(getView());
                break;
        }
    }

    private void onRestorationError(CharSequence message) {
        errorView.setText(message);
        // Returning to DEFAULT brings the form back with the message shown above it.
        setState(State.DEFAULT);
    }

    private void onRestorationSuccess() {
        Utils.hideSoftKeyboard(getActivity(), phoneEdit);
        // The raw digits, without the prefix part, go to the activity, which receives the keyboard
        // already hidden.
        controller.onSuccess(String.valueOf(phoneEdit.getRawText()));
        ToastBuilder.create(getActivity()).setIcon(R.drawable.ic_success_restore).setMessage(R.string.restore_success).show();
    }

    public enum State {
        DEFAULT,
        PROGRESS,
        SUCCESS_RESTORE
    }

    /**
     * Declared static so it holds no implicit fragment reference. The explicit field is set and
     * cleared by onResume and onPause.
     */
    private static final class RestorePasswordCallback extends RetainableCallback {
        private RestorePasswordFragment fragment;

        public RestorePasswordCallback() {
            super(new Handler(), true);
        }

        public void setFragment(RestorePasswordFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onReceive(DataType dataType, Parcelable data, Bundle extras) {
            if(fragment != null) fragment.onRestorationSuccess();
        }

        @Override
        public void onError(DataType dataType, int errorCode, CharSequence errorMessage, Bundle extras) {
            if(fragment != null) fragment.onRestorationError(errorMessage);
        }
    }
}
