/*
 * Builds an analytics record for a blocked advert, with a fixed category, the advert type's name
 * as the action and an empty label. getValues calls check first, so setType must be called
 * beforehand or an IllegalStateException is thrown.
 */
package net.obretro.player.advert.events;

import net.obretro.api.player.Advert;
import net.obretro.utils.Analytics;

public class AdvertBlockEvent implements GaEvent {

    private Advert.Type type;

    private static final String GA_EVENT_CATEGORY = "adt_askRollblock";

    public void setType(Advert.Type type) {
        this.type = type;
    }

    @Override
    public Analytics.GaValues getValues() {
        check();

        Analytics.GaValues values = new Analytics.GaValues();
        values.category = GA_EVENT_CATEGORY;
        values.action = type.getName();
        values.label = "";

        return values;
    }

    private void check() {
        if (type == null) {
            throw new IllegalStateException(
                    "Set roll block type before sending this event.");
        }
    }

}
