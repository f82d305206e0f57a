/*
 * Loads the TV channel list through a loader made by a factory, then builds a TvConfig from it.
 * The config selects the requested channel, or the first channel if that one is not found. Results
 * go to a single listener, and clean drops both the loader and the listener, so any callback that
 * arrives later is ignored.
 */
package net.obretro.player;

import java.util.List;

import net.obretro.api.model.TvChannel;
import net.obretro.api.model.TvChannelsList;
import net.obretro.api.model.epg.EpgChannel;
import net.obretro.player.tv.DefaultTvChannelsLoader;
import net.obretro.player.tv.TvChannelsLoader;
import net.obretro.player.utils.Cleanable;
import net.obretro.player.utils.ScheduleCache;
import net.obretro.player.utils.ScheduleHelper;

public class TvConfigLoader implements Cleanable {

    public interface TvConfigLoaderListener {
        void onTvConfigLoaded(TvConfig config);
        void onTvConfigFailed();
    }

    private final TvChannelsLoader.TvChannelsLoaderFactory mLoaderFactory;
    private TvChannelsLoader mTvChannelsLoader;

    private TvConfigLoaderListener mListener;

    /**
     * -1 until load is called; the same value as any unmatched id, so it resolves to the first
     * channel.
     */
    private int mTargetChannelId = -1;

    public TvConfigLoader(TvChannelsLoader.TvChannelsLoaderFactory factory) {
        mLoaderFactory = factory;
    }

    public TvConfigLoader() {
        this(new DefaultTvChannelsLoader.Factory());
    }

    public void load(int targetChannelId, TvConfigLoaderListener listener) {
        mListener = listener;

        mTargetChannelId = targetChannelId;

        // A fresh loader is created for each load call and kept so clean can release it.
        mTvChannelsLoader = mLoaderFactory.create();
        mTvChannelsLoader.load(new TvChannelsLoader.TvChannelsLoaderListener() {
            @Override
            public void onTvChannelsLoaded(TvChannelsList channelsList) {
                // mListener is null after clean, so a late result is silently dropped.
                if (mListener != null) {
                    handleChannels(channelsList);
                }
            }

            @Override
            public void onTvChannelsFailed(int errorCode) {
                if (mListener != null) {
                    mListener.onTvConfigFailed();
                }
            }
        });
    }

    @Override
    public void clean() {
        if (mTvChannelsLoader != null) {
            mTvChannelsLoader.clean();
            mTvChannelsLoader = null;
        }

        mListener = null;
    }

    private void handleChannels(TvChannelsList channelsList) {
        List<TvChannel> channels = channelsList.tvChannels;
        // An empty channel list is reported as a failure, because TvConfig needs at least one
        // channel to index.
        if (channels.isEmpty()) {
            mListener.onTvConfigFailed();
        } else {
            // populate cache
            List<EpgChannel> realEpgChannels = ScheduleHelper.filterVodChannels(channelsList);
            // The schedule cache is filled before the config is delivered, so the listener can
            // read it right away.
            ScheduleCache.getInstance().put(realEpgChannels);

            // resolve current channel position
            int currentChannelPosition = findTargetChannelPosition(channels, mTargetChannelId);

            // apply selection
            TvConfig tvConfig = TvConfig.from(channels, currentChannelPosition);

            // provide
            mListener.onTvConfigLoaded(tvConfig);
        }
    }

    /**
     * Returns the index of the matching id, or 0 if there is none: for a target of -1 with
     * channels [5, 7], the result is 0.
     */
    private static int findTargetChannelPosition(List<TvChannel> tvChannels, int targetChannelId) {
        int channelPosition = -1;

        for (int i = 0, size = tvChannels.size(); i < size; i++) {
            TvChannel channel = tvChannels.get(i);
            if (channel.getId() == targetChannelId) {
                channelPosition = i;
                break;
            }
        }


        if (channelPosition == -1) {
            channelPosition = 0; // select first channel
        }

        return channelPosition;
    }
}
