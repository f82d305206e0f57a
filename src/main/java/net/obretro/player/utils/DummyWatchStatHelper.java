/*
 * WatchStatHelper that ignores every playback event and sends no reports. getInfo() returns null,
 * so callers must handle a missing info.
 */
package net.obretro.player.utils;

import net.obretro.api.model.WatchStatInfo;

public class DummyWatchStatHelper implements WatchStatHelper {

    @Override
    public void attach(PlaybackObservable observable) {
        // do nothing
    }

    @Override
    public void detach() {
        // do nothing
    }

    @Override
    public void onStart() {
        // do nothing
    }

    @Override
    public void onStop() {
        // do nothing
    }

    @Override
    public void onExoPlayerStateChanged(boolean playWhenReady, int playbackState) {
        // do nothing
    }

    @Override
    public WatchStatInfo getInfo() {
        return null;
    }
}
