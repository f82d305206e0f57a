/*
 * Reports each stage of loading a VAST ad as an analytics event. Every public method builds one
 * event, stamps it with the descriptor given at construction and passes it to
 * PlayerAdvertUtils.sendGaEvent. No state is kept beyond that descriptor, so the methods can be
 * called in any order and any number of times, and each call sends fresh events. The two timeout
 * methods differ in the fixed timeout value they report, and the second also sends a general
 * timeout event.
 */
package net.obretro.player.utils;

import net.obretro.api.player.Vast;
import net.obretro.player.advert.events.BrokenVastEvent;
import net.obretro.player.advert.events.VastLoadingStartedEvent;
import net.obretro.player.advert.events.VastLoadingTimeEvent;
import net.obretro.player.advert.events.VastLoadingTimeoutEvent;
import net.obretro.player.advert.events.VastMissingMediaEvent;
import net.obretro.player.advert.events.VastNoBannerEvent;
import net.obretro.player.advert.events.VastTimeoutEvent;

public class AdLoaderEventTracker {

    /**
     * Attached to every event this tracker sends; it is set once and never changed.
     */
    private final Vast.Descriptor mDescriptor;

    public AdLoaderEventTracker(Vast.Descriptor descriptor) {
        mDescriptor = descriptor;
    }

    public void onVastLoadingStarted() {
        VastLoadingStartedEvent event = new VastLoadingStartedEvent();
        event.setDescriptor(mDescriptor);
        PlayerAdvertUtils.sendGaEvent(event);
    }

    public void onVastLoadFinished(long loadingTime) {
        VastLoadingTimeEvent event = new VastLoadingTimeEvent();
        event.setDescriptor(mDescriptor);
        // The loading time is passed through unchanged, in whatever unit the caller measured it.
        event.setLoadingTime(loadingTime);
        PlayerAdvertUtils.sendGaEvent(event);
    }

    public void onBrokenVast() {
        BrokenVastEvent event = new BrokenVastEvent();
        event.setDescriptor(mDescriptor);
        PlayerAdvertUtils.sendGaEvent(event);
    }

    public void onEmptyVast() {
        VastNoBannerEvent event = new VastNoBannerEvent();
        event.setDescriptor(mDescriptor);
        PlayerAdvertUtils.sendGaEvent(event);
    }

    public void onMissingMedia() {
        VastMissingMediaEvent event = new VastMissingMediaEvent();
        event.setDescriptor(mDescriptor);
        PlayerAdvertUtils.sendGaEvent(event);
    }

    public void onFirstLoadingTimeout() {
        VastLoadingTimeoutEvent event = new VastLoadingTimeoutEvent();
        event.setDescriptor(mDescriptor);
        // This is a fixed value written into the event; nothing here reads it from the timer that
        // triggers the call.
        event.setTimeout(5000L);
        PlayerAdvertUtils.sendGaEvent(event);
    }

    public void onSecondLoadingTimeout() {
        VastLoadingTimeoutEvent event = new VastLoadingTimeoutEvent();
        event.setDescriptor(mDescriptor);
        event.setTimeout(10000L);
        PlayerAdvertUtils.sendGaEvent(event);

        // Besides the loading-timeout event carrying 10000, a general timeout event is sent, so
        // one call produces two analytics events.
        VastTimeoutEvent generalTimeoutEvent = new VastTimeoutEvent();
        generalTimeoutEvent.setDescriptor(mDescriptor);
        PlayerAdvertUtils.sendGaEvent(generalTimeoutEvent);
    }
}
