/*
 * Pairs key1 and key2 strings per constant; CHROMECAST is the only one defined.
 */
package net.obretro.api;

public enum CustomApiKey {

    CHROMECAST("CHROMECAST_API_KEY", "_chromecast");

    public final String key1;
    public final String key2;

    CustomApiKey(String key1, String key2) {
        this.key1 = key1;
        this.key2 = key2;
    }

}
