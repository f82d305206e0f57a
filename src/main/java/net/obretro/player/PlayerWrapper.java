/*
 * Common interface for a player engine: callers set a data source and a surface, control playback,
 * query position, duration and buffering, and receive events through the listener passed to
 * setListener.
 */
package net.obretro.player;

import android.net.Uri;

import net.obretro.player.view.VideoSurfaceView;

public interface PlayerWrapper {
    boolean isPlaying();

    void prepare();

    void play();

    void pause();

    void seekTo(long position);

    void startSeekTo(long position);

    void setDataSource(Uri uri);

    void setHdEnabled(boolean hdEnabled);

    void setListener(PlayerWrapperEventListener eventListener);

    boolean isMediaTypeSupported(int mediaType);

    void setSurfaceView(VideoSurfaceView surface);

    void setAutoPlay(boolean autoPlay);

    void onSurfaceCreated();

    void onSurfaceDestroyed();

    long getCurrentPosition();

    long getDuration();

    int getBufferedPercentage();

    void release();

    interface PlayerWrapperEventListener {
        void onPlaybackStarted();
        void onPlaybackCompleted();
        void onBufferingStarted();
        void onBufferingEnded();
        /**
         * Errors carry a text description together with the exception that caused them.
         */
        void onError(String info, Exception exception);
    }
}
