/*
 * Contract for collecting watch statistics from a playback source attached through
 * PlaybackObservable, with player state and lifecycle callbacks.
 */
package net.obretro.player.utils;

import net.obretro.api.model.WatchStatInfo;

public interface WatchStatHelper {


    void attach(PlaybackObservable playbackObservable);

    void detach();

    WatchStatInfo getInfo();

    void onExoPlayerStateChanged(boolean playWhenReady, int playbackState);

    void onStart();

    void onStop();

    public interface PlaybackObservable {

        long getPosition();

        boolean isPlaying();

    }

}
