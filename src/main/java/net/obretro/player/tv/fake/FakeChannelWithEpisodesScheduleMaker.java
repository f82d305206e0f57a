/*
 * Builds a fake program guide of twenty-four consecutive serial episodes, one per hour from 00:00
 * on the anchor instant's local date. Both create overloads set the anchor field and call
 * createInternal. createInternal pairs each entry of EPISODE_IDS with the duration at the same
 * index in EPISODE_DURATIONS and converts both times through createDateWithOffset.
 */
package net.obretro.player.tv.fake;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import net.obretro.api.model.epg.EpgProgram;

class FakeChannelWithEpisodesScheduleMaker implements ScheduleMaker {
    private static final int EXTERNAL_ID_BASE = 300;
    private static final String PROGRAM_TITLE_TEMPLATE = "Краплений. Серия %d";

    /**
     * Object ids in episode order. The loop length comes from this array, so EPISODE_DURATIONS
     * needs at least as many entries or the loop throws ArrayIndexOutOfBoundsException.
     */
    private static final int[] EPISODE_IDS = new int[]{
            1046131,
            1046141,
            1046151,
            1046161,
            1046171,
            1046181,
            1046191,
            1046201,
            1046211,
            1046221,
            1046231,
            1046241,
            1046251,
            1046261,
            1046271,
            1046281,
            1046291,
            1046301,
            1046311,
            1046321,
            1046331,
            1046341,
            1046351,
            1046361,
    };

    /**
     * Episode lengths in seconds, all under 3600, so each episode ends before the next hourly
     * start.
     */
    private static final int[] EPISODE_DURATIONS = new int[] {
            2742,
            2743,
            2770,
            2753,
            2743,
            2755,
            2817,
            2796,
            2813,
            2794,
            2746,
            2751,
            2756,
            2774,
            2760,
            2759,
            2803,
            2797,
            2774,
            2816,
            2748,
            2759,
            2742,
            2783,
    };

    private long anchorTimeInMillis;

    @Override
    public List<EpgProgram> create() {
        anchorTimeInMillis = System.currentTimeMillis();
        return createInternal();
    }

    @Override
    public List<EpgProgram> create(long anchorTimeInMillis) {
        this.anchorTimeInMillis = anchorTimeInMillis;
        return createInternal();
    }

    private List<EpgProgram> createInternal() {
        List<EpgProgram> programs = new ArrayList<>();

        // Episode i starts at hour i, so i must stay below 24 for every start to remain on the
        // anchor date.
        for (int i = 0; i < EPISODE_IDS.length; i++) {
            // The end is passed as seconds only and relies on the lenient default Calendar to roll
            // them into hours and minutes. For i = 1 the value is 3600 + 2743 = 6343 seconds,
            // which becomes 01:45:43. Every entry gets external id 313 and a title numbered i + 1.
            EpgProgram program = new EpgProgram.Builder()
                    .title(String.format(PROGRAM_TITLE_TEMPLATE, i + 1))
                    .externalId(313)
                    .objectId(EPISODE_IDS[i])
                    .start(createDateWithOffset(i, 0, 0))
                    .end(createDateWithOffset(0, 0, i * 60 * 60 + EPISODE_DURATIONS[i]))
                    .build();

            programs.add(program);
        }

        // The last episode starts at 23:00 and ends at 82800 + 2783 seconds, which is 23:46:23,
        // still on the anchor date.
        return programs;
    }

    /**
     * Keeps the anchor's local date and sets the given time with milliseconds zeroed; the lenient
     * Calendar normalises out-of-range fields such as 6343 seconds.
     */
    private Date createDateWithOffset(int hours, int minutes, int seconds) {
        Calendar today = Calendar.getInstance();
        today.setTimeInMillis(anchorTimeInMillis);
        today.set(Calendar.HOUR_OF_DAY, hours);
        today.set(Calendar.MINUTE, minutes);
        today.set(Calendar.SECOND, seconds);
        today.set(Calendar.MILLISECOND, 0);
        return today.getTime();
    }
}
