package net.obretro.player;

import android.widget.MediaController;

/**
 * Exposes a PlayerWrapper as the MediaPlayerControl a media controller drives. Positions and
 * durations are cut to int milliseconds, which covers about 24 days.
 */
public class WrapperMediaPlayerControl implements MediaController.MediaPlayerControl {

    private final PlayerWrapper mPlayer;

    public WrapperMediaPlayerControl(PlayerWrapper player) {
        mPlayer = player;
    }

    @Override
    public void start() {
        mPlayer.play();
    }

    @Override
    public void pause() {
        mPlayer.pause();
    }

    @Override
    public int getDuration() {
        // Narrowing cast: values past Integer.MAX_VALUE wrap to negative numbers, not clamp.
        return (int) mPlayer.getDuration();
    }

    @Override
    public int getCurrentPosition() {
        return (int) mPlayer.getCurrentPosition();
    }

    @Override
    public void seekTo(int position) {
        // The int position is widened to long milliseconds.
        mPlayer.seekTo(position);
    }

    @Override
    public boolean isPlaying() {
        return mPlayer.isPlaying();
    }

    @Override
    public int getBufferPercentage() {
        return mPlayer.getBufferedPercentage();
    }

    @Override
    public boolean canPause() {
        // Always true, so pause and both seek directions are offered for every stream.
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    /**
     * The wrapped players do not expose their audio session, so 0 (none) is reported.
     */
    @Override
    public int getAudioSessionId() {
        return 0;
    }
}
