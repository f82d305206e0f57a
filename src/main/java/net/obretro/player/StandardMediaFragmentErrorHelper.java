/*
 * Drives the error overlay of a StandardMediaFragment's activity using the views inherited from
 * PlayerErrorHelper. onError clears the toolbar and shows the retry group, and onRecover restores
 * the title and hides it. The retry and external-player actions are forwarded to the fragment.
 */
package net.obretro.player;

import android.view.View;

public class StandardMediaFragmentErrorHelper extends PlayerErrorHelper {
    private final StandardMediaFragment mFragment;

    public StandardMediaFragmentErrorHelper(StandardMediaFragment fragment) {
        mFragment = fragment;
        // The fragment's activity must be a MediaActivity, or this cast throws.
        MediaActivity activity = (MediaActivity)mFragment.getActivity();

        setupViews(activity);
    }

    public void onError(PlayerConfig config) {
        mToolbar.setTitle(null);
        mToolbar.setSubtitle(null);

        mToolbar.setVisibility(View.VISIBLE);
        mProgressView.setVisibility(View.GONE);

        mRetryGroup.setVisibility(View.VISIBLE);
        mRetryButton.setVisibility(View.VISIBLE);
        // The change-player button appears only when a config with a media URI is present.
        mChangePlayerButton.setVisibility(config == null || ! config.hasMediaUri() ? View.GONE : View.VISIBLE);
    }

    public void onRecover(PlayerConfig config) {
        PlayerActivity.setupTitle(config, (MediaActivity)mFragment.getActivity());
        mProgressView.setVisibility(View.GONE);
        mRetryGroup.setVisibility(View.GONE);
    }

    @Override
    protected void retry() {
        mProgressView.setVisibility(View.VISIBLE);
        mRetryButton.setVisibility(View.GONE);
        mChangePlayerButton.setVisibility(View.GONE);
        mFragment.retry();
    }

    @Override
    protected void openInExternalPlayer() {
        mFragment.openInExternalPlayer();
    }
}
