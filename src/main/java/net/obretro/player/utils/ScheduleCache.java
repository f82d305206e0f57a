/*
 * Process-wide cache of EPG program lists keyed by a channel's external id, filled from EpgChannel
 * data and read by TvChannel. New programs are merged into the cached list through
 * ScheduleHelper.merge. Lookups ask ScheduleHelper for the program at the current time.
 */
package net.obretro.player.utils;

import android.util.SparseArray;

import java.util.List;

import net.obretro.api.model.TvChannel;
import net.obretro.api.model.epg.EpgChannel;
import net.obretro.api.model.epg.EpgProgram;

public class ScheduleCache {

    private static ScheduleCache sInstance;

    private final SparseArray<List<EpgProgram>> mData = new SparseArray<List<EpgProgram>>();

    public static ScheduleCache getInstance() {
        // Created on the first call and reused after that.
        if (sInstance == null) {
            sInstance = new ScheduleCache();
        }
        return sInstance;
    }

    ScheduleCache() {
    }

    public void put(List<EpgChannel> list) {
        for (EpgChannel epgChannel : list) {
            put(epgChannel);
        }
    }

    public void put(EpgChannel epgChannel) {
        int id = epgChannel.getExternalId();
        List<EpgProgram> cachedList = mData.get(id);
        List<EpgProgram> newList = epgChannel.getPrograms();
        List<EpgProgram> merged = ScheduleHelper.merge(cachedList, newList);
        mData.put(id, merged);
    }

    public ExpiringTvProgram getCurrentProgram(TvChannel tvChannel) {
        List<EpgProgram> schedule = mData.get(tvChannel.getExternalId());
        // A channel with nothing cached gives null, and no lookup is made.
        if (schedule == null) {
            return null;
        }

        long now = System.currentTimeMillis();
        return ScheduleHelper.findExpiringProgram(schedule, now, true);
    }

    public void clear() {
        mData.clear();
    }
}
