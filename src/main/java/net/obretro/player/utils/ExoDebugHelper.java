package net.obretro.player.utils;

/**
 * Labels the state with its ExoPlayer name.
 */
public class ExoDebugHelper extends DebugHelper {
    @Override
    protected String formatPlayerState(int playbackState) {
        return "exo = "+ PlayerUtils.getExoPlayerState(playbackState);
    }
}
