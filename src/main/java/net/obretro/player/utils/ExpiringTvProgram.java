/*
 * Immutable pairing of a non-null EPG program with an expiration time.
 */
package net.obretro.player.utils;

import net.obretro.api.model.epg.EpgProgram;

public class ExpiringTvProgram {
    private final EpgProgram mEpgProgram;
    private final long mExpirationTime;

    public ExpiringTvProgram(EpgProgram epgProgram, long expires) {
        if (epgProgram == null) {
            throw new IllegalArgumentException("EpgProgram must not be null.");
        }
        mEpgProgram = epgProgram;
        // The expiration value is stored unchecked, in whatever unit the caller uses.
        mExpirationTime = expires;
    }

    public EpgProgram getEpgProgram() {
        return mEpgProgram;
    }

    public long getExpirationTime() {
        return mExpirationTime;
    }
}
