/*
 * Carries the outcome of obtaining a start-screen AdvertBlock. failure() leaves block null, so
 * check success before reading block.
 */
package net.obretro.player.events;

import net.obretro.player.advert.AdvertBlock;

public class StartScreenBusEvent {

    public final AdvertBlock block;
    public final boolean success;

    private StartScreenBusEvent(AdvertBlock block, boolean success) {
        this.block = block;
        this.success = success;
    }

    public static StartScreenBusEvent success(final AdvertBlock block) {
        return new StartScreenBusEvent(block, true);
    }

    public static StartScreenBusEvent failure() {
        return new StartScreenBusEvent(null, false);
    }

}
