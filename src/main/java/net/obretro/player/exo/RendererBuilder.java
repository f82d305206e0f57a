/*
 * Contract for building renderers; TYPE_VIDEO and TYPE_AUDIO index the RENDERER_COUNT renderers.
 */
package net.obretro.player.exo;

public interface RendererBuilder {

    int TYPE_VIDEO = 0;
    int TYPE_AUDIO = 1;
    int RENDERER_COUNT = 2;

    void buildRenderers(RendererBuilderCallback callback);

}
