/*
 * Drives the error overlay of a PlayerActivity, which is also a MediaActivity because it is passed
 * to setupViews. onError shows the retry controls. A retry click shows progress and asks the
 * activity to recover, and onRecover hides the overlay again.
 */
package net.obretro.player;

import android.view.View;

public class PlayerActivityErrorHelper extends PlayerErrorHelper {

    private final PlayerActivity mActivity;

    public PlayerActivityErrorHelper(PlayerActivity activity) {
        mActivity = activity;
        setupViews(activity);
    }

    public void onError(PlayerConfig config) {
        mToolbar.setTitle(null);
        mToolbar.setSubtitle(null);
        mToolbar.setVisibility(View.VISIBLE);
        mProgressView.setVisibility(View.GONE);
        mRetryGroup.setVisibility(View.VISIBLE);
        mRetryButton.setVisibility(View.VISIBLE);
        // Visible only for a non-null config whose getMediaUri is non-null, so a config built by
        // id alone hides it.
        mChangePlayerButton.setVisibility(config != null && config.hasMediaUri() ? View.VISIBLE : View.GONE);
    }

    public void onRecover() {
        mProgressView.setVisibility(View.GONE);
        mRetryGroup.setVisibility(View.GONE);
    }

    @Override
    protected void retry() {
        mProgressView.setVisibility(View.VISIBLE);
        // Hiding both buttons leaves nothing clickable while recovery runs, and onError shows them
        // again.
        mRetryButton.setVisibility(View.GONE);
        mChangePlayerButton.setVisibility(View.GONE);
        mActivity.recover();
    }

    @Override
    protected void openInExternalPlayer() {
        mActivity.openInExternalPlayer();
    }
}
