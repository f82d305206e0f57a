/*
 * Builds a fake program guide of thirteen films, starting at 00:55 on the anchor instant's local
 * date and ending at 02:13 the next day. Both create overloads store the anchor and call
 * createInternal, which turns each hour, minute and second into a Date through
 * createDateWithOffset. Hours of 24 and above are not clamped; the lenient Calendar carries them
 * into the following day, which is how the last two entries cross midnight.
 */
package net.obretro.player.tv.fake;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import net.obretro.api.model.epg.EpgProgram;

class FakeChannelWithSovietMoviesScheduleMaker implements ScheduleMaker {
    /**
     * External ids are this base plus 1 to 13, giving 201 through 213 in list order.
     */
    private static final int EXTERNAL_ID_BASE = 200;

    /**
     * Instant whose local date anchors every time; both create overloads set it before
     * createInternal reads it.
     */
    private long anchorTimeInMillis;

    @Override
    public List<EpgProgram> create() {
        // Uses the current instant, so the guide starts on today's date in the default time zone.
        anchorTimeInMillis = System.currentTimeMillis();
        return createInternal();
    }

    @Override
    public List<EpgProgram> create(long anchorTimeInMillis) {
        // Only the date of this instant matters, because the time of day is replaced for each
        // entry.
        this.anchorTimeInMillis = anchorTimeInMillis;
        return createInternal();
    }

    private List<EpgProgram> createInternal() {
        // Entries are added in start order without overlap, with a gap from 02:13 to 09:00. The 00
        // arguments are octal literals equal to zero, so a two-digit form such as 08 or 09 would
        // not compile.
        List<EpgProgram> programs = new ArrayList<>();
        // starts: 00:55 ; ends: 02:13
        programs.add(new EpgProgram.Builder()
                         .title("Земля")
                         .externalId(EXTERNAL_ID_BASE + 1)
                         .objectId(14868)
                         .start(createDateWithOffset(00, 55, 00))
                         .end(createDateWithOffset(2, 13, 00))
                         .build());

        // starts: 09:00 ; ends: 10:31
        programs.add(new EpgProgram.Builder()
                         .title("Мимино")
                         .externalId(EXTERNAL_ID_BASE + 2)
                         .objectId(1360291)
                         .start(createDateWithOffset(9, 0, 0))
                         .end(createDateWithOffset(10, 31, 8))
                         .build());

        // Starts at 10:35, a few minutes after the previous entry ends at 10:31:08.
        programs.add(new EpgProgram.Builder()
                         .title("Баня")
                         .externalId(EXTERNAL_ID_BASE + 3)
                         .objectId(22108)
                         .start(createDateWithOffset(10, 35, 0))
                         .end(createDateWithOffset(11, 25, 47))
                         .build());

        // Each time is written out by hand, so lengthening one film means moving the later entries
        // too, or they will overlap.
        programs.add(new EpgProgram.Builder()
                         .title("Я шагаю по Москве")
                         .externalId(EXTERNAL_ID_BASE + 4)
                         .objectId(1362851)
                         .start(createDateWithOffset(11, 30, 0))
                         .end(createDateWithOffset(12, 43, 24))
                         .build());

        programs.add(new EpgProgram.Builder()
                         .title("Табор уходит в небо")
                         .externalId(EXTERNAL_ID_BASE + 5)
                         .objectId(1363071)
                         .start(createDateWithOffset(12, 45, 0))
                         .end(createDateWithOffset(14, 20, 45))
                         .build());

        programs.add(new EpgProgram.Builder()
                         .title("Калина красная")
                         .externalId(EXTERNAL_ID_BASE + 6)
                         .objectId(1370451)
                         .start(createDateWithOffset(14, 25, 0))
                         .end(createDateWithOffset(16, 6, 54))
                         .build());

        programs.add(new EpgProgram.Builder()
                         .title("Тени забытых предков")
                         .externalId(EXTERNAL_ID_BASE + 7)
                         .objectId(15333)
                         .start(createDateWithOffset(16, 10, 0))
                         .end(createDateWithOffset(17, 41, 30))
                         .build());

        programs.add(new EpgProgram.Builder()
                         .title("Белая птица с черной отметиной")
                         .externalId(EXTERNAL_ID_BASE + 8)
                         .objectId(12921)
                         .start(createDateWithOffset(17, 45, 0))
                         .end(createDateWithOffset(19, 17, 33))
                         .build());

        // The longest entry, 2 hours 22 minutes 15 seconds, ending at 21:42:15.
        programs.add(new EpgProgram.Builder()
                         .title("Москва слезам не верит")
                         .externalId(EXTERNAL_ID_BASE + 9)
                         .objectId(1360181)
                         .start(createDateWithOffset(19, 20, 0))
                         .end(createDateWithOffset(21, 42, 15))
                         .build());

        programs.add(new EpgProgram.Builder()
                         .title("Одиннадцатый")
                         .externalId(EXTERNAL_ID_BASE + 10)
                         .objectId(15369)
                         .start(createDateWithOffset(21, 45, 0))
                         .end(createDateWithOffset(22, 37, 49))
                         .build());

        programs.add(new EpgProgram.Builder()
                         .title("Человек с киноаппаратом")
                         .externalId(EXTERNAL_ID_BASE + 11)
                         .objectId(17806)
                         .start(createDateWithOffset(22, 40, 0))
                         .end(createDateWithOffset(23, 43, 39))
                         .build());

        // The end hour 24 rolls over: (24, 50, 1) becomes 00:50:01 on the day after the anchor
        // date, so this film runs across midnight.
        programs.add(new EpgProgram.Builder()
                         .title("Симфония Донбасса")
                         .externalId(EXTERNAL_ID_BASE + 12)
                         .objectId(17286)
                         .start(createDateWithOffset(23, 45, 0))
                         .end(createDateWithOffset(24, 50, 1))
                         .build());

        // next day, starts: 00:55 ; ends: 02:13
        programs.add(new EpgProgram.Builder()
                         .title("Земля")
                         .externalId(EXTERNAL_ID_BASE + 13)
                         .objectId(14868)
                         .start(createDateWithOffset(24, 55, 00))
                         .end(createDateWithOffset(26, 13, 00))
                         .build());

        // Thirteen entries; the last repeats the first film's object id 14868 with its own
        // external id 213, one day later.
        return programs;
    }

    /**
     * Returns the anchor's local date at the given time with milliseconds cleared. Values past the
     * normal range roll forward, so (26, 13, 0) is 02:13:00 on the next day.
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
