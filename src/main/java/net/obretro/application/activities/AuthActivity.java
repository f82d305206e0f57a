package net.obretro.application.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import kz.mobikino.app.R;

import net.obretro.api.Api;
import net.obretro.application.fragment.dialog.LoginFragment;

/**
 * Login screen started for result by MainActivity: hosts LoginFragment and answers RESULT_OK on
 * success, or RESULT_FAILED with the "errorCode" extra when the login could not be done.
 */
public class AuthActivity extends ToolbarActivity implements AuthFlowController {

    /**
     * Distinct from RESULT_OK (-1) and RESULT_CANCELED (0), so the caller can tell a failure from
     * a back press.
     */
    public static final int RESULT_FAILED = 3;
    public static final String EXTRA_ERROR_CODE = "errorCode";

    private View mHolder;
    private View mProgress;
    private View mError;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auth);

        mHolder = findViewById(R.id.holder);
        mProgress = findViewById(R.id.progress);
        mError = findViewById(R.id.error);

        // LoginFragment retains itself, so after a recreation the restored instance is kept.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.holder, new LoginFragment(), LoginFragment.TAG)
                    .commit();
        }
    }

    @Override
    public void setProgress(boolean isProgress) {
        // The form turns INVISIBLE and keeps its space, while the progress view is GONE when
        // hidden. Starting progress also hides an earlier error.
        mHolder.setVisibility(isProgress ? View.INVISIBLE : View.VISIBLE);
        mProgress.setVisibility(isProgress ? View.VISIBLE : View.GONE);
        if (isProgress) {
            mError.setVisibility(View.GONE);
        }
    }

    /**
     * The error stays shown until the next progress starts; the form keeps its visibility.
     */
    @Override
    public void showError() {
        mProgress.setVisibility(View.GONE);
        mError.setVisibility(View.VISIBLE);
    }

    @Override
    public void onSuccess() {
        setResult(RESULT_OK);
        finish();
    }

    /**
     * LoginFragment ends the flow only on a network or parsing error, and ApiClient reports the
     * network error when there is no connection, so the code is told apart the same way.
     */
    @Override
    public void onFailed() {
        Intent data = new Intent();
        data.putExtra(EXTRA_ERROR_CODE, Api.isConnected() ? Api.ERR_PARSING : Api.ERR_NO_INTERNET_CONNECTION);
        setResult(RESULT_FAILED, data);
        finish();
    }
}
