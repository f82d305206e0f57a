/*
 * Reports watch statistics for one playback session to URLs held in a WatchStatInfo. attach()
 * takes that info from the config, or requests it from the API with the user-id placeholder filled
 * in. Until the info arrives, onStart() only records a pending start. Once ready, onStart sends
 * the start URL once per started period and begins a chain of MSG_UPDATE ticks, and each tick
 * sends the play URL while the observable is playing. onStop sends the stop URL and cancels the
 * ticks. ExoPlayer changes start or stop reporting only in STATE_READY.
 */
package net.obretro.player.utils;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.android.exoplayer.ExoPlayer;

import java.lang.ref.WeakReference;

import net.obretro.api.Api;
import net.obretro.api.ApiCallback;
import net.obretro.api.DataType;
import net.obretro.api.model.WatchStatInfo;
import net.obretro.player.PlayerConfig;

public class BaseWatchStatHelper implements WatchStatHelper {
    private static final boolean DEBUG = false;
    private static final String TAG = BaseWatchStatHelper.class.getName();

    private static final long DEBUG_UPDATE_INTERVAL_IN_MILLIS = 5000;
    private static final int MSG_UPDATE = 1;
    /**
     * Placeholder in the info URL that is replaced by the device's Android id before the request.
     */
    private static final String USER_ID_TEMPLATE = "%user_id%";

    private final PlayerConfig mConfig;
    private final int mChannelId;
    private final Handler mHandler;
    private ApiCallback mCallback;

    private PlaybackObservable mObservable;
    private WatchStatInfo mInfo;

    /**
     * Set between a sent start report and the next stop report, so start and stop alternate.
     */
    private boolean mIsStarted;
    /**
     * Set once mInfo holds info; every path that uses mInfo checks it or runs after it.
     */
    private boolean mIsReady;
    /**
     * Records an onStart() that came before the info was ready, so it can be replayed once the
     * info arrives.
     */
    private boolean mIsStartPending;

    public BaseWatchStatHelper(PlayerConfig config, int channelId) {
        mConfig = config;
        mChannelId = channelId;
        mHandler = new MessageHandler(this);
    }

    private void init() {
        if (mConfig.getWatchInfo() == null) {
            loadInfo();
        } else {
            onInfoPrepared(mConfig.getWatchInfo());
        }
    }

    @Override
    public void attach(PlaybackObservable observable) {
        mObservable = observable;
        // Once ready, attaching again only swaps the observable and does not reload the info.
        if (!mIsReady) init();
    }

    @Override
    public void detach() {
        mIsStartPending = false;
        // Removes any queued tick, so no play report fires after detach.
        mHandler.removeCallbacksAndMessages(null);
        if (mCallback != null) {
            mCallback.detach();
            mCallback = null;
        }
    }

    @Override
    public WatchStatInfo getInfo() {
        return mInfo;
    }

    private void loadInfo() {
        mCallback = new ApiCallback(new Handler(), true) {
            @Override
            public void onReceive(DataType type, Parcelable data, Bundle resultData) {
                WatchStatInfo item = (WatchStatInfo) data;
                mConfig.setWatchInfo(item);
                // Set before onInfoPrepared, so a later onStart() sends no start URL for this
                // session; a start asked for earlier is met by the info request too, so the
                // periodic ticks begin in onInfoPrepared.
                mIsStarted = true;
                mIsStartPending = false;
                onInfoPrepared(item);
            }
            @Override
            public void onError(DataType type, int resultCode, CharSequence errorMessage, Bundle errorData) {
                // Leaves the helper not ready, so onStart stays pending and the next attach()
                // sends the request again.
                mIsReady = false;
            }
        };

        // The configured watch-stat URL must be non-null, because prepareInfoUrl calls contains on
        // it.
        String infoUrl = prepareInfoUrl(mConfig.getWatchStatUrl());
        Api.getInstance().withCallbacks(mCallback).getWatchStatInfo(infoUrl, mChannelId);
    }

    private void onInfoPrepared(WatchStatInfo item) {
        mIsReady = true;
        mInfo = item;
        // Replays the early start, which sends the start URL and schedules the ticks.
        if (mIsStartPending) {
            mIsStartPending = false;
            onStart();
        } else {
            scheduleUpdate();
        }
    }

    @Override
    public void onStart() {
        if (!mIsReady) {
            mIsStartPending = true;
        } else if (!mIsStarted) {
            // Clears any queued tick before scheduling, so only one tick chain runs.
            mHandler.removeMessages(MSG_UPDATE);
            scheduleUpdate();
            int second = extractSeconds(mObservable);
            mIsStarted = true;
            track(mInfo.getStartUrl(), second);
        }
    }

    @Override
    public void onStop() {
        if (mIsReady && mIsStarted) {
            // Stops the tick chain; otherwise onUpdate keeps rescheduling itself.
            mHandler.removeCallbacksAndMessages(null);
            int second = extractSeconds(mObservable);
            mIsStarted = false;
            track(mInfo.getStopUrl(), second);
        }
    }

    @Override
    public void onExoPlayerStateChanged(boolean playWhenReady, int playbackState) {
        // Buffering, idle and ended states leave reporting unchanged; only a ready player toggles
        // start and stop.
        if (playbackState == ExoPlayer.STATE_READY) {
            if (playWhenReady) {
                onStart();
            } else {
                onStop();
            }
        }
    }

    private void onPlay() {
        if (mIsReady) {
            int second = extractSeconds(mObservable);
            track(mInfo.getPlayUrl(), second);
        }
    }

    private void onUpdate() {
        // Reschedules even when nothing is playing, so ticks go on through a pause until onStop or
        // detach.
        if (mObservable != null && mObservable.isPlaying()) onPlay();
        scheduleUpdate();
    }

    private void scheduleUpdate() {
        long intervalInMillis = mInfo.getIntervalInMillis();

        // An interval of zero or less turns periodic play reports off.
        if (intervalInMillis > 0) {
            mHandler.sendEmptyMessageDelayed(MSG_UPDATE, intervalInMillis);
        }
    }

    private static void track(String requestUrl, int seconds) {
        // A null or empty URL means that event is not reported.
        if (!TextUtils.isEmpty(requestUrl)) {
            Api.getInstance().trackWatchStatEvent(requestUrl, seconds);
        }
    }

    private static String prepareInfoUrl(String url) {
        String warmUpUrl = url;

        if (warmUpUrl.contains(USER_ID_TEMPLATE)) {
            String userId = Api.getInstance().getDeviceInfo().getAndroidId();
            warmUpUrl = warmUpUrl.replace(USER_ID_TEMPLATE, userId);
        }

        return warmUpUrl;
    }

    private static int extractSeconds(PlaybackObservable observable) {
        // The position is rounded to whole seconds: 1499 ms gives 1, 1500 ms gives 2.
        double seconds = 0.001 * extractMillis(observable);
        return (int) Math.round(seconds);
    }

    private static long extractMillis(PlaybackObservable observable) {
        // A missing observable or a negative position counts as 0 ms.
        return observable != null && observable.getPosition() >= 0
                ? observable.getPosition() : 0;
    }

    private static class MessageHandler extends Handler {
        private final WeakReference<BaseWatchStatHelper> mHelper;

        private MessageHandler(BaseWatchStatHelper helper) {
            mHelper = new WeakReference<>(helper);
        }

        @Override
        public void handleMessage(Message msg) {
            // The weak reference keeps queued ticks from holding the helper. If it has been
            // collected, the tick is dropped.
            BaseWatchStatHelper helper = mHelper.get();
            if (helper != null) {
                switch (msg.what) {
                    case MSG_UPDATE:
                        helper.onUpdate();
                        break;
                }
            }
        }
    }
}
