package net.obretro.utils;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * Handler that holds its target weakly, so a queued message does not keep the target alive;
 * messages that arrive after the target is gone are dropped.
 */
public abstract class WeakReferenceHandler<T> extends Handler {

    private final WeakReference<T> mReference;

    public WeakReferenceHandler(T reference) {
        mReference = new WeakReference<T>(reference);
    }

    @Override
    public void handleMessage(Message msg) {
        // Read once into a local so the target cannot be cleared between the null check and the
        // call.
        T reference = mReference.get();
        if (reference != null) {
            handleMessage(reference, msg);
        }
    }

    /**
     * Runs on the handler's looper, and only while the target is still reachable.
     */
    protected abstract void handleMessage(T reference, Message msg);
}
