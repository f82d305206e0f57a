/*
 * Watches headset plug broadcasts and calls the listener's onHeadsetUnplugged when an unplugged
 * report follows a plugged one, whether or not the plug had a mic. The last reported state is kept
 * in mHeadsetPlugState, which getHeadsetPlugState returns. It starts as unknown, so an unplug that
 * arrives before any plug has been seen does not fire the callback. Reports arrive only between
 * register() and unregister(), and those calls must be paired on the same Context.
 */
package net.obretro.player.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class HeadsetPlugStateHelper {

    private static final String HEADSET_PLUG_STATE_EXTRA = "state";

    private static final int HEADSET_PLUG_STATE_UNKNOWN = -1;
    private static final int HEADSET_PLUG_STATE_UNPLUGGED = 0;
    private static final int HEADSET_PLUG_STATE_PLUGGED_WITH_MIC = 1;
    private static final int HEADSET_PLUG_STATE_PLUGGED_WITHOUT_MIC = 2;

    private final Context mContext;
    private final HeadsetPlugStateListener mListener;

    private int mHeadsetPlugState = HEADSET_PLUG_STATE_UNKNOWN;

    public HeadsetPlugStateHelper(Context context, HeadsetPlugStateListener listener) {
        mContext = context;
        mListener = listener;
    }

    public void register() {
        IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        mContext.registerReceiver(mHeadsetPlugReceiver, filter);
    }

    public void unregister() {
        // This must follow register(), because Context.unregisterReceiver throws
        // IllegalArgumentException for a receiver that is not registered.
        mContext.unregisterReceiver(mHeadsetPlugReceiver);
    }

    public int getHeadsetPlugState() {
        return mHeadsetPlugState;
    }

    private final BroadcastReceiver mHeadsetPlugReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
                // A broadcast without the extra yields -1 (unknown). That value is stored, so the
                // next unplug will not trigger the callback.
                int state = intent.getIntExtra(HEADSET_PLUG_STATE_EXTRA, HEADSET_PLUG_STATE_UNKNOWN);
                // The callback fires only on a change from 1 or 2 to 0. Repeated 0 reports, or 0
                // after -1, are ignored.
                if (state == HEADSET_PLUG_STATE_UNPLUGGED &&
                        (mHeadsetPlugState == HEADSET_PLUG_STATE_PLUGGED_WITH_MIC ||
                                mHeadsetPlugState == HEADSET_PLUG_STATE_PLUGGED_WITHOUT_MIC)) {
                    mListener.onHeadsetUnplugged();
                }
                // The state is updated after the check so that the comparison above sees the
                // previous report rather than this one.
                mHeadsetPlugState = state;
            }
        }
    };

    public interface HeadsetPlugStateListener {
        void onHeadsetUnplugged();
    }
}
