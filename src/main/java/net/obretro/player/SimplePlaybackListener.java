package net.obretro.player;

/**
 * Simple implementation of {@link PlaybackListener} interface that does nothing in all it's methods.
 */
public class SimplePlaybackListener implements PlaybackListener {
    @Override
    public void onPlaybackStarted(long durationInMillis) {
        // do nothing
    }

    @Override
    public void onPlaybackProgress(long positionInMillis) {
        // do nothing
    }

    @Override
    public void onPlaybackPaused() {
        // do nothing
    }

    @Override
    public void onPlaybackResumed() {
        // do nothing
    }

    @Override
    public void onPlaybackEnded() {
        // do nothing
    }

    @Override
    public void onPlaybackNext() {
        // do nothing
    }

    @Override
    public void onPlaybackPrevious() {
        // do nothing
    }

    @Override
    public void onPlaybackError(int errorType) {
        // do nothing
    }
}
