/*
 * Builds a dense fake program guide for testing: one two-hour block of eighteen short entries,
 * repeated eight times from 07:00 on the anchor instant's local date. Both create overloads store
 * the anchor and call createInternal, which resets the start time and block offset and then calls
 * createChunk once per block. createChunk writes times as strings; the string overload of
 * createDateWithOffset parses them and passes them to the int overload. The int overload adds the
 * start hour, the start minute and the current block offset. That offset is shared instance state,
 * so what createChunk returns depends on how many blocks the current call has already built.
 */
package net.obretro.player.tv.fake;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import net.obretro.api.model.epg.EpgProgram;

public class FakeFirstQaChannelScheduleMaker implements ScheduleMaker {
    /**
     * External ids run from 401 to 418 inside a block, and every block reuses the same eighteen
     * ids, so the full list holds each id eight times.
     */
    private static final int EXTERNAL_ID_BASE = 400;

    /**
     * Instant whose local date all times use; set by both create overloads.
     */
    private long anchorTimeInMillis;
    /**
     * Hours added to every time in the block being built: 0 for the first block, then 2, 4 and so
     * on up to 14.
     */
    private int currentOffsetInHours;
    /**
     * Base time of the first block; it is added to every relative time together with startMinute.
     */
    private int startHour;
    /**
     * Added to the minute field. It is kept at 0, so minutes are used as written; a nonzero value
     * would be carried into the hour by the lenient Calendar.
     */
    private int startMinute;

    @Override
    public List<EpgProgram> create() {
        // Uses the current instant, so the blocks fall on today's date in the default time zone.
        anchorTimeInMillis = System.currentTimeMillis();
        return createInternal();
    }

    @Override
    public List<EpgProgram> create(long anchorTimeInMillis) {
        // Only the date of this instant is used; every time of day comes from the block layout.
        this.anchorTimeInMillis = anchorTimeInMillis;
        return createInternal();
    }


    private List<EpgProgram> createInternal() {
        // These resets must come before the loop. Without them a second create call would start
        // with the offset left at 16, put the first block at hour 23 and roll later blocks into
        // the next day.
        startHour = 7;
        startMinute = 0;
        currentOffsetInHours = 0;
        List<EpgProgram> programs = new ArrayList<>();

        // Repeat the same chunk 8 times to fill the day schedule.
        for (int i = 0; i < 8; i++) {
            // Blocks are built in order, so block k starts at 07:00 plus 2k hours: 07:00, 09:00
            // and so on up to 21:00.
            List<EpgProgram> chunk = createChunk();
            programs.addAll(chunk);

            // Each chunk is shifted by 2 hours
            currentOffsetInHours += 2;
        }
        // The list holds 144 entries. The last block ends at 21:00 plus 01:40:20, which is
        // 22:40:20, so no time leaves the anchor date.
        return programs;
    }

    /**
     * Builds one block of eighteen entries whose times are relative to the block start, from
     * 00:00:00 to 01:40:20. Start times increase through the list, but a few entries begin before
     * the previous one has ended, and some entries share an object id.
     */
    private List<EpgProgram> createChunk() {
        List<EpgProgram> programs = new ArrayList<>();

        // Object id 8138 recurs in six entries of each block, each time with different times and
        // external ids.
        programs.add(new EpgProgram.Builder()
                             .title("Эксперимент")
                             .externalId(EXTERNAL_ID_BASE + 1)
                             .objectId(8138)
                             .start(createDateWithOffset("00:00:00"))
                             .end(createDateWithOffset("00:05:05"))
                             .build());

        programs.add(new EpgProgram.Builder()
                             .title("8 первых свиданий")
                             .externalId(EXTERNAL_ID_BASE + 2)
                             .objectId(1673021)
                             .start(createDateWithOffset("00:15:00"))
                             .end(createDateWithOffset("00:20:19"))
                             .build());

        programs.add(new EpgProgram.Builder()
                             .title("Эксперимент")
                             .externalId(EXTERNAL_ID_BASE + 3)
                             .objectId(8138)
                             .start(createDateWithOffset("00:25:00"))
                             .end(createDateWithOffset("00:35:05"))
                             .build());

        // Starts at 00:30, while the previous entry runs until 00:35:05, so the two overlap by
        // five minutes and five seconds.
        programs.add(new EpgProgram.Builder()
                             .title("8 первых свиданий")
                             .externalId(EXTERNAL_ID_BASE + 4)
                             .objectId(1673021)
                             .start(createDateWithOffset("00:30:00"))
                             .end(createDateWithOffset("00:35:19"))
                             .build());

        programs.add(new EpgProgram.Builder()
                             .title("Джо")
                             .externalId(EXTERNAL_ID_BASE + 5)
                             .objectId(261811)
                             .start(createDateWithOffset("00:40:00"))
                             .end(createDateWithOffset("00:43:05"))
                             .build());

        programs.add(new EpgProgram.Builder()
                             .title("Убить гонца")
                             .externalId(EXTERNAL_ID_BASE + 6)
                             .objectId(1065551)
                             .start(createDateWithOffset("00:43:06"))
                             .end(createDateWithOffset("00:48:05"))
                             .build());

        programs.add(new EpgProgram.Builder()
                             .title("Эксперимент")
                             .externalId(EXTERNAL_ID_BASE + 7)
                             .objectId(8138)
                             .start(createDateWithOffset("00:50:30"))
                             .end(createDateWithOffset("00:55:20"))
                             .build());

        // Starts exactly when the previous entry ends at 00:55:20, with no gap.
        programs.add(new EpgProgram.Builder()
                             .title("Брюс Всемогущий")
                             .externalId(EXTERNAL_ID_BASE + 8)
                             .objectId(1003761)
                             .start(createDateWithOffset("00:55:20"))
                             .end(createDateWithOffset("00:58:20"))
                             .build());

        // Starts at 00:58:00, twenty seconds before the previous entry ends at 00:58:20.
        programs.add(new EpgProgram.Builder()
                             .title("Джо (1 серия)")
                             .externalId(EXTERNAL_ID_BASE + 9)
                             .objectId(261831)
                             .start(createDateWithOffset("00:58:00"))
                             .end(createDateWithOffset("01:02:05"))
                             .build());

        programs.add(new EpgProgram.Builder()
                             .title("Лесной Патруль")
                             .externalId(EXTERNAL_ID_BASE + 10)
                             .objectId(1240591)
                             .start(createDateWithOffset("01:02:06"))
                             .end(createDateWithOffset("01:07:05"))
                             .build());

        programs.add(new EpgProgram.Builder()
                             .title("Эксперимент")
                             .externalId(EXTERNAL_ID_BASE + 11)
                             .objectId(8138)
                             .start(createDateWithOffset("01:07:30"))
                             .end(createDateWithOffset("01:12:20"))
                             .build());

        // program without video object
        programs.add(new EpgProgram.Builder()
                             .title("")
                             .externalId(EXTERNAL_ID_BASE + 12)
                             .objectId(0)
                             .start(createDateWithOffset("01:12:30"))
                             .end(createDateWithOffset("01:15:20"))
                             .build());

        programs.add(new EpgProgram.Builder()
                             .title("Эксперимент")
                             .externalId(EXTERNAL_ID_BASE + 13)
                             .objectId(8138)
                             .start(createDateWithOffset("01:18:00"))
                             .end(createDateWithOffset("01:23:05"))
                             .build());

        programs.add(new EpgProgram.Builder()
                             .title("Клинч")
                             .externalId(EXTERNAL_ID_BASE + 14)
                             .objectId(2049561)
                             .start(createDateWithOffset("01:23:06"))
                             .end(createDateWithOffset("01:25:05"))
                             .build());

        programs.add(new EpgProgram.Builder()
                             .title("Эксперимент")
                             .externalId(EXTERNAL_ID_BASE + 15)
                             .objectId(8138)
                             .start(createDateWithOffset("01:25:30"))
                             .end(createDateWithOffset("01:28:20"))
                             .build());

        // this is program with non existing ID
        programs.add(new EpgProgram.Builder()
                             .title("")
                             .externalId(EXTERNAL_ID_BASE + 16)
                             .objectId(1000000000)
                             .start(createDateWithOffset("01:28:30"))
                             .end(createDateWithOffset("01:31:20"))
                             .build());

        programs.add(new EpgProgram.Builder()
                             .title("8 первых свиданий")
                             .externalId(EXTERNAL_ID_BASE + 17)
                             .objectId(1673021)
                             .start(createDateWithOffset("01:31:30"))
                             .end(createDateWithOffset("01:35:20"))
                             .build());

        programs.add(new EpgProgram.Builder()
                             .title("1+1 (телеканал)")
                             .externalId(EXTERNAL_ID_BASE + 18)
                             .objectId(1639111)
                             .start(createDateWithOffset("01:35:30"))
                             .end(createDateWithOffset("01:40:20"))
                             .build());

        return programs;
    }

    /**
     * Adds the block base to the relative time: hour = startHour + hours + currentOffsetInHours.
     * For the fourth block (offset 6), relative 01:02:06 gives hour 7 + 1 + 6 = 14, so the result
     * is 14:02:06 on the anchor date with milliseconds zeroed.
     */
    private Date createDateWithOffset(int hours, int minutes, int seconds) {
        Calendar today = Calendar.getInstance();
        today.setTimeInMillis(anchorTimeInMillis);
        today.set(Calendar.HOUR_OF_DAY, startHour + hours + currentOffsetInHours);
        today.set(Calendar.MINUTE, startMinute + minutes);
        today.set(Calendar.SECOND, seconds);
        today.set(Calendar.MILLISECOND, 0);
        return today.getTime();
    }

    /**
     * Parses a relative time written as hours:minutes:seconds and forwards the three numbers to
     * the int overload.
     */
    private Date createDateWithOffset(String time) {
        String[] chunks = time.split(":");
        // A string with fewer than three colon-separated parts is rejected; parts beyond the third
        // are ignored.
        if (chunks.length < 3) {
            throw new IllegalStateException("Wrong format.");
        }

        // Integer.parseInt throws NumberFormatException on a non-numeric part; leading zeros such
        // as in "05" are accepted.
        int hours = Integer.parseInt(chunks[0]);
        int minutes = Integer.parseInt(chunks[1]);
        int seconds = Integer.parseInt(chunks[2]);

        return createDateWithOffset(hours, minutes, seconds);
    }
}
