package net.obretro.player.tv;

import net.obretro.api.model.TvChannel;
import net.obretro.player.utils.Cleanable;

/**
 * Loads today's schedule of one channel into the ScheduleCache and reports when it is there.
 */
public interface TodayScheduleLoader extends Cleanable {
    /**
     * Error code passed to onTodayScheduleFailed when the request fails.
     */
    int TODAY_SCHEDULE_LOADER_ERROR_API_FAILURE = 100;

    /**
     * In the default loader a null listener means nothing is requested.
     */
    void load(TvChannel channel, TodayScheduleLoaderListener listener);

    /**
     * The channel given to the last load call, or null before any load.
     */
    TvChannel getChannel();

    interface TodayScheduleLoaderListener {
        /**
         * Only the channel is passed. The schedule itself is read from the ScheduleCache.
         */
        void onTodayScheduleLoaded(TvChannel channel);
        void onTodayScheduleFailed(int errorCode);
    }
}
