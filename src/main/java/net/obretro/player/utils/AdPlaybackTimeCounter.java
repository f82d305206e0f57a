/*
 * Measures how long an ad has played across pauses and saved state. start() records a wall-clock
 * start and stop() adds the elapsed span to the running interval. While counting, getPosition()
 * also adds the live span. Only the accumulated interval is saved and restored, not the counting
 * state or the start time.
 */
package net.obretro.player.utils;

import android.os.Bundle;

public class AdPlaybackTimeCounter {

    private static final int STATE_IDLE = 1;
    private static final int STATE_COUNTING = 2;

    private static final String EXTRA_ELAPSED_TIME = "extra_elapsed_time";

    private int state = STATE_IDLE;
    private long interval;
    private long startTime;

    public AdPlaybackTimeCounter() {
    }

    public void init(long interval) {
        this.interval = interval;
    }

    public void saveState(Bundle outState) {
        outState.putLong(EXTRA_ELAPSED_TIME, interval);
    }

    public void restoreState(Bundle inState) {
        interval = inState.getLong(EXTRA_ELAPSED_TIME, 0);
    }

    public void start() {
        state = STATE_COUNTING;
        startTime = System.currentTimeMillis();
    }

    public void stop() {
        if (state != STATE_IDLE) {
            state = STATE_IDLE;
            // Times come from System.currentTimeMillis. For example, starting at 1000 and stopping
            // at 4000 adds 3000 ms. A second stop() adds nothing because the state is already
            // idle.
            interval += System.currentTimeMillis() - startTime;
        }
    }

    public long getInterval() {
        return interval;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getPosition() {
        return state == STATE_IDLE ? interval : System.currentTimeMillis() - startTime + interval;
    }
}
