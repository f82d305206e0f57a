/*
 * Drives the error and retry views for the TV activity. onError shows the toolbar and retry
 * controls and hides progress. retry swaps the retry button for progress and asks the activity to
 * recover, and onRecover hides progress and the retry group. The change-player button stays hidden
 * and openInExternalPlayer does nothing.
 */
package net.obretro.player;

import android.view.View;

public class TvActivityErrorHelper extends PlayerErrorHelper {

    private final TvActivity mActivity;

    public TvActivityErrorHelper(TvActivity activity) {
        mActivity = activity;
        setupViews(activity);
    }

    public void onError() {
        mToolbar.setTitle(null);
        mToolbar.setVisibility(View.VISIBLE);
        mProgressView.setVisibility(View.GONE);
        mRetryGroup.setVisibility(View.VISIBLE);
        mRetryButton.setVisibility(View.VISIBLE);
        mChangePlayerButton.setVisibility(View.GONE);
    }

    public void onRecover() {
        mProgressView.setVisibility(View.GONE);
        mRetryGroup.setVisibility(View.GONE);
    }

    @Override
    protected void retry() {
        mProgressView.setVisibility(View.VISIBLE);
        mRetryButton.setVisibility(View.GONE);

        // Progress is made visible before recovery starts, so the user sees feedback while the
        // activity works.
        mActivity.recover();
    }

    @Override
    protected void openInExternalPlayer() {
        // do nothing
    }
}
