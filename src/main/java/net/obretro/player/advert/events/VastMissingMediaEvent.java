/*
 * A VastEvent that only supplies its own fixed category; URL action and type label are inherited.
 */
package net.obretro.player.advert.events;

public class VastMissingMediaEvent extends VastEvent {

    private static final String GA_EVENT_CATEGORY = "adt_srcNull";

    @Override
    protected String getCategory() {
        return GA_EVENT_CATEGORY;
    }

}
