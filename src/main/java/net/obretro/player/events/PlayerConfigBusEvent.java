/*
 * Carries the outcome of obtaining a PlayerConfig. success() holds the config and failure() holds
 * null, so check success before reading config.
 */
package net.obretro.player.events;

import net.obretro.player.PlayerConfig;

public class PlayerConfigBusEvent {

    public final PlayerConfig config;
    public final boolean success;

    private PlayerConfigBusEvent(PlayerConfig config, boolean success) {
        this.config = config;
        this.success = success;
    }
    
    public static PlayerConfigBusEvent success(final PlayerConfig config) {
        return new PlayerConfigBusEvent(config, true);
    }
    
    public static PlayerConfigBusEvent failure() {
        return new PlayerConfigBusEvent(null, false);
    }
}
