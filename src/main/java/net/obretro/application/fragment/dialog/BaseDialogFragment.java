/*
 * Dialog fragment base that keeps the host activity as a callback when it implements
 * ActivityCallback. It ignores runtime failures from show and any throwable from dismiss. It also
 * hands out ResultReceivers whose results are forwarded to the overridable onReceiveResult hook
 * through a Handler created in onCreate.
 */
package net.obretro.application.fragment.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

import net.obretro.application.fragment.ActivityCallback;
import net.obretro.utils.Ln;

public class BaseDialogFragment extends DialogFragment {
    public static final String TAG = BaseDialogFragment.class.getName();
    static final String EXTRA_RECEIVER = "receiver";
    protected ActivityCallback mCallback;
    /**
     * Created in onCreate, so it is null before then. A ResultReceiver built with a null handler
     * runs onReceiveResult on the thread that calls send.
     */
    private Handler mHandler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mHandler = new Handler();
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // Failures while showing are ignored
        try {
            super.show(manager, tag);
        } catch (RuntimeException e) {
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Ln.d(TAG, "onAttach");
        if (activity instanceof ActivityCallback) {
            mCallback = (ActivityCallback) activity;
        }
    }

    /**
     * Each call returns a new receiver. Every result it gets is passed to this fragment's
     * onReceiveResult on the handler's thread.
     */
    ResultReceiver getResultReceiver() {
        return new ResultReceiver(mHandler) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                BaseDialogFragment.this.onReceiveResult(resultCode, resultData);
            }
        };
    }

    /**
     * Ignores results by default. It is package-private, so only subclasses in this package can
     * override it.
     */
    void onReceiveResult(int resultCode, Bundle resultData) {
    }

    @Override
    public void dismiss() {
        try {
            super.dismiss();
        } catch (Throwable e) {
            // Failures while dismissing are ignored
        }
    }

    Handler getHandler() {
        return mHandler;
    }
}
