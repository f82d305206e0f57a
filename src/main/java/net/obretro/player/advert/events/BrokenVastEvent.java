/*
 * A VastEvent with a fixed category; its action and label keep the base descriptor defaults.
 */
package net.obretro.player.advert.events;

public class BrokenVastEvent extends VastEvent {

    private static final String GA_EVENT_CATEGORY = "adt_vastDocumentNull";

    @Override
    protected String getCategory() {
        return GA_EVENT_CATEGORY;
    }

}
