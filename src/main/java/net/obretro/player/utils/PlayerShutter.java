/*
 * Shows and hides a shutter view together with a progress view; hidden views use GONE, so they
 * give up their layout space.
 */
package net.obretro.player.utils;

import android.view.View;

public class PlayerShutter {

    private final View shutter;
    private final View progress;

    public PlayerShutter(View shutterView, View progressView) {
        this.shutter = shutterView;
        this.progress = progressView;
    }

    public void show() {
        shutter.setVisibility(View.VISIBLE);
        progress.setVisibility(View.VISIBLE);
    }

    public void setVisibility(boolean frame, boolean progress) {
        shutter.setVisibility(frame ? View.VISIBLE : View.GONE);
        this.progress.setVisibility(progress ? View.VISIBLE : View.GONE);
    }

    public void hide() {
        shutter.setVisibility(View.GONE);
        progress.setVisibility(View.GONE);
    }

    public void showFrame() {
        // Leaves the progress view as it is.
        shutter.setVisibility(View.VISIBLE);
    }

    public boolean isVisible() {
        // Looks at the shutter only, so the progress view's state does not affect the result.
        return shutter.getVisibility() == View.VISIBLE;
    }
}
