/*
 * A VastEvent that swaps in a fixed category and keeps the base URL action and type label.
 */
package net.obretro.player.advert.events;

public class SkippedVastPlayingMediaEvent extends VastEvent {

    private static final String GA_EVENT_CATEGORY = "adt_forceSkip";

    @Override
    public String getCategory() {
        return GA_EVENT_CATEGORY;
    }

}
