package net.obretro.player.tv;

import net.obretro.api.model.TvChannelsList;
import net.obretro.player.utils.Cleanable;

/**
 * Loads the list of TV channels and reports it to a listener; clean() drops any late result.
 */
public interface TvChannelsLoader extends Cleanable {
    /**
     * Error code passed to onTvChannelsFailed when the request fails.
     */
    int TV_CHANNELS_LOADER_ERROR_API_FAILURE = 100;

    void load(TvChannelsLoaderListener listener);

    interface TvChannelsLoaderListener {
        void onTvChannelsLoaded(TvChannelsList channelsList);
        void onTvChannelsFailed(int errorCode);
    }

    interface TvChannelsLoaderFactory {
        TvChannelsLoader create();
    }
}
