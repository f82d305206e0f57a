/*
 * Hosts TV playback: it loads a TvConfig for the channel id in the intent's PlayerConfig, then
 * adds a TvMediaFragment and moves TvPlaybackState from loading to playing. The channel list and
 * the schedule open as back-stack overlays in the tv slot. Choosing a channel removes the overlay
 * and, if the id differs, tells the media fragment to switch. Load failures move the state to
 * error and show TvActivityErrorHelper, and recover() loads again. Playback state and config are
 * saved across recreation, and favorite changes go through ApiFavoriteStateSaver, which reports
 * the results as toasts.
 */
package net.obretro.player;

import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import net.obretro.api.Api;
import net.obretro.api.ApiCallback;
import net.obretro.api.DataType;
import net.obretro.api.model.TvChannel;
import net.obretro.player.core.R;
import net.obretro.player.utils.AnalyticsHelper;
import net.obretro.player.utils.FavoriteStateManager;
import net.obretro.utils.Utils;

public class TvActivity extends MediaActivity implements FragmentManager.OnBackStackChangedListener,
        TvConfigLoader.TvConfigLoaderListener, OnChannelSelectedListener, FavoriteStateManager.FavoriteStateManagerProvider {
    /**
     * Keys for the saved instance state.
     */
    private static final String EXTRA_TV_CONFIG      = "extra_tv_config";
    private static final String EXTRA_PLAYBACK_STATE = "extra_playback_state";

    private TvConfig                mTvConfig;
    private TvPlaybackState         mPlaybackState;
    private TvActivityErrorHelper   mErrorHelper;
    /**
     * The onPause call cleans and drops this loader, and onResume starts a new one if the state is
     * still loading.
     */
    private TvConfigLoader          mTvLoader;
    private PlayerConfig            mConfig;

    private FavoriteStateManager    mFavoriteStateManager;
    private ApiFavoriteStateSaver   mFavoriteStateSaver;

    /**
     * Kept so that a new success toast can cancel the one still showing.
     */
    private Toast mToast;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Before Jelly Bean the title bar is removed before super.onCreate, because window
        // features must be requested before content is set, and fullscreen is added afterwards.
        if (!Utils.hasJellyBean()) {
            supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        super.onCreate(savedInstanceState);
        if (!Utils.hasJellyBean()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        mConfig = PlayerConfig.fromBundle(getIntent().getBundleExtra("extra_player_config"));

        // The saver is attached to the shared manager here and detached and cleaned in onDestroy.
        mFavoriteStateManager = FavoriteStateManager.getInstance();
        mFavoriteStateSaver = new ApiFavoriteStateSaver(this);
        mFavoriteStateManager.attachSaver(mFavoriteStateSaver);

        // A fresh start begins in the loading state; a restore brings back the saved state and
        // config, so onResume only reloads if the saved state was still loading.
        if (savedInstanceState == null) {
            mPlaybackState = new TvPlaybackState();
            changeStateTo(TvPlaybackState.STATE_LOADING);
        } else {
            mPlaybackState = savedInstanceState.getParcelable(EXTRA_PLAYBACK_STATE);
            mTvConfig = savedInstanceState.getParcelable(EXTRA_TV_CONFIG);
        }
        setupViews(R.layout.player_core__activity_tv);

        updateTitle();

        getSupportFragmentManager().addOnBackStackChangedListener(this);

        // Hardware volume keys control the media volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(EXTRA_PLAYBACK_STATE, mPlaybackState);
        outState.putParcelable(EXTRA_TV_CONFIG, mTvConfig);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mFavoriteStateManager.detachSaver();
        mFavoriteStateSaver.clean();

        getSupportFragmentManager().removeOnBackStackChangedListener(this);

        // The close event is sent only when the activity is really finishing, not when it is
        // recreated.
        if(isFinishing()){
            new AnalyticsHelper().onTvClose(getTvConfig());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Because onPause drops the loader, a load cut short by pausing starts again here; the
        // error state shows the error UI again.
        if (mPlaybackState.get() == TvPlaybackState.STATE_LOADING) {
            loadTvConfig();
        } else if (mPlaybackState.get() == TvPlaybackState.STATE_ERROR) {
            onError();
        }
    }

    public TvConfig getTvConfig() {
        return mTvConfig;
    }

    private void loadTvConfig() {
        mTvLoader = new TvConfigLoader();
        mTvLoader.load(mConfig.getId(), this);
    }

    private void attachTvContent() {
        final FragmentManager fm = getSupportFragmentManager();
        // After recreation the fragment manager restores the media fragment, so no second one is
        // added.
        if (fm.findFragmentById(R.id.content) == null) {
            changeStateTo(TvPlaybackState.STATE_PLAYING);

            final Fragment tv = TvMediaFragment.newInstance(mConfig.isCompatibilityMode());
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.add(R.id.content, tv);
            transaction.commit();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (mTvLoader != null) {
            mTvLoader.clean();
            mTvLoader = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;

            default:
                handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    private void updateTitle() {
        if (mConfig.hasTitle()) {
            setTitle(mConfig.getTitle());
        } else {
            setTitle(null);
        }
    }

    private void changeStateTo(int state) {
        mPlaybackState.changeTo(state);
    }

    /**
     * The helper is created once and reused until a successful load clears it.
     */
    private void onError() {
        changeStateTo(TvPlaybackState.STATE_ERROR);

        if (mErrorHelper == null) {
            mErrorHelper = new TvActivityErrorHelper(this);
        }
        mErrorHelper.onError();
    }

    @Override
    public void onTvConfigLoaded(TvConfig config) {
        // Any error UI is dismissed before the content is attached.
        if (mErrorHelper != null) {
            mErrorHelper.onRecover();
            mErrorHelper = null;
        }

        mTvConfig = config;
        attachTvContent();
    }

    @Override
    public void onTvConfigFailed() {
        onError();
    }

    void recover() {
        loadTvConfig();
    }

    public void onChannels() {
        final FragmentManager fm = getSupportFragmentManager();
        // Opens only when the tv slot is empty, so repeated calls do not stack overlays; mTvConfig
        // must already be loaded, or getChannel throws.
        if (fm.findFragmentById(R.id.tv) == null) {
            final Fragment channels = ChannelsFragment.newInstance(mTvConfig.getChannel());

            FragmentTransaction transaction = fm.beginTransaction();
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            transaction.replace(R.id.tv, channels).addToBackStack(null).commit();
        }
    }

    public void onSchedule() {
        final FragmentManager fm = getSupportFragmentManager();
        // Same rules as onChannels: an empty slot is required and mTvConfig must be non-null.
        if (fm.findFragmentById(R.id.tv) == null) {
            final Fragment schedule = ScheduleFragment.newInstance(mTvConfig.getChannel());

            FragmentTransaction transaction = fm.beginTransaction();
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            transaction.replace(R.id.tv, schedule).addToBackStack(null).commit();
        }
    }

    @Override
    public void onChannelSelected(TvChannel channel) {
        final FragmentManager fm = getSupportFragmentManager();
        final Fragment fragment = fm.findFragmentById(R.id.tv);
        // Does nothing unless an overlay is showing; the overlay is removed and its back-stack
        // entry popped.
        if (fragment != null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.remove(fragment).commit();
            getSupportFragmentManager().popBackStack();

            // Picking the channel that is already playing just closes the overlay.
            if (channel.getId() != mTvConfig.getChannelId()) {
                mTvConfig.selectChannel(channel);
                final Fragment content = fm.findFragmentById(R.id.content);
                if (content instanceof TvMediaFragment) {
                    ((TvMediaFragment)content).onChannelSelected();
                }
            }
        }
    }

    @Override
    public void onBackStackChanged() {
        // Once no overlay remains on the back stack, the playback controls are shown again.
        if (getSupportFragmentManager().getBackStackEntryCount() <= 0) {
            final FragmentManager fm = getSupportFragmentManager();
            final Fragment fragment = fm.findFragmentById(R.id.content);
            if (fragment instanceof TvMediaFragment) {
                ((TvMediaFragment)fragment).showControls();
            }
        }
    }

    @Override
    public FavoriteStateManager getFavoriteStateManager() {
        return mFavoriteStateManager;
    }

    private void onChannelFavoriteStateChangeSuccess(int channelId, boolean added) {
        final TvChannel channel = findChannel(channelId);

        final String message;
        // With a known channel the template names it; otherwise a generic added or removed text is
        // used.
        if (channel != null) {
            message = added
                    ? String.format(getString(R.string.player_components__favs_channel_added_template), channel.getTitle())
                    : String.format(getString(R.string.player_components__favs_channel_removed_template), channel.getTitle());
        } else {
            message = added
                    ? getString(R.string.player_components__favs_channel_added)
                    : getString(R.string.player_components__favs_channel_removed);
        }

        // The previous toast is cancelled so that rapid changes do not queue up messages.
        if (mToast != null) {
            mToast.cancel();
        }
        mToast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
        mToast.show();
    }

    private void onChannelFavoriteStateChangeFailure(int channelId, boolean added) {
        mToast = Toast.makeText(this, R.string.player_components__favs_error, Toast.LENGTH_SHORT);
        mToast.show();
    }

    /**
     * Linear search; returns null when no config is loaded yet or the id is absent.
     */
    private TvChannel findChannel(int channelId) {
        if (mTvConfig != null) {
            for (TvChannel channel : mTvConfig.getChannels()) {
                if (channel.getId() == channelId) {
                    return channel;
                }
            }
        }
        return null;
    }

    /**
     * Sends favorite changes through the Api and routes the results back to the activity; clean()
     * detaches the callback and drops the activity reference, which is why both callbacks check
     * for null.
     */
    private static class ApiFavoriteStateSaver implements FavoriteStateManager.FavoriteStateSaver {
        private ApiCallback     mCallback;
        private TvActivity      mActivity;

        public ApiFavoriteStateSaver(TvActivity activity) {
            mActivity = activity;
            setupCallback();
        }

        private void setupCallback() {
            // new Handler() binds to the looper of the calling thread, here the one running
            // onCreate.
            mCallback = new ApiCallback(new Handler(), true) {
                @Override
                public void onReceive(DataType dataType, Parcelable object, Bundle params) {
                    if (mActivity != null) {
                        // The request params carry the channel id under "video_id", and the data
                        // type tells an add from a remove.
                        final int channelId = params.getInt("video_id");
                        mActivity.onChannelFavoriteStateChangeSuccess(channelId,
                                dataType == DataType.TV_FAVORITE_ADD);
                    }
                }

                @Override
                public void onError(DataType dataType, int code, CharSequence message, Bundle params) {
                    if (mActivity != null) {
                        final int channelId = params.getInt("video_id");
                        mActivity.onChannelFavoriteStateChangeFailure(channelId,
                                dataType == DataType.TV_FAVORITE_ADD);
                    }
                }
            };
        }

        public void clean() {
            mCallback.detach();
            mActivity = null;
        }

        @Override
        public void addToFavorites(int channelId) {
            // Uses this saver's callback and asks for FAVORITES_TV to be invalidated after the add
            // request.
            Api.getInstance().withCallbacks(mCallback)
                    .invalidateByTypeAfter(DataType.FAVORITES_TV)
                    .addTvFavorite(channelId);
        }

        @Override
        public void removeFromFavorites(int channelId) {
            Api.getInstance().withCallbacks(mCallback)
                    .invalidateByTypeAfter(DataType.FAVORITES_TV)
                    .removeTvFavorite(channelId);
        }
    }
}
