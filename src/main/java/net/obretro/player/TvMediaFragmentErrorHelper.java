/*
 * Manages the error and retry views for the TV media fragment. On error it removes the fragment
 * shown in the tv container and shows the retry controls. retry shows progress and defers to the
 * fragment. openInExternalPlayer defers to it too, while onRecover restores the channel title and
 * hides the error views.
 */
package net.obretro.player;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import net.obretro.api.model.TvChannel;
import net.obretro.player.core.R;

public class TvMediaFragmentErrorHelper extends PlayerErrorHelper {

    private final TvMediaFragment mFragment;

    public TvMediaFragmentErrorHelper(TvMediaFragment fragment) {
        mFragment = fragment;
        // The cast assumes the fragment is hosted by a MediaActivity; any other host throws
        // ClassCastException.
        MediaActivity activity = (MediaActivity) mFragment.getActivity();
        setupViews(activity);
    }

    public void onError(TvChannel channel, PlayerConfig config) {
        removeTvContent();

        mToolbar.setTitle(null);
        mToolbar.setVisibility(View.VISIBLE);
        mProgressView.setVisibility(View.GONE);
        mRetryGroup.setVisibility(View.VISIBLE);
        mRetryButton.setVisibility(View.VISIBLE);

        // Change-player is offered only for a non-VOD channel whose config exists and has a media
        // URI; a null config hides it.
        if (!channel.isVod() && config != null && config.hasMediaUri()) {
            mChangePlayerButton.setVisibility(View.VISIBLE);
        } else {
            mChangePlayerButton.setVisibility(View.GONE);
        }
    }

    private void removeTvContent() {
        // Removes the content in the tv container and also pops the top back stack entry; nothing
        // happens if the container is empty.
        FragmentManager fm = mFragment.getFragmentManager();
        Fragment tvContent = fm.findFragmentById(R.id.tv);

        if (tvContent != null) {
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.remove(tvContent);
            transaction.commit();

            // pop the top back stack entry
            fm.popBackStack();
        }
    }

    public void onRecover(TvChannel channel) {
        mToolbar.setTitle(channel.getTitle());
        mProgressView.setVisibility(View.GONE);
        mRetryGroup.setVisibility(View.GONE);
    }

    @Override
    protected void retry() {
        mProgressView.setVisibility(View.VISIBLE);
        mRetryButton.setVisibility(View.GONE);
        // Both action buttons are hidden so they cannot be pressed again while the retry is in
        // progress.
        mChangePlayerButton.setVisibility(View.GONE);

        mFragment.retry();
    }

    @Override
    protected void openInExternalPlayer() {
        mFragment.openInExternalPlayer();
    }
}
