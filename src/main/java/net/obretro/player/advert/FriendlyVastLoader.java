/*
 * Runs one VastLoader request under a timeout, tracks its stages and reports a single outcome to a
 * listener. load starts tracking, posts a delayed timeout message, and starts the request with
 * this object's handler as the result target. Whichever of the result message or the timeout
 * arrives first is handled. A result stops the timer, validates the Vast, and reports success or
 * ERROR_BROKEN_VAST. A timeout detaches the loader, drops all pending messages and reports
 * ERROR_TIMEOUT. clean nulls the handler, so load must not be called after it.
 */
package net.obretro.player.advert;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

import net.obretro.api.Api;
import net.obretro.api.VastLoader;
import net.obretro.api.player.Vast;
import net.obretro.player.utils.AdLoaderEventTracker;
import net.obretro.player.utils.Cleanable;
import net.obretro.utils.DeviceInfo;

public class FriendlyVastLoader implements Cleanable {
    public static final int ERROR_TIMEOUT = 1;
    public static final int ERROR_BROKEN_VAST = 2;

    private static final int MSG_VAST_TIMEOUT = 3009;

    /**
     * No-op listener used in place of null so callbacks never need a null check; setListener(null)
     * and clean both fall back to it.
     */
    private static VastLoaderListener sDummyListener = new VastLoaderListener() {
        @Override
        public void onVastSuccess(Vast vast) {

        }

        @Override
        public void onVastFailure(
                int errorCode,
                Vast.Descriptor descriptor
        ) {

        }
    };

    protected VastLoaderListener mListener = sDummyListener;
    private VastLoader mVastLoader;

    private Handler mHandler;

    private Vast.Descriptor mDescriptor;
    private AdLoaderEventTracker mTracker;

    /**
     * Taken just before the request starts, so the reported load time excludes tracker setup.
     */
    private long mStartTime;

    public FriendlyVastLoader() {
        mHandler = new MessageHandler(this);
    }

    /**
     * The timer is armed before the request starts, so even a request that never answers ends in a
     * timeout. The descriptor is kept for failure reports and the staleness check.
     */
    public void load(Context context, Vast.Descriptor descriptor, long timeout) {
        DeviceInfo deviceInfo = Api.getInstance().getDeviceInfo();

        mDescriptor = descriptor;
        mTracker = new AdLoaderEventTracker(mDescriptor);
        mTracker.onVastLoadingStarted();

        startWatching(timeout);

        mStartTime = System.currentTimeMillis();
        mVastLoader = VastLoader.requestVast(
                context, mDescriptor, mHandler, deviceInfo
        );
    }

    public void setListener(VastLoaderListener l) {
        if (l == null) {
            mListener = sDummyListener;
        } else {
            mListener = l;
        }
    }

    @Override
    public void clean() {
        mListener = sDummyListener;

        if (mVastLoader != null) {
            mVastLoader.detach();
            mVastLoader = null;
        }

        // Dropping every message stops both a late result and the timeout from reaching the
        // listener after clean.
        mHandler.removeCallbacksAndMessages(null);
        mHandler = null;
    }

    private void startWatching(long timeout) {
        mHandler.sendEmptyMessageDelayed(MSG_VAST_TIMEOUT, timeout);
    }

    private void stopWatching() {
        mHandler.removeMessages(MSG_VAST_TIMEOUT);
    }

    /**
     * The timer is stopped first so a timeout cannot follow a delivered result.
     */
    private void onResult(Vast vast) {
        stopWatching();

        long loadTime = System.currentTimeMillis() - mStartTime;

        mTracker.onVastLoadFinished(loadTime);
        mVastLoader.detach();
        mVastLoader = null;

        boolean isValid = analyzeVast(mTracker, vast);
        if (isValid) {
            // Throws IllegalStateException before notifying the listener if the loaded Vast's url
            // differs from the requested one.
            throwIfStale(mDescriptor, vast);
            mListener.onVastSuccess(vast);
        } else {
            mListener.onVastFailure(ERROR_BROKEN_VAST, mDescriptor);
        }
    }

    private void onTimeout() {
        mTracker.onSecondLoadingTimeout();

        if (mVastLoader != null) {
            mVastLoader.detach();
            mVastLoader = null;
        }

        // drop any pending messages, including a late loading result
        mHandler.removeCallbacksAndMessages(null);

        mListener.onVastFailure(ERROR_TIMEOUT, mDescriptor);
    }

    /**
     * Checks run in order: null, then empty, then no valid media file. Only the first failing
     * check is tracked, and only a Vast passing all three is valid.
     */
    private static boolean analyzeVast(
            AdLoaderEventTracker tracker,
            Vast vast
    ) {
        boolean isValid = false;

        if (vast == null) {
            tracker.onBrokenVast();
        } else if (vast.isEmpty()) {
            tracker.onEmptyVast();
        } else if (!vast.hasValidMediaFile()) {
            tracker.onMissingMedia();
        } else {
            isValid = true;
        }

        return isValid;
    }

    private static void throwIfStale(
            Vast.Descriptor request,
            Vast vast
    ) {
        String requested = request.url;
        String loaded = vast.getDescriptor().url;

        if (!requested.equals(loaded)) {
            throw new IllegalStateException("Handling stale VAST request.");
        }
    }

    public interface VastLoaderListener {

        void onVastSuccess(Vast vast);

        void onVastFailure(
                int errorCode,
                Vast.Descriptor descriptor
        );
    }

    /**
     * Holds the loader weakly so a pending delayed message does not keep it alive; messages
     * arriving after it is collected are ignored.
     */
    private static class MessageHandler extends Handler {

        private final WeakReference<FriendlyVastLoader> mLoader;

        private MessageHandler(FriendlyVastLoader loader) {
            mLoader = new WeakReference<>(loader);
        }

        @Override
        public void handleMessage(Message msg) {
            FriendlyVastLoader loader = mLoader.get();

            if (loader == null) {
                return;
            }

            switch (msg.what) {
                // result message posted by VastLoader
                case VastLoader.MSG_VAST: {
                    Vast vast = (Vast) msg.obj;
                    loader.onResult(vast);

                    break;
                }

                case MSG_VAST_TIMEOUT: {
                    loader.onTimeout();
                    break;
                }
            }
        }
    }
}
