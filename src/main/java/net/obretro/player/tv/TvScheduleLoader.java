package net.obretro.player.tv;

import java.util.List;

import net.obretro.api.model.TvChannel;
import net.obretro.api.model.epg.EpgChannel;
import net.obretro.api.model.epg.EpgProgram;
import net.obretro.player.utils.Cleanable;

/**
 * Loads a channel's schedule for a run of days, counted from today (offset 0), split by day.
 */
public interface TvScheduleLoader extends Cleanable {
    /**
     * Error codes passed to onTvScheduleFailed.
     */
    int TV_SCHEDULE_LOADER_ERROR_API_FAILURE        = 100;
    /**
     * Used when no schedule can be made or requested for the channel.
     */
    int TV_SCHEDULE_LOADER_ERROR_SCHEDULE_MISSING   = 101;

    /**
     * Loads the days dayOffset .. dayOffset + days - 1; e.g. (0, 2) is today and tomorrow.
     */
    void load(TvChannel channel, int dayOffset, int days, TvScheduleLoaderListener listener);

    interface TvScheduleLoaderListener {
        /**
         * The channel holds every loaded programme and may be null; days come in order, one per
         * requested day, and endDayOffset is the offset of the first day not loaded.
         */
        void onTvScheduleLoaded(EpgChannel channel, List<DayProgram> days, int endDayOffset);
        void onTvScheduleFailed(int errorCode);
    }

    /**
     * The programmes of one day, in airing order.
     */
    class DayProgram {
        /**
         * The list is stored as given, so later changes by its maker show here.
         */
        private final List<EpgProgram> mPrograms;

        public DayProgram(List<EpgProgram> programs) {
            mPrograms = programs;
        }

        public List<EpgProgram> getPrograms() {
            return mPrograms;
        }
    }
}
