package net.obretro.application.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import kz.mobikino.app.R;

import net.obretro.application.fragment.dialog.RestorePasswordFragment;

/**
 * Hosts RestorePasswordFragment; started for result from a fragment, it returns the phone number the
 * password was restored for. The progress view of its layout is driven by the fragment.
 */
public class RestorePasswordActivity extends ToolbarActivity {

    /**
     * Started from a support fragment, so the request code must fit in the lower 16 bits, which
     * 3007 does.
     */
    public static final int REQUEST_CODE = 3007;
    public static final String EXTRA_PHONE_NUMBER = "phone_number";

    /**
     * The result comes back to the fragment's onActivityResult; phone may be null.
     */
    public static void restore(Fragment fragment, String phone) {
        Intent intent = new Intent(fragment.getActivity(), RestorePasswordActivity.class);
        intent.putExtra(EXTRA_PHONE_NUMBER, phone);
        fragment.startActivityForResult(intent, REQUEST_CODE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_restore_password);

        // RestorePasswordFragment retains itself, so after a recreation the restored instance is
        // kept.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.holder, new RestorePasswordFragment(), RestorePasswordFragment.TAG)
                    .commit();
        }
    }

    /**
     * Ends the screen with RESULT_OK and the phone number under the same extra the request used.
     */
    public void onSuccess(String phone) {
        Intent data = new Intent();
        data.putExtra(EXTRA_PHONE_NUMBER, phone);
        setResult(RESULT_OK, data);
        finish();
    }
}
