package net.obretro.player.advert;

import android.net.Uri;

public interface AdvertListener {

    /**
     * Gives the block being played and the advertiser link to open.
     */
    public void onVisitAdvertiser(AdvertBlock block, Uri uri);


    /**
     * Called when advert block has ended.
     */
    public void onAdvertEnded(AdvertBlock block);

    /**
     * Called when advert has encountered an error.
     */
    public void onAdvertError(AdvertBlock block, long positionInMillis);


    public interface AdvertListenerProvider {

        public AdvertListener getAdvertListener();
    }


}
