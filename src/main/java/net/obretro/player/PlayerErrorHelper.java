/*
 * Base class for error overlays on a MediaActivity. setupViews finds the toolbar, progress view
 * and retry group, and routes the retry and change-player button clicks to the abstract retry and
 * openInExternalPlayer that subclasses implement. Subclasses must call setupViews before using the
 * view fields, which stay null until then.
 */
package net.obretro.player;

import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewStub;

import net.obretro.player.core.R;

public abstract class PlayerErrorHelper {

    protected Toolbar mToolbar;
    protected View mProgressView;
    protected View mRetryGroup;
    protected View mRetryButton;
    protected View mChangePlayerButton;

    protected void setupViews(MediaActivity activity) {
        mToolbar = activity.getToolbar();
        mProgressView = activity.getProgressView();

        ViewStub stub = (ViewStub) activity.findViewById(R.id.stub_layout_error);
        // A ViewStub leaves the hierarchy once inflated, so on later setups the stub is missing
        // and the retry group is looked up by its own id.
        if (stub == null) {
            mRetryGroup = activity.findViewById(R.id.retry_group);
        } else {
            mRetryGroup = stub.inflate();
        }
        mRetryButton = mRetryGroup.findViewById(R.id.retry_button);
        mRetryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                retry();
            }
        });
        mChangePlayerButton = mRetryGroup.findViewById(R.id.change_player);
        mChangePlayerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openInExternalPlayer();
            }
        });
    }

    protected abstract void retry();

    protected abstract void openInExternalPlayer();
}
