package net.obretro.application.activities;

/**
 * Host of the auth dialogs (see AuthDialogFragment.controller()): shows their title, progress and
 * error state and ends the auth flow.
 */
public interface AuthFlowController {

    /**
     * Activity.setTitle(int) already has this signature, so activity hosts need no code for it.
     */
    void setTitle(int titleId);

    /**
     * While in progress the dialog content is hidden behind a progress indicator.
     */
    void setProgress(boolean isProgress);

    void showError();

    void onSuccess();

    void onFailed();
}
