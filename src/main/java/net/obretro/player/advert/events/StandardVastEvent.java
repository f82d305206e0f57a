/*
 * Turns a VAST tracking event into analytics values. The category is the tracking event's
 * analytics name plus any descriptor tag, the action is the media file and the label is the
 * descriptor type. Both setVast and setEvent must be called before getValues, which otherwise
 * throws IllegalStateException.
 */
package net.obretro.player.advert.events;

import net.obretro.api.model.TrackingEvent;
import net.obretro.api.player.Vast;
import net.obretro.utils.Analytics;

public class StandardVastEvent implements GaEvent {

    private Vast vast;
    private TrackingEvent event;

    public void setVast(Vast vast) {
        this.vast = vast;
    }

    public void setEvent(TrackingEvent event) {
        this.event = event;
    }

    @Override
    public Analytics.GaValues getValues() {
        if (vast == null) {
            throw new IllegalStateException("Set VAST object before sending this event.");
        }
        if (event == null) {
            throw new IllegalStateException(
                    "Set original VAST event before sending this event to Google Analytics.");
        }
        return convert(vast, event);
    }

    private static Analytics.GaValues convert(Vast vast, TrackingEvent event) {
        String category = event.getGoogleAnalyticsName();
        Analytics.GaValues values;
        // A tracking event without an analytics name yields null instead of values, so callers of
        // getValues must handle a null result.
        if (category == null) {
            values = null;
        } else {
            if (vast.getDescriptor().hasTag()) {
                // The tag is appended with no separator, so name "a" and tag "b" give category
                // "ab".
                category = category + vast.getDescriptor().tag;
            }
            values = new Analytics.GaValues();
            values.category = category;
            values.action = vast.getMediaFile();
            values.label = vast.getDescriptor().getType();
        }
        return values;
    }

}
