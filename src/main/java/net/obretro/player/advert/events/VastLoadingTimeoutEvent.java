/*
 * A VastEvent that reports a loading timeout, given in milliseconds, as a whole-second label under
 * a fixed category.
 */
package net.obretro.player.advert.events;

import android.text.format.DateUtils;

public class VastLoadingTimeoutEvent extends VastEvent {

    private long timeout;

    private static final String GA_EVENT_CATEGORY = "adt_xmlTimeout";

    @Override
    protected String getCategory() {
        return GA_EVENT_CATEGORY;
    }

    public void setTimeout(long timeInMillis) {
        this.timeout = timeInMillis;
    }

    @Override
    protected String getLabel() {
        // Integer division truncates, so 30000 gives "30" and 1500 gives "1".
        return Long.toString(timeout / DateUtils.SECOND_IN_MILLIS);
    }

    @Override
    protected void check() {
        super.check();
        // Zero is the unset default, so check rejects it; every other value passes, negatives
        // included.
        if (timeout == 0) {
            throw new IllegalStateException(
                    "Set timeout value before sending this event.");
        }
    }

}
