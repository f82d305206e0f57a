/*
 * Started service that fetches an adlist from a URL through the Api, keeps only its pre-roll
 * adverts and posts the outcome as a sticky StartScreenBusEvent. The event is success with an
 * AdvertBlock, or failure when the request errors or no pre-roll is present. Either outcome stops
 * the service with the start id of the latest start command. The callback is made in onCreate and
 * detached in onDestroy.
 */
package net.obretro.player.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import net.obretro.api.Api;
import net.obretro.api.ApiCallback;
import net.obretro.api.DataType;
import net.obretro.api.player.Adlist;
import net.obretro.api.player.Advert;
import net.obretro.player.advert.AdvertBlock;
import net.obretro.player.events.StartScreenBusEvent;

public class AdlistLoaderService extends Service {

    private ApiCallback mCallback;

    public static final String EXTRA_ADLIST_URL = "extra_adlist_url";
    private int mServiceStartId;

    @Override
    public void onCreate() {
        super.onCreate();
        setupCallback();
    }

    private void setupCallback() {
        // The Handler is created in onCreate on the main thread, so the callback's methods run
        // there.
        mCallback = new ApiCallback(new Handler(), true) {
            @Override
            public void onReceive(DataType type, Parcelable data, Bundle extra) {
                // The cast assumes the adlist request is the only one sent through this callback.
                Adlist adlist = (Adlist)data;
                AdlistLoaderService.this.prepareAdverts(adlist);
            }

            @Override
            public void onError(DataType type, int code, CharSequence text, Bundle extra) {
                AdlistLoaderService.this.onError();
            }
        };
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only the latest start id is kept; stopSelf uses it once a result arrives.
        mServiceStartId = startId;

        String adlistUrl = intent.getStringExtra(EXTRA_ADLIST_URL);
        Api.getInstance().withCallbacks(mCallback).getAdlist(adlistUrl);

        // If the process is killed before stopSelf, the system restarts the service with the same
        // intent, which repeats the request.
        return START_REDELIVER_INTENT;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mCallback.detach();
        mCallback = null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void prepareAdverts(Adlist adlist) {
        Advert.Type targetAdvertType = Advert.Type.PRE_ROLL;
        List<Advert> preRolls = new ArrayList<>();
        for (Advert advert : adlist.getAdverts()) {
            if (advert.getType() == targetAdvertType) {
                preRolls.add(advert);
            }
        }

        // An adlist with no pre-rolls counts as a failure.
        if (preRolls.isEmpty()) {
            onError();
        } else {
            AdvertBlock advertBlock = new AdvertBlock(preRolls);
            onAdvertsPrepared(advertBlock);
        }
    }

    private void onAdvertsPrepared(AdvertBlock advertBlock) {
        // Sticky, so a subscriber that registers after the post still receives the result.
        EventBus.getDefault().postSticky(StartScreenBusEvent.success(advertBlock));
        stopSelf(mServiceStartId);
    }

    private void onError() {
        EventBus.getDefault().postSticky(StartScreenBusEvent.failure());
        stopSelf(mServiceStartId);
    }

    /**
     * Entry point for callers; the URL travels as an intent extra that onStartCommand reads.
     */
    public static void loadPrerollAdverts(Context context, String adlistUrl) {
        Intent intent = new Intent(context, AdlistLoaderService.class);
        intent.putExtra(EXTRA_ADLIST_URL, adlistUrl);
        context.startService(intent);
    }

}
