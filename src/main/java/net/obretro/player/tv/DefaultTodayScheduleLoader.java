package net.obretro.player.tv;

import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;

import java.util.Calendar;

import net.obretro.api.Api;
import net.obretro.api.ApiCallback;
import net.obretro.api.DataType;
import net.obretro.api.model.TvChannel;
import net.obretro.api.model.epg.EpgChannelsList;
import net.obretro.player.utils.ScheduleCache;

/**
 * Requests the EPG of a channel from local midnight to the next midnight (epg, bounds in seconds)
 * and merges the answer into the ScheduleCache before the listener is told.
 */
public class DefaultTodayScheduleLoader implements TodayScheduleLoader {

    private ApiCallback mCallback;
    private TodayScheduleLoaderListener mListener;
    private TvChannel mChannel;

    public DefaultTodayScheduleLoader() {
        setupCallback();
    }

    @Override
    public void load(TvChannel channel, TodayScheduleLoaderListener listener) {
        // A null listener makes the call do nothing, so no request goes out without someone to
        // receive it.
        if (listener != null) {
            // Each load replaces the channel and listener. A reply to an earlier request that is
            // still in flight is reported to the newest listener, with the newest channel.
            mChannel = channel;
            mListener = listener;

            Calendar day = Calendar.getInstance();
            day.set(Calendar.HOUR_OF_DAY, 0);
            day.set(Calendar.MINUTE, 0);
            day.set(Calendar.SECOND, 0);
            day.set(Calendar.MILLISECOND, 0);
            // The epg bounds are in seconds. The milliseconds were zeroed above, so the division
            // is exact.
            long from = day.getTimeInMillis() / 1000;
            // Adding a calendar day rather than 24 hours keeps the bound on midnight across DST
            // changes.
            day.add(Calendar.DAY_OF_MONTH, 1);
            long to = day.getTimeInMillis() / 1000;

            Api.getInstance().withCallbacks(mCallback).getTvChannelSchedule(channel.getExternalId(), from, to);
        }
    }

    @Override
    public TvChannel getChannel() {
        return mChannel;
    }

    @Override
    public void clean() {
        // The channel is kept, so getChannel() still answers after cleaning.
        mCallback.detach();
        mListener = null;
    }

    private void setupCallback() {
        // A Handler made without a looper binds to the thread that builds the loader, so replies
        // arrive on that thread. That thread needs a Looper.
        mCallback = new ApiCallback(new Handler(), true) {
            @Override
            public void onReceive(DataType dataType, Parcelable data, Bundle extras) {
                if (mListener != null) {
                    EpgChannelsList schedule = (EpgChannelsList) data;
                    // Every channel in the answer is cached before the listener runs, because the
                    // listener reads today's programme from the cache rather than from this call.
                    ScheduleCache.getInstance().put(schedule.getChannels());

                    mListener.onTodayScheduleLoaded(mChannel);
                }
            }

            @Override
            public void onError(DataType dataType, int errorCode, CharSequence description, Bundle extras) {
                if (mListener != null) {
                    mListener.onTodayScheduleFailed(TODAY_SCHEDULE_LOADER_ERROR_API_FAILURE);
                }
            }
        };
    }
}
