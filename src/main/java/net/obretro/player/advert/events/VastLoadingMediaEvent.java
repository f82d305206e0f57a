/*
 * A VastEvent with a fixed category whose action is the media source URL instead of the descriptor
 * URL; the label stays the advert type.
 */
package net.obretro.player.advert.events;

public class VastLoadingMediaEvent extends VastEvent {

    private String mediaUrl;

    private static final String GA_EVENT_CATEGORY = "adt_load";

    public void setMediaSource(String url) {
        this.mediaUrl = url;
    }

    @Override
    protected String getCategory() {
        return GA_EVENT_CATEGORY;
    }

    @Override
    protected String getAction() {
        return mediaUrl;
    }

    @Override
    protected void check() {
        super.check();
        // Adds a media-source requirement on top of the descriptor check inherited from VastEvent.
        if (mediaUrl == null) {
            throw new IllegalStateException(
                    "Set media source before sending this event.");
        }
    }

}
