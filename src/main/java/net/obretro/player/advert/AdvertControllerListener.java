package net.obretro.player.advert;

public interface AdvertControllerListener {

    /**
     * Advert is closed and no more ads should be viewed for current advert.
     */
    public void onAdvertClosed();

    /**
     * Current advert is skipped, and other ads should be viewed for current advert.
     */
    public void onAdvertSkipped();

    /**
     * Called when the user opens the advertiser's link.
     */
    public void onVisitAdvertiser();

}
