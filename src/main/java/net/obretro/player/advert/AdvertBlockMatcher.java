/*
 * Holds static checks that decide whether an advert block should play at a playback position and
 * whether enough time has passed since the last advert. The "advance" variants look ahead by a
 * distance, so a block that starts soon can be matched early. Untimed blocks match any position. A
 * -1 interval means the time since the last advert is unknown, and it satisfies any timeout.
 */
package net.obretro.player.advert;

public class AdvertBlockMatcher {

    /**
     * Sentinel meaning the time since the last advert is unknown; it passes every timeout check.
     */
    public final static long UNKNOWN_INTERVAL = -1;


    /**
     * Both ends are inclusive. A timed block must already be prepared, or its time getters throw.
     */
    public static boolean isPositionMatches(AdvertBlock block, long positionInMillis) {
        boolean result = true;

        if (block.isTimed()) {
            final long start = block.getStartTimeInMillis();
            final long end = block.getEndTimeInMillis();
            result = positionInMillis >= start && positionInMillis <= end;
        }

        return result;
    }


    /**
     * Passes when the block's timeout has fully elapsed, or when the elapsed time is unknown.
     */
    public static boolean isTimeoutMatches(AdvertBlock block, long timeSinceLastAdvertInMillis) {
        return timeSinceLastAdvertInMillis == UNKNOWN_INTERVAL || block.getTimeoutInMillis()
                                                                        <= timeSinceLastAdvertInMillis;
    }


    /**
     * @param block                        block to check.
     * @param positionInMillis             current position.
     * @param playbackAdvanceDistanceMillis positive - roll advance distance in millis; otherwise only the
     *                                     current position is checked.
     */
    public static boolean isAdvancePositionMatches(AdvertBlock block, long positionInMillis, long playbackAdvanceDistanceMillis) {
        boolean result;

        // An unprepared timed block fails here instead of throwing through its getters.
        if ( ! block.isTimed()) { result = true; }
        else if ( ! block.isPrepared()) { result = false; }
        else if (playbackAdvanceDistanceMillis > 0) {
            final long start = block.getStartTimeInMillis();
            final long end = block.getEndTimeInMillis();

            final long lb = positionInMillis;
            final long ub = positionInMillis + playbackAdvanceDistanceMillis;
            // With look-ahead, a block matches if its start lies in [position, position + advance)
            // or the position lies in [start, end). For start 60000, end 90000, position 55000 and
            // advance 10000, the start falls inside the window, so it matches. The end is
            // exclusive here.
            result = (start >= lb) && (start < ub) || (lb >= start) && (lb < end);
        }
        else {
            final long start = block.getStartTimeInMillis();
            final long end = block.getEndTimeInMillis();

            // Without look-ahead the window is inclusive at both ends, as in isPositionMatches.
            result = positionInMillis >= start && positionInMillis <= end;
        }

        return result;
    }


    /**
     * @param block                        block to check.
     * @param positionInMillis             current position.
     * @param timeSinceLastAdvertInMillis  time passed since last advert.
     * @param playbackAdvanceDistanceMillis positive - roll advance distance in millis.
     */
    public static boolean isAdvanceTimeoutMatches(AdvertBlock block, long positionInMillis,
                                                  long playbackAdvanceDistanceMillis,
                                                  long timeSinceLastAdvertInMillis) {
        boolean result = true;

        // Any unprepared block fails unless the interval is unknown, whether or not the block is
        // timed.
        if (timeSinceLastAdvertInMillis == UNKNOWN_INTERVAL) { /* result = true */ }
        else if ( ! block.isPrepared()) { result = false; }
        else {
            if (playbackAdvanceDistanceMillis > 0 && positionInMillis < block.getStartTimeInMillis()) {
                // When looking ahead to a block that has not started yet, the advert would play at
                // the block's start, so the wait until then counts as elapsed time. For example,
                // with 100000 ms elapsed, position 50000 and start 70000, the effective time is
                // 120000, which meets a 120000 ms timeout.
                timeSinceLastAdvertInMillis += block.getStartTimeInMillis() - positionInMillis;
            }
            result = block.getTimeoutInMillis() <= timeSinceLastAdvertInMillis;
        }

        return result;
    }
}
