/*
 * An AdvertListener whose three callbacks do nothing; VideoAdvertFragment uses one whenever no
 * activity supplies a listener.
 */
package net.obretro.player.advert;

import android.net.Uri;

public class SimpleAdvertListener implements AdvertListener {

    @Override
    public void onVisitAdvertiser(AdvertBlock block, Uri advertiserUri) {

    }

    @Override
    public void onAdvertEnded(AdvertBlock block) {

    }

    @Override
    public void onAdvertError(AdvertBlock block, long playbackPosition) {

    }
}
