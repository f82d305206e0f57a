/*
 * Contract for events that turn themselves into analytics category, action and label values.
 */
package net.obretro.player.advert.events;

import net.obretro.utils.Analytics;

public interface GaEvent {
    Analytics.GaValues getValues();
}
