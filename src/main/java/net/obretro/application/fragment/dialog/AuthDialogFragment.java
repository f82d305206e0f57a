/*
 * Base for the authentication dialog fragments. Subclasses run the validate helpers on their input
 * fields. Each helper sets or clears the field's error text, animates the field when the check
 * fails, and returns true on failure. On attach, the host activity is kept as the flow controller
 * if it implements that interface, and subclasses reach it through controller(). onError is an
 * empty hook that subclasses override to show messages.
 */
package net.obretro.application.fragment.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;

import kz.mobikino.app.R;

import net.obretro.application.activities.AuthFlowController;
import net.obretro.application.utils.Utils;
import net.obretro.application.utils.ViewUtils;

public abstract class AuthDialogFragment extends DialogFragment {

    /**
     * Stays null when the host activity does not implement the controller interface, so
     * controller() then returns null.
     */
    private AuthFlowController controller;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Returns true when the text is not a valid email. Passing null to setError clears an error
     * left by an earlier failed check.
     */
    protected boolean validateEmail(EditText editText, int id) {
        boolean notValid = !Utils.isValidEmail(editText.getText());
        editText.setError(notValid ? getString(id) : null);
        if (notValid) {
            ViewUtils.shake(getActivity(), editText);
        }
        return notValid;
    }

    protected boolean validateNotEmpty(EditText editText, int id) {
        boolean notValid = TextUtils.isEmpty(editText.getText());
        editText.setError(notValid ? getString(id) : null);
        if (notValid) {
            ViewUtils.shake(getActivity(), editText);
        }
        return notValid;
    }

    /**
     * The minimum comes from an integer resource and is passed as the format argument, so the
     * string id needs one placeholder. Unlike the other two checks, a failure here plays the shake
     * animation resource through notifyViewNotValid.
     */
    protected boolean validateMinLength(EditText editText, int id) {
        int minLength = getResources().getInteger(R.integer.min_password_length);
        int length = String.valueOf(editText.getText()).length();
        boolean notValid = length < minLength;
        editText.setError(notValid ? getString(id, minLength) : null);
        if (notValid) {
            notifyViewNotValid(editText);
        }
        return notValid;
    }

    /**
     * Loads the animation once and starts the same instance on every given view. With no views it
     * only loads the animation.
     */
    protected void notifyViewNotValid(View... views) {
        Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.shake);
        for (View v : views) {
            v.startAnimation(anim);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host that is not a flow controller is still attached; only the controller field stays
        // unset.
        if (activity instanceof AuthFlowController) {
            this.controller = (AuthFlowController) activity;
        }
    }

    public AuthFlowController controller() {
        return controller;
    }

    public void onError(CharSequence message) {

    }
}
