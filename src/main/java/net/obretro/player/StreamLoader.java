/*
 * Declares the contract for loaders that are released through Cleanable and created by a
 * StreamLoaderFactory, together with the status codes they report.
 */
package net.obretro.player;

import net.obretro.api.model.VideoStream;
import net.obretro.player.utils.Cleanable;

/**
 * Loads video stream info by PlayerConfig or video id and reports the result to a listener.
 */
public interface StreamLoader extends Cleanable {
    /**
     * Status codes: failures reach onStreamFailed as errorCode, with 100 for an API failure and
     * the 2xx codes for missing, unsupported or DRM media.
     */
    int STREAM_LOADER_RESULT_OK                     = 0;
    int STREAM_LOADER_ERROR_API_FAILURE             = 100;
    int STREAM_LOADER_ERROR_MEDIA_MISSING           = 201;
    int STREAM_LOADER_ERROR_MEDIA_TYPE_UNSUPPORTED  = 202;
    int STREAM_LOADER_ERROR_MEDIA_TYPE_DRM          = 203;

    void load(PlayerConfig playerConfig, StreamLoaderEventListener listener);
    void load(int videoId, StreamLoaderEventListener listener);

    interface StreamLoaderEventListener {
        void onStreamLoaded(VideoStream videoObject);
        void onStreamFailed(int streamId, int errorCode);
    }

    interface StreamLoaderFactory {
        StreamLoader create();
    }
}
