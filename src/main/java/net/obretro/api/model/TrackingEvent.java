/*
 * Maps each ad tracking event to its VAST event name and to an analytics event name. from resolves
 * a VAST name to a constant, and the two getters return either name. Entries declared with a null
 * analytics name, such as MUTE or FULLSCREEN, return null from getGoogleAnalyticsName.
 */
package net.obretro.api.model;

public enum TrackingEvent {

    IMPRESSION("Impression", "adt_impression"),
    CREATIVE_VIEW("creativeView", "adt_creativeView"),
    START("start", "adt_start"),
    FIRST_QUARTILE("firstQuartile", "adt_firstQuartile"),
    MIDPOINT("midpoint", "adt_midpoint"),
    THIRD_QUARTILE("thirdQuartile", "adt_thirdQuartile"),
    COMPLETE("complete", "adt_complete"),
    MUTE("mute", null),
    UNMUTE("unmute", null),
    CLOSE("close", "adt_close"),
    SKIP_AD("skipAd", "adt_skip"),
    ADD_CLICK("addClick", "adt_click"),
    PAUSE("pause", "adt_pause"),
    REWIND("rewind", "adt_rewind"),
    RESUME("resume", "adt_resume"),
    FULLSCREEN("fullscreen", null),
    EXPAND("expand", null),
    COLLAPSE("collapse", null),
    ACCEPT_INVITATION("acceptInvitation", "adt_acceptInvitation"),
    CLICK_THROUGH("ClickThrough", null),
    ERROR("Error", "adt_error");

    private final String vastInternalName;
    private final String googleAnalyticsName;

    TrackingEvent(String vastName, String analyticsName) {
        this.vastInternalName = vastName;
        this.googleAnalyticsName = analyticsName;
    }

    /**
     * Scans values() in declaration order and compares without regard to case, so "clickthrough"
     * and "ClickThrough" both give CLICK_THROUGH. An unknown or null name returns null instead of
     * throwing.
     */
    public static TrackingEvent from(String vastName) {
        TrackingEvent result = null;
        for (TrackingEvent e : values()) {
            if (e.vastInternalName.equalsIgnoreCase(vastName)) {
                result = e;
                break;
            }
        }
        return result;
    }

    /**
     * May be null; callers must check before using it as an analytics event name.
     */
    public String getGoogleAnalyticsName() {
        return googleAnalyticsName;
    }

    public String getVastEventInternalName() {
        return vastInternalName;
    }
}
