/*
 * Base class for loaders that turn API callbacks into listener events. The constructor creates one
 * ApiCallback on a Handler tied to the constructing thread's looper. Received data goes to the
 * subclass's handleData, and any error reaches the listener as ERROR_CODE_UNKNOWN. clean()
 * detaches that callback and drops the listener, so later errors reach nobody.
 */
package net.obretro.player.utils;

import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;

import net.obretro.api.ApiCallback;
import net.obretro.api.DataType;

public abstract class ApiLoader<T extends ApiLoader.ApiLoaderEventListener> {
    public static final int ERROR_CODE_UNKNOWN = 1;

    protected T mListener;
    protected ApiCallback mCallback;

    public ApiLoader() {
        setupCallback();
    }

    public void setListener(T listener) {
        mListener = listener;
    }

    /**
     * mCallback is set in the constructor, so it is present here. The listener is cleared after
     * detaching.
     */
    public void clean() {
        mCallback.detach();
        mListener = null;
    }

    private void setupCallback() {
        mCallback = new ApiCallback(new Handler(), true) {
            @Override
            public void onReceive(DataType dataType, Parcelable data, Bundle resultData) {
                handleData(dataType, data, resultData);
            }

            @Override
            public void onError(DataType dataType, int resultCode, CharSequence errorMessage, Bundle errorData) {
                // The API's result code and message are dropped, so listeners only ever see
                // ERROR_CODE_UNKNOWN.
                handleError();
            }
        };
    }

    protected void handleError() {
        if (mListener != null) mListener.onError(ERROR_CODE_UNKNOWN);
    }

    protected abstract void handleData(DataType dataType, Parcelable data, Bundle resultData);

    public interface ApiLoaderEventListener {
        void onError(int errorCode);
    }
}
