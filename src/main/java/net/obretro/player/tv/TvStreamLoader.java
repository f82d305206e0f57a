package net.obretro.player.tv;

import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.text.TextUtils;

import net.obretro.api.Api;
import net.obretro.api.ApiCallback;
import net.obretro.api.DataType;
import net.obretro.api.model.TvChannel;
import net.obretro.api.model.VideoStream;
import net.obretro.api.model.epg.EpgProgram;
import net.obretro.player.PlayerConfig;
import net.obretro.player.utils.Cleanable;
import net.obretro.player.utils.ExpiringTvProgram;
import net.obretro.player.utils.ScheduleCache;

/**
 * Resolves what a TV channel plays now and loads its stream into a PlayerConfig.
 * <p>
 * A live channel plays its own stream (the channel id is also its stream id). A VOD channel plays
 * the object its schedule airs now, from the point the schedule has reached, together with a
 * PlayerPendingAction due when that object's slot ends. Gaps in the schedule, programmes without
 * an object and a reload after the object has already ended (see {@link #placeholder()}) play the
 * channel's own stream until the slot ends instead.
 */
public class TvStreamLoader implements Cleanable {

    /**
     * Error codes passed to onTvStreamFailed.
     */
    public static final int TV_STREAM_LOADER_ERROR_API_FAILURE        = 100;
    public static final int TV_STREAM_LOADER_ERROR_SCHEDULE_MISSING   = 101;
    public static final int TV_STREAM_LOADER_ERROR_MEDIA_MISSING      = 201;

    private TvChannel mChannel;
    private TvStreamLoaderListener mListener;

    private PlayerConfig mConfig;
    /**
     * Once set, stays set for every later load through this loader.
     */
    private boolean mIsPlaceholder;

    private ApiCallback mCallback;
    private TodayScheduleLoader mScheduleLoader;

    private PlayerPendingAction mPendingAction;
    /**
     * Starts at -1 and is set only when a VOD object is loaded. It is passed to PlayerConfig as
     * is.
     */
    private long mPosition = -1;

    public TvStreamLoader() {
        setupCallback();
    }

    /**
     * The config played so far, or null. The new stream is requested at its bitrate.
     */
    public void config(PlayerConfig config) {
        mConfig = config;
    }

    /**
     * The object on air has already played to its end, so a VOD channel plays its own stream
     * until the object's slot is over instead of starting the object again.
     */
    public void placeholder() {
        mIsPlaceholder = true;
    }

    /**
     * The channel must not be null when a listener is given.
     */
    public void load(TvChannel channel, TvStreamLoaderListener listener) {
        // Without a listener nobody would receive the result, so nothing is requested.
        if (listener != null) {
            mChannel = channel;
            mListener = listener;

            if (channel.isVod()) {
                loadVodChannel();
            } else {
                // For a live channel, the channel id is its stream id.
                loadStream(channel.getId());
            }
        }
    }

    @Override
    public void clean() {
        // Detached callbacks and a null listener drop every late reply.
        mCallback.detach();
        if (mScheduleLoader != null) {
            mScheduleLoader.clean();
            mScheduleLoader = null;
        }
        mListener = null;
    }

    private void loadVodChannel() {
        // The cache may already hold today's programme, for example from an earlier load of this
        // channel.
        ExpiringTvProgram program = ScheduleCache.getInstance().getCurrentProgram(mChannel);
        if (program != null) {
            loadProgram(program);
        } else if (!mChannel.hasExternalId()) {
            // No schedule can be requested for the channel, so there is nothing to air.
            notifyFailed(TV_STREAM_LOADER_ERROR_SCHEDULE_MISSING);
        } else {
            // Today's schedule is not cached yet: it is loaded into the cache, then looked up again.
            mScheduleLoader = new DefaultTodayScheduleLoader();
            mScheduleLoader.load(mChannel, new TodayScheduleLoader.TodayScheduleLoaderListener() {
                @Override
                public void onTodayScheduleLoaded(TvChannel channel) {
                    // Cleaned first, so the schedule loader's callback is detached before the
                    // stream request goes out.
                    mScheduleLoader.clean();
                    mScheduleLoader = null;

                    ExpiringTvProgram program = ScheduleCache.getInstance().getCurrentProgram(mChannel);
                    if (program != null) {
                        loadProgram(program);
                    } else {
                        notifyFailed(TV_STREAM_LOADER_ERROR_SCHEDULE_MISSING);
                    }
                }

                @Override
                public void onTodayScheduleFailed(int errorCode) {
                    mScheduleLoader.clean();
                    mScheduleLoader = null;

                    // The schedule loader's own error code is not passed on. Every schedule
                    // failure becomes API_FAILURE.
                    notifyFailed(TV_STREAM_LOADER_ERROR_API_FAILURE);
                }
            });
        }
    }

    private void loadProgram(ExpiringTvProgram program) {
        // The switch is due when the programme expires, which is when the next one starts.
        mPendingAction = new PlayerPendingAction(program.getExpirationTime());

        EpgProgram epgProgram = program.getEpgProgram();
        if (!mIsPlaceholder && epgProgram.hasObjectId() && !epgProgram.isGap()) {
            // The object starts where the schedule has got to: 10 minutes into its slot plays
            // from 10:00.
            mPosition = System.currentTimeMillis() - epgProgram.getStartDate().getTime();
            loadStream(epgProgram.getObjectId());
        } else {
            loadStream(mChannel.getId());
        }
    }

    private void loadStream(int id) {
        // Resolution 0 asks for the default quality.
        int resolution = mConfig == null ? 0 : mConfig.getActiveBitrateResolution();
        Api.getInstance().withCallbacks(mCallback).getStream(id, resolution);
    }

    private void setupCallback() {
        mCallback = new ApiCallback(new Handler(), true) {
            @Override
            public void onReceive(DataType dataType, Parcelable data, Bundle extras) {
                // No listener check here. handleStream returns early once clean() has dropped the
                // listener.
                VideoStream stream = (VideoStream) data;
                // select the requested bitrate in the given stream
                stream.selectBitrateByResolution(extras.getInt(VideoStream.EXTRA_BITRATE, 0));

                handleStream(stream);
            }

            @Override
            public void onError(DataType dataType, int errorCode, CharSequence description, Bundle extras) {
                // Every API error maps to one code, whatever errorCode says.
                notifyFailed(TV_STREAM_LOADER_ERROR_API_FAILURE);
            }
        };
    }

    private void handleStream(VideoStream stream) {
        if (mListener == null) {
            return;
        }

        // A stream without a URL cannot be played, so it is reported as missing media, not as an
        // API failure.
        if (TextUtils.isEmpty(stream.getUrl())) {
            notifyFailed(TV_STREAM_LOADER_ERROR_MEDIA_MISSING);
        } else {
            PlayerConfig config = new PlayerConfig.Builder()
                    .stream(stream)
                    .position(mPosition)
                    .build();
            // The pending action is the one made by the last loadProgram call.
            mListener.onTvStreamLoaded(mChannel, config, mPendingAction);
        }
    }

    private void notifyFailed(int error) {
        if (mListener != null) {
            mListener.onTvStreamFailed(mChannel, error);
        }
    }

    public interface TvStreamLoaderListener {
        /**
         * The pending action is null for a live channel and never null for a VOD channel.
         */
        void onTvStreamLoaded(TvChannel channel, PlayerConfig config, PlayerPendingAction pendingAction);
        void onTvStreamFailed(TvChannel channel, int error);
    }
}
