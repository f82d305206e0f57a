/*
 * Base for the app's fragments. It ties the lifecycle to an Api callback, the host's
 * ActivityCallback and a message handler, and handles shared reply and error behaviour. onAttach
 * captures the host, onCreate builds the handler and restores pending-action bits and the title,
 * onViewCreated creates the Api callback, and onStart calls requestData. Api replies pass through
 * BaseFragmentCallback, which weakly references the fragment. It resets the host's loading, retry
 * and error UI, then forwards to onReceive or onError only while the fragment is added. A 403
 * status logs out and asks the host for login.
 */
package net.obretro.application.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.os.ResultReceiver;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.Toast;

import butterknife.ButterKnife;

import java.lang.ref.WeakReference;
import java.util.BitSet;

import kz.mobikino.app.R;

import net.obretro.api.Api;
import net.obretro.api.ApiCallback;
import net.obretro.api.DataType;
import net.obretro.api.RetainableCallback;
import net.obretro.application.MainActivity;
import net.obretro.utils.Analytics;
import net.obretro.utils.Ln;
import net.obretro.utils.WeakReferenceHandler;

public class BaseFragment extends Fragment implements TitledFragment {
    private static final String TAG = BaseFragment.class.getName();
    /**
     * Argument key read in onCreate to set the initial title.
     */
    static final String EXTRA_TITLE = "title";
    /**
     * Bundle key under which pendingActions is saved and later restored when the fragment is
     * recreated.
     */
    private static final String EXTRA_PENDING_ACTIONS_KEY = "pendingActions";
    /**
     * HTTP status that onReceive and onError treat as a lost session.
     */
    public static final int SC_FORBIDDEN = 403;

    /**
     * Created in onViewCreated and nulled in onDestroyView. onStart, onResume and onPause call it
     * without a null check, relying on onViewCreated having run first.
     */
    private ApiCallback mApiCallback;
    private String mTitle;
    /**
     * Bit indexes of pending actions managed through add, remove and hasPendingAction; it survives
     * recreation via onSaveInstanceState.
     */
    private BitSet pendingActions = new BitSet();
    /**
     * Null unless the host implements ActivityCallback, so every use here checks for null first.
     */
    protected ActivityCallback mCallback;
    protected Handler mHandler;

    public BaseFragment() {
        Ln.setLogLevelFor(Ln.DEBUG, TAG);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Ln.d(TAG, "onCreate");

        mHandler = new FragmentHandler(this);
        if (savedInstanceState != null) {
            // Replaces the fresh empty set with the one saved before recreation.
            pendingActions = (BitSet) savedInstanceState.getSerializable(EXTRA_PENDING_ACTIONS_KEY);
        }
        if (getArguments() != null) {
            mTitle = getArguments().getString(EXTRA_TITLE);
        }
    }

    /**
     * Subclasses override this to issue their Api request. It is called on start and again by the
     * retry action.
     */
    public void requestData() {}

    @Override
    public void onStart() {
        super.onStart();
        // The callback is attached on every start. It is detached in onPause and attached again in
        // onResume, so replies target it only between those calls.
        mApiCallback.attach();
        Ln.d(TAG, "onStart");

        Analytics.getInstance().sendView(getAnalyticsScreenName());

        // Subclasses return false here to skip the automatic request on each start.
        if (needRequestOnStart()) {
            requestData();
        }
    }

    protected boolean needRequestOnStart() {
        return true;
    }

    @Override
    public void onStop() {
        super.onStop();
        Ln.d(TAG, "onStop");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Ln.d(TAG, "onDetach");
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        Ln.d(TAG, "onViewStateRestored " + savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Each view creation replaces any earlier callback with a new one that is given mHandler.
        mApiCallback = new BaseFragmentCallback(this, mHandler);
        mApiCallback.attach();
        Ln.d(TAG, "onViewCreated" + savedInstanceState);
        if (view != null) {
            // Posting defers the drawer-toggle update to a later pass of the main thread's queue.
            // mCallback is read only when that pass runs.
            view.post(new Runnable() {
                @Override
                public void run() {
                    if (mCallback != null) {
                        mCallback.updateDrawerToggleState(getTag());
                    }
                }
            });
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Ln.d(TAG, "onCreateView " + savedInstanceState);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Ln.d(TAG, "onActivityCreated");
        super.onActivityCreated(savedInstanceState);

        // Only root fragments reset the action bar. Subclasses return false from isRootFragment to
        // leave the host's bar as it is.
        if (isRootFragment() && mCallback != null) {
            updateActionBar(mCallback.getActivityActionBar());
        }
    }

    boolean isRootFragment() {
        return true;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Ln.d(TAG, "onAttach");
        // A host that does not implement ActivityCallback leaves mCallback null, and every host UI
        // call is then skipped.
        if (activity instanceof ActivityCallback) {
            mCallback = (ActivityCallback) activity;
        }
    }

    @Override
    public CharSequence getTitle() {
        return mTitle;
    }

    /**
     * updateActionBarTitle casts the activity to AppCompatActivity, so this needs an attached
     * AppCompatActivity host.
     */
    public void setTitle(String title) {
        mTitle = title;
        updateActionBarTitle();
    }

    /**
     * Receives messages delivered to mHandler. It does nothing here, for subclasses to override.
     */
    void onHandleMessage(Message msg) {

    }

    @Override
    public void onResume() {
        super.onResume();
        Ln.d(TAG, "onResume");
        mApiCallback.attach();
        if (mCallback != null) {
            mCallback.updateMenuState(getTag());
        }
    }

    @Override
    public void updateActionBar(ActionBar actionBar) {
        MainActivity.clearActionBar(actionBar, getTitle());

        Spinner toolbarSpinner = getToolbarSpinner();
        if (toolbarSpinner != null) {
            toolbarSpinner.setVisibility(View.GONE);
        }
    }

    @Nullable
    protected Spinner getToolbarSpinner() {
        // Returns null while detached. The spinner is looked up in the activity's layout, not in
        // this fragment's view.
        return getActivity() == null ? null : (Spinner) getActivity().findViewById(R.id.toolbar_spinner);
    }

    protected void updateActionBarTitle() {
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(getTitle());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        mApiCallback.detach();
        Ln.d(TAG, "onPause");
    }

    @Override
    public void onDestroy() {
        Ln.d(TAG, "onDestroy");
        super.onDestroy();
    }

    /**
     * Each call returns a new receiver whose results run on mHandler and are forwarded to
     * onReceiveResult, which subclasses override.
     */
    ResultReceiver getResultReceiver() {
        return new ResultReceiver(mHandler) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                BaseFragment.this.onReceiveResult(resultCode, resultData);
            }
        };
    }

    void onReceiveResult(int resultCode, Bundle resultData) {}

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Ln.d(TAG, "onDestroyView");
        // The Api callback is dropped with the view, and onViewCreated makes a new one when the
        // view returns. ButterKnife.reset then nulls the injected view fields.
        mApiCallback = null;
        ButterKnife.reset(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(EXTRA_PENDING_ACTIONS_KEY, pendingActions);
        Ln.d(TAG, "onSaveInstanceState");
    }

    public void onReceive(DataType dataType, Parcelable data, Bundle extras) {
        Ln.i(TAG, "Received data " + data);

        // When the extras carry a 403 status, the session is ended through the Api and the host
        // shows login. Subclasses call super first to keep this.
        if (Api.hasStatusCode(SC_FORBIDDEN, extras)) {
            Api.getInstance().withoutCallback().doLogout();

            if (mCallback != null) {
                mCallback.showLogin();
            }
        }
    }

    public void onError(DataType dataType, int errorCode, CharSequence errorMessage, Bundle extras) {
        if (Api.hasStatusCode(SC_FORBIDDEN, extras)) {
            Api.getInstance().withoutCallback().doLogout();

            if (mCallback != null) {
                mCallback.showLogin();
            }
        }

        Ln.i(TAG, "Received error " + errorCode);
        // A missing connection shows the host's network-error UI. ERR_API shows the server's
        // message in a toast. Any other code shows the generic error_io toast. After the logout
        // above, a 403 also reaches one of these branches.
        switch (errorCode) {
            case Api.ERR_NO_INTERNET_CONNECTION:
                if (mCallback != null) {
                    mCallback.showNetworkError(true);
                }
                break;
            case Api.ERR_API:
                Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_SHORT).show();
                break;
            default:
                Toast.makeText(getActivity(), R.string.error_io, Toast.LENGTH_SHORT).show();
                break;
        }
    }

    /**
     * action is a bit index and must not be negative, or BitSet throws. Setting an already set bit
     * changes nothing.
     */
    public void addPendingAction(int action) {
        pendingActions.set(action);
    }

    public void removePendingAction(int action) {
        pendingActions.clear(action);
    }

    public boolean hasPendingAction(int action) {
        return pendingActions.get(action);
    }

    /**
     * Null before onViewCreated and after onDestroyView. Subclasses pass it to Api.withCallbacks
     * when requesting data.
     */
    public ApiCallback getApiCallback() {
        return mApiCallback;
    }

    Analytics.View getAnalyticsScreenName() {
        return Analytics.View.Undefined;
    }

    /**
     * Holds the fragment weakly so a pending Api call does not keep it alive. The reply and
     * loading methods do nothing once it is gone.
     */
    private static class BaseFragmentCallback extends RetainableCallback {
        private final WeakReference<BaseFragment> mReference;
        private boolean mShouldShowRetry;

        public BaseFragmentCallback(BaseFragment reference, Handler handler) {
            super(handler, true);
            mReference = new WeakReference<BaseFragment>(reference);
        }

        @Override
        public void onReceive(DataType dataType, Parcelable data, Bundle extras) {
            BaseFragment fragment = mReference.get();
            if (fragment != null) {
                // Host UI is reset even when the fragment is no longer added; only the fragment's
                // own handler needs isAdded.
                if (fragment.mCallback != null) {
                    fragment.mCallback.showNetworkError(false);
                    fragment.mCallback.showLoading(false);
                    fragment.mCallback.showRetry(false, null);
                }
                if (fragment.isAdded()) {
                    fragment.onReceive(dataType, data, extras);
                }
            }
        }

        @Override
        public void onError(DataType dataType, int errorCode, CharSequence errorMessage, Bundle extras) {
            final BaseFragment fragment = mReference.get();
            if (fragment != null) {
                if (fragment.mCallback != null) {
                    fragment.mCallback.showLoading(false);
                    // Retry is shown only when mShouldShowRetry is set. The Runnable captures the
                    // fragment strongly and calls requestData again.
                    fragment.mCallback.showRetry(mShouldShowRetry, new Runnable() {
                        @Override
                        public void run() {
                            fragment.requestData();
                        }
                    });
                }
                if (fragment.isAdded()) {
                    fragment.onError(dataType, errorCode, errorMessage, extras);
                }
            }
        }

        @Override
        public void showLoading() {
            BaseFragment fragment = mReference.get();
            if (fragment != null && fragment.mCallback != null) {
                fragment.mCallback.showLoading(true);
                fragment.mCallback.showRetry(false, null);
            }
        }

        @Override
        public void shouldShowRetry(boolean shouldShowRetry) {
            // Stored so that onError can decide whether the retry control appears.
            mShouldShowRetry = shouldShowRetry;
        }
    }

    /**
     * Passes each message, together with the referenced fragment, to onHandleMessage.
     */
    private static final class FragmentHandler extends WeakReferenceHandler<BaseFragment> {
        public FragmentHandler(BaseFragment reference) {
            super(reference);
        }

        @Override
        protected void handleMessage(BaseFragment reference, Message msg) {
            reference.onHandleMessage(msg);
        }
    }
}
