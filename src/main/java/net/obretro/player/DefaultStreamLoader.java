/*
 * Fetches a video stream through the Api singleton and tells a StreamLoaderEventListener whether
 * the stream can be played. load records the id and listener and requests the stream. The
 * ApiCallback then selects the bitrate, checkMedia validates the URL, and the listener receives
 * either the stream or the id with an error code. clean detaches the callback and drops the
 * listener, after which stream results are ignored. Each load overwrites mId and mListener, so one
 * loader follows one request at a time.
 */
package net.obretro.player;

import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.text.TextUtils;

import net.obretro.api.Api;
import net.obretro.api.ApiCallback;
import net.obretro.api.DataType;
import net.obretro.api.kibana.KibanaUtils;
import net.obretro.api.model.VideoStream;

public class DefaultStreamLoader implements StreamLoader {

    private static final String MEDIA_M3U8_EXTENSION = ".m3u8";

    private int mId;

    private ApiCallback mCallback;
    private StreamLoaderEventListener mListener;

    public DefaultStreamLoader() {
        setupCallback();
    }

    @Override
    public void load(int id, StreamLoaderEventListener listener) {
        // Resolution 0 is used when no player config is given.
        load(id, 0, listener);
    }

    @Override
    public void load(PlayerConfig config, StreamLoaderEventListener listener) {
        load(config.getId(), config.getActiveBitrateResolution(), listener);
    }

    private void load(int id, int resolution, StreamLoaderEventListener listener) {
        // A null listener makes the call do nothing: no request is sent and the earlier id and
        // listener stay.
        if (listener != null) {
            mId = id;
            mListener = listener;

            Api.getInstance().withCallbacks(mCallback).getStream(id, resolution);
        }
    }

    @Override
    public void clean() {
        mId = -1;
        mCallback.detach();
        mListener = null;
    }

    private void setupCallback() {
        // new Handler() binds to the constructing thread's Looper, so the loader has to be created
        // on a thread that has one, usually the main thread.
        mCallback = new ApiCallback(new Handler(), true) {
            @Override
            public void onReceive(DataType mode, Parcelable data, Bundle extras) {
                VideoStream stream = (VideoStream) data;
                // select the requested bitrate in the given stream
                int bitrate = extras.getInt("extra_bitrate", 0);
                stream.selectBitrateByResolution(bitrate);

                handleStream(stream);
            }

            @Override
            public void onError(DataType mode, int error, CharSequence description, Bundle extras) {
                if (mListener != null) {
                    // error while loading stream
                    mListener.onStreamFailed(mId, STREAM_LOADER_ERROR_API_FAILURE);
                }
            }
        };
    }

    private void handleStream(VideoStream stream) {
        // Results that arrive after clean are dropped here.
        if (mListener == null)
            return;

        // make some checks
        int status = checkMedia(stream);
        if (status == STREAM_LOADER_RESULT_OK) {
            // stream seems to be ok
            mListener.onStreamLoaded(stream);
        } else {
            // stream seems not to be ready
            if (status == STREAM_LOADER_ERROR_MEDIA_MISSING) {
                // inform kibana that there is no url
                KibanaUtils.sendNoUrlEvent(stream.getId());
            }
            mListener.onStreamFailed(mId, status);
        }
    }

    /**
     * Checks run in order and the first failure wins: a missing URL comes before DRM, and DRM
     * before format, so a DRM stream with an empty URL reports MEDIA_MISSING.
     */
    private static int checkMedia(VideoStream stream) {
        String media = stream.getUrl();

        if (TextUtils.isEmpty(media)) {
            return STREAM_LOADER_ERROR_MEDIA_MISSING;
        }

        if (stream.isDrm()) {
            return STREAM_LOADER_ERROR_MEDIA_TYPE_DRM;
        }

        String lowerCaseUrl = media.toLowerCase();
        // Only URLs that end in .m3u8, in any letter case, pass; a URL ending in ".M3U8" is
        // accepted, but one with a query string after .m3u8 is rejected.
        if (!lowerCaseUrl.endsWith(MEDIA_M3U8_EXTENSION)) {
            return STREAM_LOADER_ERROR_MEDIA_TYPE_UNSUPPORTED;
        }

        return STREAM_LOADER_RESULT_OK;
    }

    /**
     * Creates a new loader on every call.
     */
    public static class Factory implements StreamLoaderFactory {

        @Override
        public StreamLoader create() {
            return new DefaultStreamLoader();
        }
    }
}
