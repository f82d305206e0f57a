package net.obretro.player.utils;

import android.support.annotation.Nullable;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.obretro.api.model.TvChannel;
import net.obretro.api.model.TvChannelsList;
import net.obretro.api.model.epg.EpgChannel;
import net.obretro.api.model.epg.EpgProgram;

/**
 * Builds a continuous, time-ordered EPG schedule from program chunks and finds the program airing
 * at a given moment.
 */
public class ScheduleHelper {

    /**
     * Holes shorter than this (1000 ms) between two programs are not filled with a gap entry.
     */
    private static final long GAP_MINIMAL_LENGTH_IN_MILLIS = 1000;


    private static Comparator<EpgProgram> EPG_PROGRAM_START_DATE_COMPARATOR = new Comparator<EpgProgram>() {
        @Override
        public int compare(EpgProgram lhs, EpgProgram rhs) {
            // The millisecond start times are compared directly, so starts of any distance apart
            // keep their ordering.
            long lhsTime = lhs.getStartDate().getTime();
            long rhsTime = rhs.getStartDate().getTime();
            return lhsTime < rhsTime ? -1 : (lhsTime == rhsTime ? 0 : 1);
        }
    };


    /**
     * Steps run in this order because trimming overlaps needs sorted input and gap filling needs
     * trimmed ends. No chunks gives an empty list; null chunks are skipped.
     */
    public static List<EpgProgram> merge(List<EpgProgram>... chunks) {
        List<EpgProgram> result = new ArrayList<>();
        if (chunks.length == 0) {
            return result;
        }

        mergeChunks(result, chunks);
        sortByStartDate(result);
        adjustBounds(result);
        fillGaps(result);

        return result;
    }

    private static List<EpgProgram> mergeChunks(List<EpgProgram> dest, List<EpgProgram>[] chunks) {
        // Duplicates across chunks collapse only as far as EpgProgram's equals and hashCode allow;
        // the set also drops the chunks' original order.
        Set<EpgProgram> unique = new HashSet<>();
        for (List<EpgProgram> part : chunks) {
            if (part != null) {
                unique.addAll(part);
            }
        }

        // Appends to dest when given, so the caller's list is filled in place.
        List<EpgProgram> list = dest != null ? dest : new ArrayList<EpgProgram>();
        list.addAll(unique);
        return list;
    }

    private static void sortByStartDate(List<EpgProgram> programs) {
        Collections.sort(programs, EPG_PROGRAM_START_DATE_COMPARATOR);
    }

    /**
     * Precondition: sorted by start. An overlapping program is cut to end where the next one
     * starts, e.g. end 10:30 with next start 10:15 becomes 10:15. The program object itself is
     * modified.
     */
    private static void adjustBounds(List<EpgProgram> programs) {
        for (int i = 0; i < programs.size() - 1; i++) {
            EpgProgram currentProgram = programs.get(i);
            EpgProgram nextProgram = programs.get(i + 1);
            if (currentProgram.getEndDate().getTime() > nextProgram.getStartDate().getTime()) {
                long nextProgramStartTime = nextProgram.getStartDate().getTime();
                Date endDate = new Date(nextProgramStartTime);
                currentProgram.setEndDate(endDate);
            }
        }
    }

    /**
     * Inserts a gap entry after a program whenever the next program starts 1000 ms or more after
     * it ends.
     */
    private static void fillGaps(List<EpgProgram> programs) {
        for (int i = 0; i < programs.size() - 1; i++) {
            EpgProgram currentProgram = programs.get(i);
            EpgProgram nextProgram = programs.get(i + 1);
            if (!isGaplessProgramPair(currentProgram, nextProgram)) {
                // The list grows inside the loop, so the bound is re-read on each pass.
                programs.add(i + 1, createGap(currentProgram, nextProgram));
                // Skipping ahead makes the next check compare the original next program with its
                // successor rather than the gap.
                i++; // skip the added program
            }
        }
    }

    private static boolean isGaplessProgramPair(EpgProgram current, EpgProgram next) {
        // A negative difference (overlap) also counts as gapless, so no gap is added for it.
        return next.getStartDate().getTime() - current.getEndDate().getTime() < GAP_MINIMAL_LENGTH_IN_MILLIS;
    }

    private static EpgProgram createGap(EpgProgram current, EpgProgram next) {
        return EpgProgram.createEpgGap(current.getEndDate().getTime(), next.getStartDate().getTime());
    }

    /**
     * Finds the currently airing program together with it's expiration time relative to the given
     * time.
     * If the schedule is empty, {@code null} is returned.
     *
     * @param todayPrograms channel's airing schedule
     * @param relativeTime a point in time, TV schedule and logic are resolved to this timestamp
     * @param removeStale specifies whether all stale TV programs should be removed from the TV schedule.
     *                    In case if current time is greater that an end time of specific TV program,
     *                    the program is considered stale
     * @return currently airing TV program matched to the {@code relativeTime} parameter
     */
    @Nullable
    public static ExpiringTvProgram findExpiringProgram(List<EpgProgram> todayPrograms, long relativeTime, boolean removeStale) {
        // Mutates the caller's list when removeStale is set.
        if (removeStale) {
            removeStalePrograms(todayPrograms, relativeTime);
        }

        int eligibleIndex = -1;
        int upcomingIndex = -1;
        for (int i = 0; i < todayPrograms.size(); i++) {
            EpgProgram program = todayPrograms.get(i);
            Date startDate = program.getStartDate();
            Date endDate = program.getEndDate();
            // Start is inclusive and end exclusive, so a program ending exactly at relativeTime is
            // not current.
            if (relativeTime >= startDate.getTime() && relativeTime < endDate.getTime()) {
                eligibleIndex = i;
                break;
            }
            // Because the list is scanned in order, the first program starting at or after
            // relativeTime ends the search; if none airs and none is upcoming, the result is null.
            if (upcomingIndex == -1 && startDate.getTime() >= relativeTime) {
                upcomingIndex = i;
                break; // stop iteration if there is upcoming program
            }
        }

        ExpiringTvProgram expiringTvProgram = null;
        if (eligibleIndex != -1) {
            // Case 1: currently airing program is found
            expiringTvProgram = calculateExpiration(todayPrograms, eligibleIndex);
        } else if (upcomingIndex != -1) {
            // Case 2: currently airing program is missing,
            //         a gap will be inserted between now and the start time of the next program
            long gapExpiresOn = todayPrograms.get(upcomingIndex).getStartDate().getTime();
            // The gap lasts from relativeTime until the next program starts.
            EpgProgram gap = EpgProgram.createEpgGap(relativeTime, gapExpiresOn);
            expiringTvProgram = new ExpiringTvProgram(gap, gapExpiresOn);
        }

        return expiringTvProgram;
    }

    private static ExpiringTvProgram calculateExpiration(List<EpgProgram> todayPrograms, int index) {
        EpgProgram program = todayPrograms.get(index);
        long expirationTimeInMillis;
        // The last program expires at its own end; any other expires when its successor starts,
        // which also covers a hole between them.
        if (isLastAvailableProgram(todayPrograms, index)) {
            expirationTimeInMillis = program.getEndDate().getTime();
        } else {
            EpgProgram next = todayPrograms.get(index + 1);
            expirationTimeInMillis = next.getStartDate().getTime();
        }
        return new ExpiringTvProgram(program, expirationTimeInMillis);
    }

    private static boolean isLastAvailableProgram(List<EpgProgram> todayPrograms, int index) {
        if (index < 0 || index > todayPrograms.size() - 1) {
            throw new IllegalStateException("Program index is out of bounds.");
        }
        return index == todayPrograms.size() - 1;
    }

    /**
     * A program ending exactly at the timestamp is kept. The index only advances when nothing was
     * removed, so removals skip no element.
     */
    private static void removeStalePrograms(List<EpgProgram> todayPrograms, long timestamp) {
        if (todayPrograms != null) {
            for (int i = 0; i < todayPrograms.size();) {
                EpgProgram program = todayPrograms.get(i);
                if (timestamp > program.getEndDate().getTime()) {
                    todayPrograms.remove(i);
                } else {
                    i++;
                }
            }
        }
    }

    /**
     * Keeps only EPG channels whose matching TV channel (by external id) exists and is not VOD.
     */
    public static List<EpgChannel> filterVodChannels(TvChannelsList epgChannels) {
        return filterVodChannels(epgChannels.tvChannels, epgChannels.epgChannels);
    }

    private static List<EpgChannel> filterVodChannels(List<TvChannel> channels, List<EpgChannel> epgs) {
        SparseArray<TvChannel> mapper = new SparseArray<>();
        for (int i = 0; i < channels.size(); i++) {
            TvChannel ch = channels.get(i);
            // With duplicate external ids, the last channel wins.
            mapper.put(ch.getExternalId(), ch);
        }

        List<EpgChannel> result = new ArrayList<>();
        for (int i = 0; i < epgs.size(); i++) {
            EpgChannel epg = epgs.get(i);
            TvChannel tvch = mapper.get(epg.getExternalId());
            if (tvch != null && !tvch.isVod()) {
                result.add(epg);
            }
        }

        return result;
    }

}
