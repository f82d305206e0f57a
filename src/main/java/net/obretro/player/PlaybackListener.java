/*
 * Callbacks for playback start with duration, pause, resume, progress, error codes, end and
 * next/previous; the nested provider lets activities supply one.
 */
package net.obretro.player;

public interface PlaybackListener {

    void onPlaybackStarted(long durationInMillis);
    void onPlaybackPaused();
    void onPlaybackResumed();
    void onPlaybackProgress(long position);
    void onPlaybackError(int error);
    void onPlaybackEnded();

    void onPlaybackNext();
    void onPlaybackPrevious();

    interface PlaybackListenerProvider {
        PlaybackListener getPlaybackListener();
    }
}
