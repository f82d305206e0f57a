/*
 * Base activity that wires up the shared player views when a subclass calls setupViews with its
 * layout: an optional toolbar as the action bar, a PlayerShutter built from the shutter view and
 * its progress bar, and the video surface. The getters return whatever setupViews found, so they
 * return null if called before it. The progress bar is also offered to fragments through
 * ProgressBarProvider.
 */
package net.obretro.player;

import android.graphics.PorterDuff;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ProgressBar;

import net.obretro.player.components.R;
import net.obretro.player.utils.PlayerShutter;
import net.obretro.player.utils.ProgressBarProvider;
import net.obretro.player.view.VideoSurfaceView;

public abstract class MediaActivity extends AppCompatActivity implements ProgressBarProvider {

    private PlayerShutter mShutter;
    private VideoSurfaceView mSurfaceView;
    private View mProgressBar;
    private Toolbar mToolbar;

    protected void setupViews(int layoutId) {
        setContentView(layoutId);

        // toolbar
        setupToolbar();

        // shutter
        View shutter = findViewById(R.id.shutter);
        mProgressBar = findViewById(R.id.shutter_progress);
        // The tint is applied only when the view is a ProgressBar, since other views have no
        // indeterminate drawable.
        if (mProgressBar instanceof ProgressBar) {
            int color = getResources().getColor(R.color.player_components__accent);
            ((ProgressBar) mProgressBar).getIndeterminateDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
        mShutter = new PlayerShutter(shutter, mProgressBar);

        mSurfaceView = ((VideoSurfaceView) findViewById(R.id.surface_view));
    }

    private void setupToolbar() {
        // action bar
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        // A layout without a toolbar is allowed; hasToolbar then returns false.
        if (mToolbar != null) {
            setSupportActionBar(mToolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    public VideoSurfaceView getSurfaceView() {
        return mSurfaceView;
    }

    public PlayerShutter getShutter() {
        return mShutter;
    }

    @Override
    public View getProgressView() {
        return mProgressBar;
    }

    public Toolbar getToolbar() {
        return mToolbar;
    }

    public boolean hasToolbar() {
        return mToolbar != null;
    }
}
