/*
 * Lets an object hand out the View used as its progress indicator.
 */
package net.obretro.player.utils;

import android.view.View;

public interface ProgressBarProvider {
    View getProgressView();
}
