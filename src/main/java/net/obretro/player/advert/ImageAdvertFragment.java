/*
 * Shows a static image advert from a Vast, given directly or taken from an AdvertBlock, and treats
 * display time as playback time. Glide loads the image; if it does not arrive within five seconds
 * the advert fails. Once it is ready, a time counter starts, a 50 ms loop updates the controller
 * and tracker, and a total timeout is armed. The advert ends when the counted position reaches the
 * Vast duration, or on close or skip; errors and timeouts go to onAdvertError. The host must be a
 * MediaActivity, and it supplies the listener if it implements the provider interface.
 */
package net.obretro.player.advert;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.lang.ref.WeakReference;

import net.obretro.api.player.Vast;
import net.obretro.player.MediaActivity;
import net.obretro.player.utils.AdPlaybackTimeCounter;
import net.obretro.player.utils.AdPlayerEventTracker;
import net.obretro.player.utils.AdvertController;
import net.obretro.player.utils.PlayerShutter;
import net.obretro.player.utils.external.SystemUiHelper;

public class ImageAdvertFragment extends Fragment {
    private static final boolean DEBUG = false;

    /**
     * Bundle keys; each factory sets either the block key or the Vast key, never both.
     */
    private static final String EXTRA_ROLLBLOCK = "extra_roll_block";
    private static final String EXTRA_VAST = "extra_vast";
    private static final String EXTRA_DEBUG = "extra_debug";

    /**
     * Handled by MessageHandler; onPause removes all three, and onPlaybackStarted re-arms the
     * update loop and total timeout.
     */
    private static final int MSG_CONTROLLER_UPDATE = 1;
    private static final long CONTROLLER_UPDATE_REPEAT_INTERVAL_IN_MILLIS = 50L;

    private static final int MSG_PREPARED_TIMEOUT_CHECK = 2;
    private static final long PREPARED_TIMEOUT_IN_MILLIS = 5000L;

    private static final int MSG_TOTAL_TIMEOUT_CHECK = 3;

    private Target<GlideDrawable> mImageTarget;

    private ImageView mImageView;
    private AdvertController mController;
    private VideoAdvertFragment.Controls mControls;

    /**
     * Measures how long the image has been shown and serves as the playback position; it is
     * stopped on pause and when state is saved.
     */
    private AdPlaybackTimeCounter mCounter;
    /**
     * Set once the image has loaded, so onResume restarts timing without reloading the image.
     */
    private boolean mIsPrepared;

    private View mProgressView;
    private PlayerShutter mShutter;

    private AdPlayerEventTracker mTracker;
    private SystemUiHelper mSystemUiHelper;

    private Handler mHandler;
    /**
     * Never null: a no-op listener is used until attached to a provider activity and again after
     * detach.
     */
    private AdvertListener mListener;

    private Vast mVast;
    private AdvertBlock mBlock;

    /**
     * Instances built this way have mBlock set; Vast-only instances leave it null, and the
     * listener then receives a null block.
     */
    public static ImageAdvertFragment newInstance(AdvertBlock block) {
        return newInstance(block, false);
    }

    public static ImageAdvertFragment newInstance(AdvertBlock block, boolean logsEnabled) {
        Bundle args = new Bundle();
        args.putParcelable(EXTRA_ROLLBLOCK, block);
        args.putBoolean(EXTRA_DEBUG, logsEnabled);

        ImageAdvertFragment f = new ImageAdvertFragment();
        f.setArguments(args);
        return f;
    }

    public static ImageAdvertFragment newInstance(Vast vast) {
        return newInstance(vast, false);
    }

    public static ImageAdvertFragment newInstance(Vast vast, boolean logsEnabled) {
        Bundle args = new Bundle();
        args.putParcelable(EXTRA_VAST, vast);
        args.putBoolean(EXTRA_DEBUG, logsEnabled);

        ImageAdvertFragment f = new ImageAdvertFragment();
        f.setArguments(args);
        return f;
    }

    public ImageAdvertFragment() {
        mListener = sDummyListener;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (activity instanceof AdvertListener.AdvertListenerProvider) {
            mListener = ((AdvertListener.AdvertListenerProvider) activity).getAdvertListener();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        mListener = sDummyListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A block argument takes precedence, and its advert's Vast is the one shown.
        if (getArguments().containsKey(EXTRA_ROLLBLOCK)) {
            mBlock = getArguments().getParcelable(EXTRA_ROLLBLOCK);
            mVast = mBlock.getAdvert().getVast();
        } else {
            mVast = getArguments().getParcelable(EXTRA_VAST);
        }

        mTracker = new AdPlayerEventTracker(mVast);
        mHandler = new MessageHandler(this);
        mCounter = new AdPlaybackTimeCounter();

        // Restoring the counter and tracker lets a recreated fragment keep the time already
        // counted.
        if (savedInstanceState != null) {
            mTracker.restoreState(savedInstanceState);
            mCounter.restoreState(savedInstanceState);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The counter is stopped before its state is saved; onResume restarts it through
        // onPlaybackStarted when the image is loaded.
        mCounter.stop();
        mCounter.saveState(outState);
        mTracker.saveState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.player_core__fragment_image_advert, container, false);

        mImageView = (ImageView) root.findViewById(R.id.ad_image);

        mController = new AdvertController();
        mController.setup(root, mVast, mBlock);
        mController.setListener(new AdvertControllerListener() {
            @Override
            public void onAdvertClosed() {
                mTracker.onClosed();
                mListener.onAdvertEnded(mBlock);
            }

            @Override
            public void onAdvertSkipped() {
                mTracker.onSkipped();
                mListener.onAdvertEnded(mBlock);
            }

            @Override
            public void onVisitAdvertiser() {
                mTracker.onAdvertiserVisited();
                String uriString = mVast.getAdvertiserUri();
                // A missing or empty advertiser address reaches the listener as a null Uri.
                Uri uri = TextUtils.isEmpty(uriString) ? null : Uri.parse(uriString);

                mListener.onVisitAdvertiser(mBlock, uri);
            }
        });

        // Casts the host to MediaActivity, so any other host throws ClassCastException here.
        MediaActivity activity = (MediaActivity) getActivity();
        if (activity.hasToolbar()) {
            activity.getToolbar().setVisibility(View.GONE);
        }

        mProgressView = activity.getProgressView();
        mShutter = activity.getShutter();

        setupSystemUiHelper();

        mControls = new VideoAdvertFragment.Controls();
        mControls.setup(root);
        // Controls stay hidden until onPlaybackStarted shows them.
        mControls.hide(); //hide controls, show on player prepared

        setupPlayer();

        return root;
    }

    private void setupSystemUiHelper() {
        // level 2, no flags
        mSystemUiHelper = new SystemUiHelper(getActivity(), SystemUiHelper.LEVEL_LEAN_BACK, 0);
        mSystemUiHelper.show();
    }

    private void setupPlayer() {
        mTracker.onLoadMedia();

        // Starts the image load, with the prepare timeout armed right after. Both callbacks return
        // false, so Glide still applies its own result handling to the view.
        mImageTarget = Glide.with(this)
                .load(mVast.getImageFile())
                .listener(new RequestListener<String, GlideDrawable>() {
                    @Override
                    public boolean onResourceReady(GlideDrawable resource, String model, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        onPlaybackStarted();
                        return false;
                    }

                    @Override
                    public boolean onException(Exception e, String model, Target<GlideDrawable> target, boolean isFirstResource) {
                        handleError();
                        return false;
                    }
                })
                .into(mImageView);

        mHandler.sendEmptyMessageDelayed(MSG_PREPARED_TIMEOUT_CHECK, PREPARED_TIMEOUT_IN_MILLIS);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Clearing the target cancels a load still in flight for the destroyed view.
        Glide.clear(mImageTarget);

        mController.setListener(null);
        mController = null;

        mSystemUiHelper.clean();
        mShutter = null;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (mIsPrepared) {
            onPlaybackStarted();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        mCounter.stop();
        // Removes the update loop and both timeouts so nothing fires while paused.
        mHandler.removeCallbacksAndMessages(null);

        mShutter.show();
    }

    private void handleError() {
        mTracker.onPlayerError();
        mListener.onAdvertError(mBlock, mCounter.getPosition());
    }

    private void onPlaybackStarted() {
        mIsPrepared = true;

        // The image has arrived, so the prepare timeout no longer applies.
        mHandler.removeMessages(MSG_PREPARED_TIMEOUT_CHECK);
        mTracker.onPlaybackStarted();

        mControls.show();
        mShutter.hide();
        mProgressView.setVisibility(View.GONE);

        mHandler.sendEmptyMessage(MSG_CONTROLLER_UPDATE);

        // The total allowance is twice the duration, minus the time already counted. Example: with
        // a 10000 ms duration and a counter interval of 4000, the timeout fires 16000 ms after
        // this call.
        long timeLeft = getTimeout() - mCounter.getInterval();
        mHandler.sendEmptyMessageDelayed(MSG_TOTAL_TIMEOUT_CHECK, timeLeft);
        mCounter.start();
    }

    /**
     * mController is null after onDestroyView, which ends the loop. Otherwise it reposts itself
     * every 50 ms until the position reaches the duration, then reports completion and the advert
     * end.
     */
    private void updateController() {
        if (mController != null) {
            long position = mCounter.getPosition();
            long duration = getDuration();

            mTracker.onProgress(position, duration);
            mController.update(position, duration);

            if (position < getDuration()) {
                mHandler.sendEmptyMessageDelayed(MSG_CONTROLLER_UPDATE, CONTROLLER_UPDATE_REPEAT_INTERVAL_IN_MILLIS);
            } else {
                mTracker.onPlayerComplete();
                mListener.onAdvertEnded(mBlock);
            }
        }
    }

    /**
     * Both the prepare timeout and the total timeout land here and are reported as an advert
     * error.
     */
    private void mediaTimeout() {
        mTracker.onMediaTimeout();

        handleError();
    }

    private long getDuration() {
        return mVast.getDuration();
    }

    private long getTimeout() {
        return mVast.getDuration() * 2;
    }

    /**
     * Holds the fragment weakly so delayed messages do not keep it alive; messages arriving after
     * it is collected are ignored.
     */
    private static class MessageHandler extends Handler {
        private final WeakReference<ImageAdvertFragment> mFragment;

        private MessageHandler(ImageAdvertFragment fragment) {
            mFragment = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            ImageAdvertFragment fragment = mFragment.get();

            if (fragment == null) {
                return;
            }

            switch (msg.what) {
                case MSG_CONTROLLER_UPDATE: {
                    fragment.updateController();
                    break;
                }
                case MSG_PREPARED_TIMEOUT_CHECK: {
                    fragment.mediaTimeout();
                    break;
                }
                case MSG_TOTAL_TIMEOUT_CHECK: {
                    fragment.mediaTimeout();
                    break;
                }
            }
        }
    }

    private static final AdvertListener sDummyListener = new SimpleAdvertListener();
    private static final String TAG = ImageAdvertFragment.class.getName();
}
