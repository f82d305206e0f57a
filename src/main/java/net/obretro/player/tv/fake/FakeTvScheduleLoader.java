package net.obretro.player.tv.fake;

import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import net.obretro.api.Api;
import net.obretro.api.ApiCallback;
import net.obretro.api.DataType;
import net.obretro.api.model.TvChannel;
import net.obretro.api.model.epg.EpgChannel;
import net.obretro.api.model.epg.EpgChannelsList;
import net.obretro.api.model.epg.EpgProgram;
import net.obretro.player.tv.TvScheduleLoader;
import net.obretro.player.utils.ScheduleHelper;

/**
 * Makes canned schedules for the fake test channels and requests every other channel's schedule
 * from the API (epg, bounds in seconds). Either way the programmes are sorted, trimmed where they
 * overlap and split by the local day they start on.
 */
public class FakeTvScheduleLoader implements TvScheduleLoader {

    private TvChannel mChannel;
    private int mDayOffset;
    private int mDays;
    private TvScheduleLoaderListener mListener;

    private ApiCallback mCallback;
    private final Handler mHandler = new Handler();

    public FakeTvScheduleLoader() {
        setupCallback();
    }

    @Override
    public void load(TvChannel channel, int dayOffset, int days, TvScheduleLoaderListener listener) {
        // With a null listener nothing happens at all, since there is nobody to deliver a result
        // to.
        if (listener != null) {
            // Each load replaces these fields. A reply to an earlier request is split with the
            // newest offset, day count and channel.
            mChannel = channel;
            mDayOffset = dayOffset;
            mDays = days;
            mListener = listener;

            // A fake channel found by id gets its canned schedule even if it has an external id.
            ScheduleMaker maker = findScheduleMaker(channel.getId());
            if (maker != null) {
                // make fake schedule and return it
                makeSchedule(maker);
            } else if (channel.hasExternalId()) {
                // load schedule from service
                long from = getDayStart(dayOffset) / 1000;
                long to = getDayStart(dayOffset + days) / 1000;
                Api.getInstance().withCallbacks(mCallback)
                        .getTvChannelSchedule(channel.getExternalId(), from, to);
            } else {
                // Posted rather than reported at once, so the failure also arrives after load
                // returns, like the other paths.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mListener != null) {
                            mListener.onTvScheduleFailed(TV_SCHEDULE_LOADER_ERROR_SCHEDULE_MISSING);
                        }
                    }
                });
            }
        }
    }

    @Override
    public void clean() {
        // Pending fake results and late API replies are both dropped.
        mHandler.removeCallbacksAndMessages(null);
        mCallback.detach();
        mListener = null;
    }

    private static ScheduleMaker findScheduleMaker(int obretroId) {
        switch (obretroId) {
            case FakeObretroObjectHelper.TV_CHANNEL_TEST_1_OBRETRO_ID:
                return new FakeChannelWithSovietMoviesScheduleMaker();
            case FakeObretroObjectHelper.TV_CHANNEL_TEST_2_OBRETRO_ID:
                return new FakeChannelWithEpisodesScheduleMaker();
            case FakeObretroObjectHelper.TV_CHANNEL_TEST_3_OBRETRO_ID:
                return new FakeChannelWithCriminalMoviesScheduleMaker();
            case FakeObretroObjectHelper.TV_CHANNEL_TEST_4_OBRETRO_ID:
                return new FakeFirstQaChannelScheduleMaker();
            default:
                return null;
        }
    }

    private void makeSchedule(ScheduleMaker maker) {
        List<EpgProgram> programs = new ArrayList<>();
        // Zero or negative days give no programmes and no day lists.
        for (int i = 0; i < mDays; i++) {
            programs.addAll(maker.create(getDayStart(mDayOffset + i)));
        }
        // All days go into one channel, shaped like an API answer, so both paths share
        // handleSchedule.
        final EpgChannel channel = new EpgChannel(mChannel.getExternalId(), mChannel.getTitle(), programs);

        // Delivered later on the main thread, like an API answer, so the caller never gets the
        // result from inside its own load call.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                handleSchedule(channel);
            }
        });
    }

    private void setupCallback() {
        mCallback = new ApiCallback(new Handler(), true) {
            @Override
            public void onReceive(DataType dataType, Parcelable data, Bundle extras) {
                EpgChannelsList schedule = (EpgChannelsList) data;
                // The answer may be empty or hold other channels; then the channel is null.
                EpgChannel channel = null;
                for (EpgChannel epgChannel : schedule.getChannels()) {
                    if (epgChannel.getExternalId() == mChannel.getExternalId()) {
                        channel = epgChannel;
                        break;
                    }
                }
                handleSchedule(channel);
            }

            @Override
            public void onError(DataType dataType, int errorCode, CharSequence description, Bundle extras) {
                if (mListener != null) {
                    mListener.onTvScheduleFailed(TV_SCHEDULE_LOADER_ERROR_API_FAILURE);
                }
            }
        };
    }

    private void handleSchedule(EpgChannel channel) {
        if (mListener == null) {
            return;
        }

        // Programmes without both dates cannot be ordered, so only valid ones are merged.
        List<EpgProgram> valid = new ArrayList<>();
        if (channel != null) {
            for (EpgProgram program : channel.getPrograms()) {
                if (program.isValid()) {
                    valid.add(program);
                }
            }
        }
        @SuppressWarnings("unchecked")
        List<EpgProgram> merged = ScheduleHelper.merge(valid);

        List<DayProgram> days = new ArrayList<>();
        for (int i = 0; i < mDays; i++) {
            long dayStart = getDayStart(mDayOffset + i);
            long dayEnd = getDayStart(mDayOffset + i + 1);

            // Gaps filled in by the merge are left out, and so are programmes cut to nothing by
            // an overlap. Today also holds the programme that began yesterday and is still on.
            List<EpgProgram> programs = new ArrayList<>();
            for (EpgProgram program : merged) {
                long start = program.getStartDate().getTime();
                // Only for today itself (overall offset 0), not for the first requested day. A
                // programme from 23:00 yesterday to 01:00 is listed under today. On other days, a
                // programme crossing midnight stays only under the day it starts.
                boolean onAtMidnight = mDayOffset + i == 0 && program.getEndDate().getTime() > dayStart;
                // isValid is checked again because trimming can leave a programme empty. A
                // programme starting exactly at dayEnd belongs to the next day.
                if (!program.isGap() && program.isValid() && (start >= dayStart || onAtMidnight) && start < dayEnd) {
                    programs.add(program);
                }
            }
            days.add(new DayProgram(programs));
        }

        // The channel may be null, and then every day is empty. Example: offset 1 with 3 days
        // reports 4.
        mListener.onTvScheduleLoaded(channel, days, mDayOffset + mDays);
    }

    /**
     * Local midnight of the day dayOffset days from today.
     */
    private static long getDayStart(int dayOffset) {
        Calendar day = Calendar.getInstance();
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        // Days are added after the time is zeroed, so the result stays on midnight across DST
        // changes. Negative offsets count back.
        day.add(Calendar.DAY_OF_MONTH, dayOffset);
        return day.getTimeInMillis();
    }
}
