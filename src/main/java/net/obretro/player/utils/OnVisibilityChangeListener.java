/*
 * Callback interface that reports whether something has become visible or hidden.
 */
package net.obretro.player.utils;

public interface OnVisibilityChangeListener {
    void onVisibilityChange(boolean isVisible);
}
