/*
 * Sends VAST tracking callbacks and matching analytics events for an ad as it plays. Player
 * callbacks map to TrackingEvents and go through sendVastEvent, which calls every URL the Vast
 * lists for that event and then sends one analytics event. Two pieces of state stop one-shot
 * events from repeating: whether start was reported, and the highest quartile reached. saveState
 * and restoreState carry both across recreation.
 */
package net.obretro.player.utils;

import android.os.Bundle;

import java.util.List;

import net.obretro.api.Api;
import net.obretro.api.model.TrackingEvent;
import net.obretro.api.player.Vast;
import net.obretro.player.advert.events.StandardVastEvent;
import net.obretro.player.advert.events.VastLoadingMediaEvent;
import net.obretro.player.advert.events.VastTimeoutEvent;

public class AdPlayerEventTracker {

    private static final String EXTRA_PROGRESS = "extra_progress";
    private static final String EXTRA_PLAYBACK_START_REPORTED = "extra_playback_start_reported";

    private final Vast mVast;

    /**
     * Highest quartile already reported, one of 0, 25, 50 or 75; it only ever grows.
     */
    private int mProgressTracking;
    private boolean mIsPlaybackStartReported;

    public AdPlayerEventTracker(Vast vast) {
        mVast = vast;
    }

    public void saveState(Bundle outState) {
        outState.putInt(EXTRA_PROGRESS, mProgressTracking);
        outState.putBoolean(EXTRA_PLAYBACK_START_REPORTED, mIsPlaybackStartReported);
    }

    public void restoreState(Bundle inState) {
        mProgressTracking = inState.getInt(EXTRA_PROGRESS, 0);
        mIsPlaybackStartReported = inState.getBoolean(EXTRA_PLAYBACK_START_REPORTED, false);
    }

    public void onPlaybackStarted() {
        // The first call sends impression, creative view and start, in that order. Later calls
        // send nothing, including after a restore that set the flag.
        if (!mIsPlaybackStartReported) {
            sendVastEvent(mVast, TrackingEvent.IMPRESSION);
            sendVastEvent(mVast, TrackingEvent.CREATIVE_VIEW);
            sendVastEvent(mVast, TrackingEvent.START);
            mIsPlaybackStartReported = true;
        }
    }

    public void onVolumeChanged(boolean muted) {
        sendVastEvent(mVast, muted ? TrackingEvent.MUTE : TrackingEvent.UNMUTE);
    }

    public void onPlayerComplete() {
        sendVastEvent(mVast, TrackingEvent.COMPLETE);
    }

    public void onPlayerError() {
        sendVastEvent(mVast, TrackingEvent.ERROR);
    }

    public void onClosed() {
        sendVastEvent(mVast, TrackingEvent.CLOSE);
    }

    public void onSkipped() {
        sendVastEvent(mVast, TrackingEvent.SKIP_AD);
    }

    public void onAdvertiserVisited() {
        sendVastEvent(mVast, TrackingEvent.ADD_CLICK);
    }

    public void onProgress(long position, long duration) {
        // This is an integer percent, and duration must be non-zero or the long division throws.
        // Thresholds are strict, so exactly 25% does not trigger the first quartile.
        final long current_progress = (100 * position) / duration;

        // At most one quartile is sent per call. A jump from 10% to 80% sends the first quartile
        // now, then the midpoint and the third quartile on the next two calls.
        if (current_progress > 25 && mProgressTracking < 25) {
            sendVastEvent(mVast, TrackingEvent.FIRST_QUARTILE);
            mProgressTracking = 25;

        } else if (current_progress > 50 && mProgressTracking < 50) {
            sendVastEvent(mVast, TrackingEvent.MIDPOINT);
            mProgressTracking = 50;

        } else if (current_progress > 75 && mProgressTracking < 75) {
            sendVastEvent(mVast, TrackingEvent.THIRD_QUARTILE);
            mProgressTracking = 75;
        }
    }

    public void onMediaTimeout() {
        VastTimeoutEvent event = new VastTimeoutEvent();
        event.setDescriptor(mVast.getDescriptor());
        PlayerAdvertUtils.sendGaEvent(event);
    }

    public void onLoadMedia() {
        VastLoadingMediaEvent event = new VastLoadingMediaEvent();
        event.setDescriptor(mVast.getDescriptor());
        event.setMediaSource(mVast.getMediaFile());
        PlayerAdvertUtils.sendGaEvent(event);
    }

    /**
     * Sends one tracking request per callback URL, labelled with the event's internal name, then
     * one analytics event built from mVast.
     */
    public void sendVastEvent(Vast vast, TrackingEvent event) {
        List<String> eventUrls = vast.getEventCallbacks(event);
        for (String eventUrl : eventUrls) {
            Api.getInstance().trackEvent(eventUrl, event.getVastEventInternalName());
        }

        StandardVastEvent gaEvent = new StandardVastEvent();
        gaEvent.setVast(mVast);
        gaEvent.setEvent(event);
        PlayerAdvertUtils.sendGaEvent(gaEvent);
    }
}
