/*
 * Fetches the TV channel list from the API singleton and forwards the result or a failure to the
 * listener given to load. One ApiCallback, built in the constructor, carries every reply and
 * checks the listener before forwarding, so clearing the listener in clean() silences late
 * replies. The nested Factory gives each caller a separate loader.
 */
package net.obretro.player.tv;

import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;

import net.obretro.api.Api;
import net.obretro.api.ApiCallback;
import net.obretro.api.DataType;
import net.obretro.api.model.TvChannelsList;

/**
 * Loads the channel list through the API (tv/channels).
 */
public class DefaultTvChannelsLoader implements TvChannelsLoader {

    private ApiCallback mCallback;
    private TvChannelsLoaderListener mListener;

    public DefaultTvChannelsLoader() {
        setupCallback();
    }

    @Override
    public void load(TvChannelsLoaderListener listener) {
        // Without a listener nobody would receive the result, so no request is sent.
        if (listener != null) {
            // A later load replaces the listener, so a reply to an earlier request reaches the
            // newest listener.
            mListener = listener;

            Api.getInstance().withCallbacks(mCallback).getTvChannels();
        }
    }

    @Override
    public void clean() {
        // The callback is detached and the listener dropped, so late replies reach nobody.
        mCallback.detach();
        mListener = null;
    }

    private void setupCallback() {
        // The Handler binds to the looper of the thread that constructs the loader, so replies are
        // handled there.
        mCallback = new ApiCallback(new Handler(), true) {
            @Override
            public void onReceive(DataType dataType, Parcelable data, Bundle extras) {
                if (mListener != null) {
                    mListener.onTvChannelsLoaded((TvChannelsList) data);
                }
            }

            @Override
            public void onError(DataType dataType, int errorCode, CharSequence description, Bundle extras) {
                if (mListener != null) {
                    // The API's error code and description are dropped, and listeners only see
                    // this one code.
                    mListener.onTvChannelsFailed(TV_CHANNELS_LOADER_ERROR_API_FAILURE);
                }
            }
        };
    }

    public static class Factory implements TvChannelsLoaderFactory {

        @Override
        public TvChannelsLoader create() {
            // Each loader has its own callback and listener, so cleaning one leaves the others
            // working.
            return new DefaultTvChannelsLoader();
        }
    }
}
