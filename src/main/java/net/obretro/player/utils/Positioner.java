/*
 * Parcelable contract that remembers, forgets and fills state for a PlayerConfig and saves or
 * loads it through a Context.
 */
package net.obretro.player.utils;

import android.content.Context;
import android.os.Parcelable;

import net.obretro.player.PlayerConfig;

public interface Positioner extends Parcelable {

    void remember(PlayerConfig config);

    void forget(PlayerConfig config);

    void fill(PlayerConfig config);

    void save(Context context);

    void load(Context context);

    void clear();
}
