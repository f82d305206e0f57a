/*
 * Started service that prepares advert blocks one at a time. Each start command queues its intent
 * and start id. proceed takes the next request only when none is in progress, runs a fresh
 * AdvertLoader on that request's AdvertBlock, and on completion posts the resulting VastBusEvent
 * as sticky and moves on. Once the queue is empty it stops itself with the start id of the last
 * request taken.
 */
package net.obretro.player.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import de.greenrobot.event.EventBus;

import java.util.LinkedList;
import java.util.Queue;

import net.obretro.player.advert.AdvertBlock;
import net.obretro.player.advert.AdvertLoader;
import net.obretro.player.events.VastBusEvent;

public class AdvertLoaderService extends Service {

    private static final String TAG = AdvertLoaderService.class.getName();
    private static final boolean DEBUG = false;

    public static final String EXTRA_ROLLBLOCK = "extra_rollblock";
    private AdvertLoader mAdvertLoader;
    /**
     * True from the moment a request is taken until its loader reports back, so two loaders never
     * run at once.
     */
    private boolean mIsBusy;
    private int mLastStartId;
    private Queue<LoadRequest> mRequestQueue;

    @Override
    public void onCreate() {
        // Requests are taken in arrival order.
        mRequestQueue = new LinkedList<>();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LoadRequest request = new LoadRequest(intent, startId);
        mRequestQueue.add(request);
        AdvertBlock rollblock = intent.getParcelableExtra(EXTRA_ROLLBLOCK);
        proceed();
        return START_REDELIVER_INTENT;
    }

    private void proceed() {
        // A start that arrives mid-load only queues; the listener's call to proceed picks it up.
        if (mIsBusy) return;
        if (mRequestQueue.isEmpty()) {
            // stopSelf(startId) only stops when no later start has arrived, so a start that has
            // not yet been delivered keeps the service running.
            stopSelf(mLastStartId);
        } else {
            mIsBusy = true;
            LoadRequest request = mRequestQueue.poll();
            // Recorded so the stop issued when the queue drains uses the start id of the last
            // request actually processed.
            mLastStartId = request.startId;
            AdvertBlock rollblock = request.intent.getParcelableExtra(EXTRA_ROLLBLOCK);
            // The previous loader is cleaned before it is replaced.
            if (mAdvertLoader != null) {
                mAdvertLoader.clean();
            }
            mAdvertLoader = new AdvertLoader(this);
            mAdvertLoader.setListener(mListener);
            mAdvertLoader.process(rollblock);
        }
    }

    private AdvertLoader.OnAdvertPreparedListener mListener = new AdvertLoader.OnAdvertPreparedListener() {
        @Override
        public void onAdvertPrepared(VastBusEvent event) {
            // Sticky so a subscriber that registers later still gets the event; busy is cleared
            // before proceed so the next request can start.
            EventBus.getDefault().postSticky(event);
            mIsBusy = false;
            proceed();
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the loader of a request still in progress.
        if (mAdvertLoader != null) {
            mAdvertLoader.clean();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * startId is stored so the service stops only after the latest processed start.
     */
    public static class LoadRequest {
        public final Intent intent;
        public final int startId;

        public LoadRequest(Intent intent, int startId) {
            this.intent = intent;
            this.startId = startId;
        }
    }

}
