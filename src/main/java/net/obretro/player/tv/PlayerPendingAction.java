package net.obretro.player.tv;

/**
 * The switch a VOD channel owes at the end of what it is airing: at the trigger time (epoch ms) the
 * player has to move on to the next scheduled object. Made by TvStreamLoader; the player times
 * it and reloads the channel after execute().
 */
public class PlayerPendingAction {

    private final long mTriggerTime;
    /**
     * Only goes from false to true; nothing resets it.
     */
    private boolean mExecuted;

    public PlayerPendingAction(long triggerTime) {
        mTriggerTime = triggerTime;
    }

    /**
     * Marks the switch as done, so the action counts as stale from now on.
     */
    public void execute() {
        mExecuted = true;
    }

    /**
     * An action is stale once executed or once its trigger time has passed, e.g. when the stream
     * took longer to load than the object had left to air.
     */
    public boolean isStale() {
        // A trigger time equal to now already counts as stale. The check uses the wall clock, so
        // changing the device clock moves staleness.
        return mExecuted || System.currentTimeMillis() >= mTriggerTime;
    }

    public long getTriggerTime() {
        return mTriggerTime;
    }
}
