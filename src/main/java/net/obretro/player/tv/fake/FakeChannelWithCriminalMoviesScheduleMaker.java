/*
 * Builds a fixed one-day program guide of thirteen entries for a fake channel, pinned to the local
 * calendar day of an anchor instant. Both create overloads store the anchor in a field and then
 * call createInternal. createInternal reads that field through createDateWithOffset for every
 * start and end, so the field must be set before it runs. The schedule covers 00:00 to 03:00 and
 * 09:00 to 21:11:57 and leaves the hours between empty, and each call returns a new list.
 */
package net.obretro.player.tv.fake;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import net.obretro.api.model.epg.EpgProgram;

class FakeChannelWithCriminalMoviesScheduleMaker implements ScheduleMaker {
    /**
     * External ids are this base plus 1 to 13, so the entries get 301 through 313 in list order.
     */
    private static final int EXTERNAL_ID_BASE = 300;

    /**
     * Instant whose local date every generated time uses; each create call overwrites it, so the
     * last call decides the day.
     */
    private long anchorTimeInMillis;

    @Override
    public List<EpgProgram> create() {
        // Uses the current instant, so the schedule lands on today's date in the default time
        // zone.
        anchorTimeInMillis = System.currentTimeMillis();
        return createInternal();
    }

    @Override
    public List<EpgProgram> create(long anchorTimeInMillis) {
        // Any instant of the wanted day gives the same result, because createDateWithOffset keeps
        // only its date and replaces the time of day.
        this.anchorTimeInMillis = anchorTimeInMillis;
        return createInternal();
    }


    private List<EpgProgram> createInternal() {
        // Entries are appended in start order and never overlap: the four serial episodes run back
        // to back, and from 09:00 each film ends a few seconds or minutes before the next one
        // starts.
        List<EpgProgram> programs = new ArrayList<>();
        // 00:00 - 00:45
        programs.add(new EpgProgram.Builder()
                             .title("Легенды о Круге. Серия 1")
                             .externalId(EXTERNAL_ID_BASE + 1)
                             .objectId(1207671)
                             .start(createDateWithOffset(0, 0, 0))
                             .end(createDateWithOffset(0, 45, 0))
                             .build());
        // 00:45 - 01:30
        programs.add(new EpgProgram.Builder()
                             .title("Легенды о Круге. Серия 2")
                             .externalId(EXTERNAL_ID_BASE + 2)
                             .objectId(1207681)
                             .start(createDateWithOffset(0, 45, 0))
                             .end(createDateWithOffset(1, 30, 0))
                             .build());
        // 01:30 - 02:15
        programs.add(new EpgProgram.Builder()
                             .title("Легенды о Круге. Серия 3")
                             .externalId(EXTERNAL_ID_BASE + 3)
                             .objectId(1207691)
                             .start(createDateWithOffset(1, 30, 0))
                             .end(createDateWithOffset(2, 15, 0))
                             .build());
        // 02:15 - 03:00
        programs.add(new EpgProgram.Builder()
                             .title("Легенды о Круге. Серия 4")
                             .externalId(EXTERNAL_ID_BASE + 4)
                             .objectId(1207701)
                             .start(createDateWithOffset(2, 15, 0))
                             .end(createDateWithOffset(3, 0, 0))
                             .build());
        // 09:00 - 10:15
        programs.add(new EpgProgram.Builder()
                             .title("Инспектор ГАИ")
                             .externalId(EXTERNAL_ID_BASE + 5)
                             .objectId(4393)
                             .start(createDateWithOffset(9, 0, 0))
                             .end(createDateWithOffset(10, 15, 35))
                             .build());
        // 10:20 - 11:55
        programs.add(new EpgProgram.Builder()
                             .title("Холодное лето пятьдесят третьего")
                             .externalId(EXTERNAL_ID_BASE + 6)
                             .objectId(1362941)
                             .start(createDateWithOffset(10, 20, 0))
                             .end(createDateWithOffset(11, 55, 58))
                             .build());
        // 12:00 - 13:25
        programs.add(new EpgProgram.Builder()
                             .title("Интердевочка. Серия 1")
                             .externalId(EXTERNAL_ID_BASE + 7)
                             .objectId(1491461)
                             .start(createDateWithOffset(12, 0, 0))
                             .end(createDateWithOffset(13, 25, 54))
                             .build());
        // 13:30 - 14:26
        programs.add(new EpgProgram.Builder()
                             .title("Интердевочка. Серия 2")
                             .externalId(EXTERNAL_ID_BASE + 8)
                             .objectId(1491471)
                             .start(createDateWithOffset(13, 30, 0))
                             .end(createDateWithOffset(14, 26, 46))
                             .build());
        // 14:30 - 15:45
        programs.add(new EpgProgram.Builder()
                             .title("Катала")
                             .externalId(EXTERNAL_ID_BASE + 9)
                             .objectId(1370431)
                             .start(createDateWithOffset(14, 30, 0))
                             .end(createDateWithOffset(15, 45, 9))
                             .build());
        // 15:50 - 17:26
        programs.add(new EpgProgram.Builder()
                             .title("Беспредел")
                             .externalId(EXTERNAL_ID_BASE + 10)
                             .objectId(1372541)
                             .start(createDateWithOffset(15, 50, 0))
                             .end(createDateWithOffset(17, 26, 25))
                             .build());
        // 17:30 - 18:53
        programs.add(new EpgProgram.Builder()
                             .title("По прозвищу Зверь")
                             .externalId(EXTERNAL_ID_BASE + 11)
                             .objectId(1363931)
                             .start(createDateWithOffset(17, 30, 0))
                             .end(createDateWithOffset(18, 53, 30))
                             .build());
        // 18:55 - 20:18
        programs.add(new EpgProgram.Builder()
                             .title("Колесо любви")
                             .externalId(EXTERNAL_ID_BASE + 12)
                             .objectId(7550)
                             .start(createDateWithOffset(18, 55, 0))
                             .end(createDateWithOffset(20, 18, 35))
                             .build());
        // 20:20 - 21:11
        programs.add(new EpgProgram.Builder()
                             .title("Тюрьма для кума")
                             .externalId(EXTERNAL_ID_BASE + 13)
                             .objectId(1710141)
                             .start(createDateWithOffset(20, 20, 0))
                             .end(createDateWithOffset(21, 11, 57))
                             .build());

        // The list holds thirteen programs; the first starts at 00:00:00 and the last ends at
        // 21:11:57 on the anchor's date.
        return programs;
    }

    /**
     * Returns the anchor's local date at the given hour, minute and second with milliseconds
     * cleared. For an anchor at 14:37:12.500, the arguments (10, 15, 35) give 10:15:35.000 on the
     * same day. Every argument used here stays inside the normal clock range, so the date never
     * shifts.
     */
    private Date createDateWithOffset(int hours, int minutes, int seconds) {
        // Creates a fresh Calendar on each call in the default time zone, so the returned instants
        // depend on that zone.
        Calendar today = Calendar.getInstance();
        // The anchor is loaded first so the date fields come from it and only the time fields set
        // below are replaced.
        today.setTimeInMillis(anchorTimeInMillis);
        today.set(Calendar.HOUR_OF_DAY, hours);
        today.set(Calendar.MINUTE, minutes);
        today.set(Calendar.SECOND, seconds);
        // Without this the anchor's milliseconds would carry into every time, so 09:00 could come
        // out as 09:00:00.500.
        today.set(Calendar.MILLISECOND, 0);
        return today.getTime();
    }
}
