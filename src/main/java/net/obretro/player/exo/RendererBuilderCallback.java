/*
 * Receives the result of a renderer build: either the video and audio renderers, or the exception
 * that stopped it.
 */
package net.obretro.player.exo;

import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;

public interface RendererBuilderCallback {

    void onRenderers(MediaCodecVideoTrackRenderer videoRenderer,
                     MediaCodecAudioTrackRenderer audioRenderer);

    void onRenderersError(Exception e);

}
