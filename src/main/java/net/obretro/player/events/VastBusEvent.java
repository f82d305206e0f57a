/*
 * Carries the outcome for an AdvertBlock. Unlike the other bus events, failure also keeps the
 * block, so receivers know which block failed.
 */
package net.obretro.player.events;

import net.obretro.player.advert.AdvertBlock;

public class VastBusEvent {

    public final AdvertBlock block;
    public final boolean success;

    private VastBusEvent(AdvertBlock block, boolean success) {
        this.block = block;
        this.success = success;
    }

    public static VastBusEvent success(AdvertBlock block) {
        return new VastBusEvent(block, true);
    }

    public static VastBusEvent failure(AdvertBlock block) {
        return new VastBusEvent(block, false);
    }
}
