/*
 * A VastEvent that reports a VAST loading time in milliseconds as its label, under a fixed
 * category.
 */
package net.obretro.player.advert.events;

public class VastLoadingTimeEvent extends VastEvent {

    /**
     * -1 marks the time as unset; check rejects any negative value but accepts 0.
     */
    private long time = -1;

    private static final String GA_EVENT_CATEGORY = "adt_xmlLoadTime";

    @Override
    protected String getCategory() {
        return GA_EVENT_CATEGORY;
    }

    public void setLoadingTime(long timeInMillis) {
        this.time = timeInMillis;
    }

    @Override
    protected String getLabel() {
        // The label is the plain decimal millisecond count, so 1500 becomes "1500".
        return Long.toString(time);
    }

    @Override
    protected void check() {
        super.check();
        if (time < 0) {
            throw new IllegalStateException(
                    "Set VAST loading time before sending this event.");
        }
    }

}
