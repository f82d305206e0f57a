package kz.mobikino.app.testing;

import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Robolectric's SurfaceView never gets a surface; on a device the surface is created when the
 * view is attached to a window and the holder's callbacks hear surfaceCreated. This one does that.
 */
@Implements(SurfaceView.class)
public class SurfaceViewShadow extends ShadowSurfaceView {

    /**
     * One holder per view, so the callbacks added through getHolder() are the ones told.
     */
    private final Holder holder = new Holder();

    @Implementation
    @Override
    protected void onAttachedToWindow() {
        // A new surface on every attach. Texture name 0 is not tied to any GL context.
        holder.surface = new Surface(new SurfaceTexture(0));
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            // Only callbacks added before attaching hear surfaceCreated.
            callback.surfaceCreated(holder);
        }
    }

    @Implementation
    @Override
    protected SurfaceHolder getHolder() {
        return holder;
    }

    private static final class Holder extends FakeSurfaceHolder {
        private Surface surface;

        @Override
        public Surface getSurface() {
            return surface;
        }
    }
}
