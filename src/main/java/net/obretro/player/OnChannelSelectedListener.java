/*
 * Callback that receives a selected TvChannel.
 */
package net.obretro.player;

import net.obretro.api.model.TvChannel;

public interface OnChannelSelectedListener {
    void onChannelSelected(TvChannel tvChannel);
}
