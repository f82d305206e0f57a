/*
 * Fetches a list of adverts from a URL through the shared Api client and reports each attempt to
 * one listener: first a request notice, then success or failure. An empty URL succeeds at once
 * with an empty list and makes no network call. Otherwise the ApiCallback built in the constructor
 * relays the response. A no-op listener stands in whenever none is set, so the notification calls
 * never need null checks.
 */
package net.obretro.player.advert;

import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import net.obretro.api.Api;
import net.obretro.api.ApiCallback;
import net.obretro.api.DataType;
import net.obretro.api.player.Adlist;
import net.obretro.api.player.Advert;
import net.obretro.player.utils.Cleanable;

public class AdlistLoader implements Cleanable {

    /**
     * Starts as the shared no-op listener, so load() can notify before any listener is set.
     */
    private AdlistLoaderListener mListener = sDummyListener;

    private ApiCallback mCallback;

    public AdlistLoader() {
        setupCallback();
    }

    /**
     * Passing null restores the no-op listener rather than storing null.
     */
    public void setListener(AdlistLoaderListener listener) {
        if (listener == null) {
            mListener = sDummyListener;
        } else {
            mListener = listener;
        }
    }

    public void load(String url) {
        // The request notice fires before either outcome, including the empty-URL shortcut.
        mListener.onAdlistLoaderRequest();
        if (TextUtils.isEmpty(url)) {
            // A null or empty URL counts as a successful load of zero adverts.
            mListener.onAdlistLoaderSuccess(new ArrayList<Advert>());
        } else {
            Api.getInstance().withCallbacks(mCallback)
                    .getAdlist(url);
        }
    }

    @Override
    public void clean() {
        mListener = sDummyListener;
        // Resetting the listener first means nothing can reach the old listener even while the
        // callback is being detached; the callback is then dropped.
        mCallback.detach();
        mCallback = null;
    }

    private void setupCallback() {
        // new Handler() binds to the Looper of the thread that runs the constructor, so the loader
        // must be built on a thread that has one.
        mCallback = new ApiCallback(new Handler(), true) {
            @Override
            public void onReceive(DataType dataType, Parcelable data, Bundle extras) {
                // The listener is read when the response arrives, so a listener set after load()
                // still gets the result.
                final Adlist ads = (Adlist) data;
                mListener.onAdlistLoaderSuccess(ads.getAdverts());
            }

            @Override
            public void onError(DataType dataType, int errorCode, CharSequence errorMessage, Bundle extras) {
                mListener.onAdlistLoaderFailure(errorCode);
            }
        };
    }


    public interface AdlistLoaderListener {
        public void onAdlistLoaderRequest();
        public void onAdlistLoaderSuccess(List<Advert> adlist);
        public void onAdlistLoaderFailure(int errorCode);
    }

    private static AdlistLoaderListener sDummyListener = new AdlistLoaderListener() {

        @Override
        public void onAdlistLoaderRequest() { }

        @Override
        public void onAdlistLoaderSuccess(List<Advert> adlist) { }

        @Override
        public void onAdlistLoaderFailure(int errorCode) { }
    };
}
