package net.obretro.player.tv.fake;

import java.util.List;

import net.obretro.api.model.epg.EpgProgram;

/**
 * Makes a canned one-day schedule for a fake test channel.
 */
interface ScheduleMaker {
    /**
     * The schedule of the current day.
     */
    List<EpgProgram> create();

    /**
     * The schedule of the day that contains the given moment.
     */
    List<EpgProgram> create(long anchorTimeInMillis);
}
