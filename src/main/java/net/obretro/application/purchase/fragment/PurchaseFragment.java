/*
 * Base fragment for the purchase screens; it binds each screen to its host activity, which must
 * implement PurchaseFlowController and is exposed to subclasses through controller(). The root
 * view is shown on resume and hidden on pause. close pops the back stack, and onBackPressed is a
 * hook that by default reports the press as not consumed.
 */
package net.obretro.application.purchase.fragment;

import android.app.Activity;
import android.support.v4.app.Fragment;

import net.obretro.application.purchase.PurchaseFlowController;
import net.obretro.application.utils.ViewUtils;
import net.obretro.utils.Ln;

public class PurchaseFragment extends Fragment {

    public static final String TAG = PurchaseFragment.class.getSimpleName();

    public static final String EXTRA_PROUCT_KEY = "product";
    public static final String EXTRA_TIER_KEY = "tier";
    public static final String EXTRA_FAST_FORWARD_KEY = "fast_forward";
    public static final String EXTRA_SKIP_INIT_KEY = "skip_init";

    private PurchaseFlowController controller;

    @Override
    public void onResume() {
        super.onResume();
        ViewUtils.visible(getView());
    }

    @Override
    public void onPause() {
        super.onPause();
        ViewUtils.gone(getView());
    }

    @Override
    public void onAttach(Activity activity) {
        // Attaching to any other activity fails at once, so controller() is non-null from onAttach
        // onward.
        if (!(activity instanceof PurchaseFlowController)) {
            throw new IllegalStateException();
        }

        controller = (PurchaseFlowController) activity;
        super.onAttach(activity);
    }

    public PurchaseFlowController controller() {
        return controller;
    }

    protected void close() {
        Ln.d(TAG, "close() called on " + getClass());
        getFragmentManager().popBackStack();
    }

    /**
     * Subclasses override this and return true when they have consumed the press; false means it
     * was not consumed here.
     */
    public boolean onBackPressed() {
        return false;
    }
}
