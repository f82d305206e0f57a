/*
 * Started service that completes a PlayerConfig passed in the intent and posts it as a sticky
 * PlayerConfigBusEvent. When the config has an id but no media ready, the stream is loaded first
 * and the config rebuilt around it; then the adlist is loaded unless adverts are already ready. A
 * stream failure posts a failure event, while an adlist failure still posts success with an empty
 * advert list. Each start cleans up the loaders of any earlier start and replaces mConfig. Every
 * outcome stops the service with the latest start id.
 */
package net.obretro.player.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import net.obretro.api.model.VideoStream;
import net.obretro.api.player.Advert;
import net.obretro.player.AdvertInfo;
import net.obretro.player.DefaultStreamLoader;
import net.obretro.player.PlayerConfig;
import net.obretro.player.StreamLoader;
import net.obretro.player.advert.AdlistLoader;
import net.obretro.player.events.PlayerConfigBusEvent;

public class PlayerConfigLoaderService extends Service implements StreamLoader.StreamLoaderEventListener,
        AdlistLoader.AdlistLoaderListener {

    private PlayerConfig mConfig;

    private AdlistLoader mAdlistLoader;
    private StreamLoader mStreamLoader;
    public static final String EXTRA_PLAYER_CONFIG = "extra_player_config";
    private int mServiceStartId;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        mServiceStartId = startId;
        // Releases loaders from an earlier start before mConfig is replaced, so none keeps running
        // for a config that is no longer current.
        cleanUp();
        mConfig = intent.getParcelableExtra(EXTRA_PLAYER_CONFIG);
        // A config with media already ready, or with no id to load by, goes straight to the
        // adverts step.
        if (!mConfig.isMediaReady() && mConfig.hasId()) {
            loadStream();
        } else {
            loadAds();
        }

        return START_REDELIVER_INTENT;
    }

    private void loadStream() {
        mStreamLoader = new DefaultStreamLoader();
        mStreamLoader.load(mConfig.getId(), this);
    }

    private void loadAds() {
        // Ready adverts skip the adlist request and the config is posted at once.
        if (mConfig.isAdvertReady()) {
            onConfigPrepared();
        } else {
            mAdlistLoader = new AdlistLoader();
            mAdlistLoader.setListener(this);
            // The adlist URI comes from the config's advert info.
            mAdlistLoader.load(mConfig.getAdvertInfo().getUri());
        }
    }

    private void cleanUp() {
        if (mStreamLoader != null) {
            mStreamLoader.clean();
            mStreamLoader = null;
        }
        if (mAdlistLoader != null) {
            mAdlistLoader.clean();
            mAdlistLoader = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        cleanUp();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onStreamLoaded(VideoStream stream) {
        // The rebuilt config keeps the stream and the trailer, compatibility, forgetful and
        // restart flags of the old one; advert info is carried over below only when it is
        // external.
        PlayerConfig tempConfig = new PlayerConfig.Builder()
                .stream(stream)
                .trailer(mConfig.isTrailer())
                .compat(mConfig.isCompatibilityMode())
                .forgetful(mConfig.isForgetful())
                .restart(mConfig.isRestart())
                .build();

        if (mConfig.getAdvertInfo().isExternal()) {
            AdvertInfo externalInfo = mConfig.getAdvertInfo();
            tempConfig.setAdvertInfo(externalInfo);
        }

        mConfig = tempConfig;
        loadAds();
    }

    @Override
    public void onStreamFailed(int obretroId, int obretroErrorCode) {
        EventBus.getDefault().postSticky(PlayerConfigBusEvent.failure());
        stopSelf(mServiceStartId);
    }

    @Override
    public void onAdlistLoaderRequest() {
    }

    @Override
    public void onAdlistLoaderSuccess(List<Advert> adlist) {
        AdvertInfo advertInfo = AdvertInfo.fromAdlist(mConfig.getAdvertInfo(), adlist);
        mConfig.setAdvertInfo(advertInfo);
        onConfigPrepared();
    }

    @Override
    public void onAdlistLoaderFailure(int errorCode) {
        // A failed adlist is treated as an empty one, so the config is still posted as a success.
        AdvertInfo advertInfo = AdvertInfo.fromAdlist(mConfig.getAdvertInfo(), new ArrayList<>());
        mConfig.setAdvertInfo(advertInfo);
        onConfigPrepared();
    }

    private void onConfigPrepared() {
        // Sticky, so a subscriber that registers later still receives the prepared config.
        EventBus.getDefault().postSticky(PlayerConfigBusEvent.success(mConfig));
        stopSelf(mServiceStartId);
    }

}
