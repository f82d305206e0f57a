/*
 * A VastEvent with a fixed category and an empty label; its action stays the descriptor URL from
 * VastEvent.
 */
package net.obretro.player.advert.events;

public class SkippedVastLoadingMediaEvent extends VastEvent {

    private static final String GA_EVENT_CATEGORY = "adt_skipBeforeImpression";

    @Override
    protected String getCategory() {
        return GA_EVENT_CATEGORY;
    }

    @Override
    protected String getLabel() {
        return "";
    }

}
