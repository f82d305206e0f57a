/*
 * Plays a TV channel's stream inside TvActivity through a PlayerWrapper, which is either
 * SeltaRaHlsPlayer or AlphaExoPlayer depending on the compat argument. onResume checks mState and
 * either asks a TvStreamLoader for a PlayerConfig, shows the error again, or restarts playback;
 * onTvStreamLoaded stores the config and startPlayback builds a player on the activity's surface.
 * Player callbacks, loader results and delayed MessageHandler messages move mState between
 * loading, playback and error, and drive the error helper, the unsupported-content overlay,
 * control auto-hide and, for VOD channels, a timed pending action that reloads the stream. The
 * views are shared with the activity and only set in onActivityCreated, so most methods assume
 * that call has already run. mAutoPlay, mPlayerConfig and mPlayer are read and changed across
 * nearly every path.
 */
package net.obretro.player;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.SimpleDateFormat;

import net.obretro.api.kibana.KibanaUtils;
import net.obretro.api.model.TvChannel;
import net.obretro.api.model.epg.EpgProgram;
import net.obretro.player.compat.SeltaRaHlsPlayer;
import net.obretro.player.core.R;
import net.obretro.player.exo.AlphaExoPlayer;
import net.obretro.player.tv.DefaultTodayScheduleLoader;
import net.obretro.player.tv.PlayerPendingAction;
import net.obretro.player.tv.TodayScheduleLoader;
import net.obretro.player.tv.TvStreamLoader;
import net.obretro.player.utils.AnalyticsHelper;
import net.obretro.player.utils.ExpiringTvProgram;
import net.obretro.player.utils.FavoriteStateManager;
import net.obretro.player.utils.PendingTimerHelper;
import net.obretro.player.utils.PlayerShutter;
import net.obretro.player.utils.PlayerUtils;
import net.obretro.player.utils.ScheduleCache;
import net.obretro.player.utils.VodTimerHelper;
import net.obretro.player.utils.WatchStatHelper;
import net.obretro.player.utils.external.SystemUiHelper;
import net.obretro.player.view.TvMediaController;
import net.obretro.player.view.VideoSurfaceView;
import net.obretro.utils.Utils;
import net.obretro.view.FramedImageView;

public class TvMediaFragment extends MediaFragment implements TvStreamLoader.TvStreamLoaderListener,
        WatchStatHelper.PlaybackObservable,
        PlaybackSettingsFragment.OnPlayerConfigChangedListener,
        FragmentManager.OnBackStackChangedListener,
        TvMediaController.TvMediaControllerListener {

    private static final String TAG = TvMediaFragment.class.getName();
    private static final boolean DEBUG = false;

    /**
     * Argument key that newInstance writes and onCreate reads to choose the compat player over the
     * Exo-based one.
     */
    protected static final String EXTRA_COMPAT = "extra_compat";

    /**
     * Posted by showControls and handled by MessageHandler as a delayed hide; earlier copies are
     * removed before each post, so at most one hide is pending.
     */
    private static final int MESSAGE_HIDE_CONTROLS = 1;
    /**
     * Fires executePlayerPendingAction at the time the VOD pending action is due.
     */
    private static final int MESSAGE_VOD_CHANNEL_PENDING_ACTION = 2;

    /**
     * Milliseconds before controls hide on their own; 5000 means five seconds.
     */
    private static final int HIDE_CONTROLS_DELAY_DEFAULT = 5000;

    /**
     * Owned by the activity and set in onActivityCreated; this fragment registers as its holder
     * callback and passes surface events to the player.
     */
    protected VideoSurfaceView mSurfaceView;

    private ImageButton mPlayButton;
    private View mChannelSwitcherView;
    private View mToolBarShadowView;
    private Toolbar mToolBar;
    private FramedImageView mSwitcherLogoView;
    private View mGlobalProgressView;
    private TvMediaController mTvController;

    /**
     * The internal states are saved in onSaveInstanceState and restored in onCreate, and onResume
     * branches on them.
     */
    private static final int INTERNAL_STATE_LOADING = 1;
    private static final int INTERNAL_STATE_PLAYBACK = 2;
    private static final int INTERNAL_STATE_ERROR = 3;

    private static final String EXTRA_STATE = "extra_tv_state";
    private static final String EXTRA_PLAYER_CONFIG = "extra_player_config";

    private int mState;
    /**
     * Replaced on every loadStreamInternal call and cleaned when its result arrives or on pause;
     * for VOD channels, getCurrentProgram treats a non-null loader as a load in progress and does
     * not fetch a schedule.
     */
    private TvStreamLoader mTvStreamLoader;
    /**
     * Non-null only while a schedule load is running; both listener callbacks clean it and set it
     * back to null.
     */
    private TodayScheduleLoader mTodayScheduleLoader;
    private WatchStatHelper mStatWatcher;
    private PlayerShutter mShutter;

    /**
     * Null whenever no player exists; releasePlayer is the only place that clears it.
     */
    private PlayerWrapper mPlayer;
    /**
     * Null until the first stream loads, after which it survives recreation through saved state;
     * showSettings does nothing while it is null.
     */
    private PlayerConfig mPlayerConfig;

    private Handler mHandler;
    /**
     * Set by schedulePendingAction and dropped on pause and on channel change, so a stale action
     * never runs.
     */
    private PlayerPendingAction mPlayerPendingAction;
    private VodTimerHelper mCurrentTimeHelper;
    private PendingTimerHelper mPendingTimeHelper;

    /**
     * Both helpers are created on the first unsupported-content or error event and discarded when
     * playback starts.
     */
    private UnsupportedContentHelper mUnsupportedHelper;
    private TvMediaFragmentErrorHelper mErrorHelper;

    private TvConfig mTvConfig;

    private AnalyticsHelper mAnalytics = new AnalyticsHelper();

    private boolean mIsCompatibilityMode;
    /**
     * Cleared by audio focus loss or headset unplug and set again by the play button, focus gain,
     * channel change and pause; it decides the play button's visibility, the player's autoplay
     * flag, and whether taps and the delayed hide take effect.
     */
    private boolean mAutoPlay = true;

    private GestureDetectorCompat mDetector;
    private SystemUiHelper mSystemUiHelper;

    private FavoriteStateManager mFavoriteStateManager;

    private PlayerWrapper.PlayerWrapperEventListener mPlayerListener = new PlayerWrapper.PlayerWrapperEventListener() {
        @Override
        public void onPlaybackStarted() {

            // The error helper is told of recovery once and then dropped, so the next failure
            // builds a fresh one.
            if (mErrorHelper != null) {
                TvChannel channel = getTvConfig().getChannel();
                mErrorHelper.onRecover(channel);
                mErrorHelper = null;
            }

            if (mUnsupportedHelper != null) {
                mUnsupportedHelper.remove();
                mUnsupportedHelper = null;
            }

            // Video frames are now available, so the shutter covering the surface is removed.
            mShutter.hide();

            // Controls are not shown while the settings panel is open, so the two do not overlap.
            if (!isSettingsVisible()) {
                mSystemUiHelper.show();
                showControls();
            }

            mChannelSwitcherView.setVisibility(View.GONE);
            if (mStatWatcher != null) {
                mStatWatcher.onStart();
            }
        }

        @Override
        public void onPlaybackCompleted() {
            // A VOD channel reloads its stream with the placeholder flag when a program ends; a
            // live stream that ends is treated as an error.
            TvChannel channel = getTvConfig().getChannel();
            if (channel.isVod()) {
                loadStreamInternal(true);
            } else {
                TvMediaFragment.this.onError();
            }
        }

        @Override
        public void onBufferingStarted() {
            showGlobalProgress();
        }

        @Override
        public void onBufferingEnded() {
            // Hides the progress view directly, while buffering start goes through
            // showGlobalProgress, which suppresses it in the error state and while the play button
            // or switcher is visible.
            mGlobalProgressView.setVisibility(View.GONE);
        }

        @Override
        public void onError(String errorSource, Exception e) {
            // The error is logged under the event that matches the active player type before the
            // fragment enters its error state.
            if (mIsCompatibilityMode) {
                KibanaUtils.sendTvCompatPlayerErrorEvent(errorSource, e);
            } else {
                KibanaUtils.sendTvExoPlayerErrorEvent(errorSource, e);
            }
            TvMediaFragment.this.onError();
        }
    };

    private TodayScheduleLoader.TodayScheduleLoaderListener mTvScheduleEventListener = new TodayScheduleLoader.TodayScheduleLoaderListener() {
        @Override
        public void onTodayScheduleLoaded(TvChannel channel) {
            // The loader is released on both success and failure so that loadCurrentSchedule can
            // start a new one later.
            if (mTodayScheduleLoader != null) {
                mTodayScheduleLoader.clean();
                mTodayScheduleLoader = null;
            }

            // Results for a channel the user has already left are ignored.
            if (channel.getId() != getTvConfig().getChannel().getId()) {
                return;
            }

            // Controls are only refreshed when they are on screen and the cache now holds a valid,
            // non-gap program; showControls runs prepareControls again, which reads that program
            // from the cache, and it also restarts the hide timer.
            if (mTvController.isVisible()) {
                ExpiringTvProgram program = ScheduleCache.getInstance().getCurrentProgram(channel);
                if (program != null && program.getEpgProgram().isValid() && !program.getEpgProgram().isGap()) {
                    showControls();
                }
            }
        }

        @Override
        public void onTodayScheduleFailed(int error) {
            if (mTodayScheduleLoader != null) {
                mTodayScheduleLoader.clean();
                mTodayScheduleLoader = null;
            }
        }
    };

    private FavoriteStateManager.OnFavoriteStateChangedListener mFavoriteStateChangedListener = new FavoriteStateManager.OnFavoriteStateChangedListener() {
        @Override
        public void onFavoriteStateChanged(int channelId, boolean isFavorite) {
            // addListener is called again for each newly selected channel without removing earlier
            // registrations, so the id check keeps menu updates tied to the current channel.
            if (mTvConfig.getChannelId() == channelId) {
                invalidateFavsMenuItem();
            }
        }
    };

    public static TvMediaFragment newInstance(boolean compat) {
        Bundle args = new Bundle();
        args.putBoolean(EXTRA_COMPAT, compat);

        TvMediaFragment fragment = new TvMediaFragment();
        fragment.setArguments(args);

        return fragment;
    }

    private TvConfig getTvConfig() {
        return mTvConfig;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created first because later lifecycle steps post to and clear this handler.
        mHandler = new MessageHandler(this);

        // Needs the arguments that newInstance sets; a fragment built without them has no
        // arguments bundle.
        mIsCompatibilityMode = getArguments().getBoolean(EXTRA_COMPAT);

        // A fresh start begins loading, while a restored instance takes back its earlier state and
        // config, so onResume can restart a live channel without loading again.
        if (savedInstanceState == null) {
            mState = INTERNAL_STATE_LOADING;
        } else {
            mState = savedInstanceState.getInt(EXTRA_STATE);
            mPlayerConfig = savedInstanceState.getParcelable(EXTRA_PLAYER_CONFIG);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt(EXTRA_STATE, mState);
        outState.putParcelable(EXTRA_PLAYER_CONFIG, mPlayerConfig);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.player_core__fragment_tv,
                container, false);

        mToolBarShadowView = rootView.findViewById(R.id.toolbar_shadow);

        mChannelSwitcherView = rootView.findViewById(R.id.switcher);
        // Hidden at start; onChannelSelected shows it while a new channel loads, and it is hidden
        // again once playback starts.
        mChannelSwitcherView.setVisibility(View.GONE);

        mSwitcherLogoView = (FramedImageView) rootView.findViewById(R.id.channel_logo);

        String dateFormatPattern = getString(R.string.player_components__program_date_format_pattern);
        // The pattern comes from resources and formats program times in the controller.
        DateFormat currentProgramDateFormat = new SimpleDateFormat(dateFormatPattern);
        mTvController = (TvMediaController) rootView.findViewById(R.id.tv_controller);
        mTvController.setProgramDateFormat(currentProgramDateFormat);
        mTvController.setListener(this);
        // ACTION_DOWN calls showControls with delay 0, so no hide is scheduled while the finger is
        // down; ACTION_UP restarts the default timer and ACTION_CANCEL hides at once. Returning
        // true consumes every event, so the root view's tap detector does not see touches on the
        // controller.
        mTvController.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        showControls(0); // show forever until up event
                        break;
                    case MotionEvent.ACTION_UP:
                        showControls(); // hide after timeout
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        hideControls();
                        break;
                }
                return true;
            }
        });

        TextView currentTimeText = (TextView) rootView.findViewById(R.id.player_core__current_position);
        mCurrentTimeHelper = VodTimerHelper.create(currentTimeText);

        TextView pendingTimeText = (TextView) rootView.findViewById(R.id.player_core__current_pending_action);
        mPendingTimeHelper = PendingTimerHelper.create(pendingTimeText);

        mPlayButton = (ImageButton) rootView.findViewById(R.id.resume_play);
        // The play button counts as an explicit resume, so autoplay is set again before playback
        // is restored.
        mPlayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAutoPlay = true;
                resumePlaybackInternal();
            }
        });

        // Removed in onDestroyView; back-stack changes hide or show the controls around content
        // shown over the player.
        getFragmentManager().addOnBackStackChangedListener(this);

        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The host must be a TvActivity; the toolbar, shutter, progress view, surface and TvConfig
        // all belong to it.
        TvActivity activity = (TvActivity) getActivity();
        mToolBar = activity.getToolbar();
        mShutter = activity.getShutter();
        mGlobalProgressView = activity.getProgressView();

        mSurfaceView = activity.getSurfaceView();
        mSurfaceView.getHolder().addCallback(this);

        mTvConfig = activity.getTvConfig();
        mToolBar.setTitle(mTvConfig.getTitle());
        // Taps are detected on the surface's parent view, which acts as the player's root.
        setupSystemUiHelper((View) mSurfaceView.getParent());

        // Favourites work only when the activity supplies a manager; without one
        // mFavoriteStateManager stays null and the menu item is hidden.
        if (getActivity() instanceof FavoriteStateManager.FavoriteStateManagerProvider) {
            FavoriteStateManager.FavoriteStateManagerProvider provider =
                    (FavoriteStateManager.FavoriteStateManagerProvider) getActivity();
            mFavoriteStateManager = provider.getFavoriteStateManager();

            // The state of every channel is registered up front, so the menu can read it after any
            // channel switch.
            for (TvChannel tvChannel : mTvConfig.getChannels()) {
                mFavoriteStateManager.registerFavoriteState(tvChannel.getId(), tvChannel.isFavorite());
            }

            mFavoriteStateManager.addListener(mTvConfig.getChannelId(), mFavoriteStateChangedListener);
        }

        // Makes the fragment receive onCreateOptionsMenu, which adds the settings and favourites
        // items.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.player_core__settings, menu);

        MenuItem settingsItem = menu.findItem(R.id.action_settings);
        if (settingsItem != null) {
            settingsItem.setVisible(true);
        }

        MenuItem favoriteItem = menu.findItem(R.id.action_manage_favs);
        if (favoriteItem != null) {
            if (mFavoriteStateManager != null) {
                favoriteItem.setVisible(true);
                // The icon and title follow the stored favourite state of the current channel.
                boolean isInFavs = mFavoriteStateManager.getFavoriteState(getTvConfig().getChannelId());
                setupFavsMenuItem(favoriteItem, isInFavs);
            } else {
                favoriteItem.setVisible(false);
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        mTvController.onConfigurationChanged(newConfig);
    }

    /**
     * Reads the item from the toolbar's menu and returns quietly if the menu is not inflated yet.
     * The item is enabled only when enabling is asked for and PlaybackSettingsFragment reports
     * settings available for the current config.
     */
    private void setSettingsMenuEnabled(boolean enabled) {

        MenuItem settingsItem = mToolBar.getMenu().findItem(R.id.action_settings);
        if (settingsItem == null) {
            return;
        }

        settingsItem.setEnabled(enabled &&
                PlaybackSettingsFragment.isSettingsAvailable(getActivity(), mPlayerConfig));
    }

    /**
     * Any open settings panel is closed before the menu item is disabled, so no panel is left open
     * for a stream that is gone.
     */
    private void disableSettings() {

        if (isSettingsVisible()) {
            hideSettings();
        }

        setSettingsMenuEnabled(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.action_settings) {
            showSettings();
            return true;
        } else if (item.getItemId() == R.id.action_manage_favs) {
            toggleFavoriteState();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Flips the stored favourite state of the current channel.
     */
    private void toggleFavoriteState() {
        int channelId = getTvConfig().getChannelId();
        boolean isInFavs = mFavoriteStateManager.getFavoriteState(channelId);
        mFavoriteStateManager.setFavoriteState(channelId, !isInFavs);
    }

    private void invalidateFavsMenuItem() {

        MenuItem favoriteItem = mToolBar.getMenu().findItem(R.id.action_manage_favs);
        if (favoriteItem != null) {
            boolean isInFavs = mFavoriteStateManager.getFavoriteState(getTvConfig().getChannelId());
            setupFavsMenuItem(favoriteItem, isInFavs);
        }
    }

    /**
     * For example, isInFavs true gives the remove icon and the remove title, and false gives the
     * add ones.
     */
    private static void setupFavsMenuItem(MenuItem item, boolean isInFavs) {
        int iconResource = isInFavs ? R.drawable.player_components__ic_remove_from_favs_toolbar
                : R.drawable.player_components__ic_add_to_favs_toolbar;
        item.setIcon(iconResource);

        int menuStringResource = isInFavs ? R.string.player_components__favs_remove
                : R.string.player_components__favs_add;
        item.setTitle(menuStringResource);
    }

    private boolean isSettingsVisible() {

        // getFragmentManager can return null while detached, which counts as no settings shown.
        FragmentManager fm = getFragmentManager();
        return fm != null && PlaybackSettingsFragment.isSettingsVisible(fm);
    }

    private void showSettings() {

        // Does nothing until a PlayerConfig has loaded, since the settings are built from it.
        if (mPlayerConfig != null) {
            FragmentManager fm = getFragmentManager();
            Fragment settings = PlaybackSettingsFragment.newInstance(mPlayerConfig,
                    true, mTvConfig.getChannelId());
            PlaybackSettingsFragment.showSettings(fm, settings);
        }
    }

    private void hideSettings() {

        FragmentManager fm = getFragmentManager();
        PlaybackSettingsFragment.hideSettings(fm);
    }

    private void setupSystemUiHelper(View root) {

        GestureDetector.OnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {

            @Override
            public boolean onSingleTapUp(MotionEvent e) {

                return super.onSingleTapUp(e);
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {

                // Taps do nothing in the error state or while paused with the controller unlocked.
                // Otherwise a tap closes open settings, or, when no content sits on the back
                // stack, toggles the system UI, hiding the controls first if the UI is showing;
                // the visibility listener brings the controls back when the UI reappears.
                if (mState != INTERNAL_STATE_ERROR && (mAutoPlay || mTvController.isLocked())) {
                    if (isSettingsVisible()) {
                        hideSettings();
                    } else if (!isTvContentAttached()) {
                        if (mSystemUiHelper.isShowing()) {
                            hideControls();
                        }
                        mSystemUiHelper.toggle();
                    }
                }
                return true;
            }
        };

        mDetector = new GestureDetectorCompat(getActivity(), gestureListener);
        root.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // All touches on the root are passed to the detector and consumed, so only its tap
                // callbacks act on them.
                mDetector.onTouchEvent(event);
                return true;
            }
        });

        // Controls follow the system UI when it becomes visible, unless settings or back-stack
        // content cover the player.
        SystemUiHelper.OnVisibilityChangeListener listener = new SystemUiHelper.OnVisibilityChangeListener() {
            @Override
            public void onVisibilityChange(boolean isVisible) {

                if (isVisible && !isSettingsVisible() && !isTvContentAttached()) {
                    showControls();
                }
            }
        };
        // Jelly Bean and later use lean-back mode; older releases fall back to low profile.
        int level = Utils.hasJellyBean() ? SystemUiHelper.LEVEL_LEAN_BACK : SystemUiHelper.LEVEL_LOW_PROFILE;
        mSystemUiHelper = new SystemUiHelper(getActivity(), level, 0, listener);

        // On first setup the system UI and controls appear, unless content is already on the back
        // stack.
        if (!isTvContentAttached()) {
            mSystemUiHelper.show();
            showControls();
        }
    }

    public void showControls() {
        showControls(HIDE_CONTROLS_DELAY_DEFAULT);
    }

    /**
     * Does nothing while content is on the back stack or in the error state. Old hide messages are
     * removed so each call restarts the timer; delay 0 keeps controls until the next call, while
     * the default 5000 hides them five seconds later through hideControls(true).
     */
    private void showControls(int delay) {

        if (isTvContentAttached() || mState == INTERNAL_STATE_ERROR) {
            return;
        }

        mTvController.show();

        prepareControls();

        mHandler.removeMessages(MESSAGE_HIDE_CONTROLS);
        if (delay != 0) {
            Message message = mHandler.obtainMessage(MESSAGE_HIDE_CONTROLS);
            mHandler.sendMessageDelayed(message, delay);
        }
    }

    /**
     * Reads the current program from ScheduleCache, sets restart availability and the program on
     * the controller, then shows or hides the toolbar and play button depending on the lock state.
     */
    private void prepareControls() {
        TvChannel channel = getTvConfig().getChannel();

        ScheduleCache scheduleCache = ScheduleCache.getInstance();
        ExpiringTvProgram tvProgram = scheduleCache.getCurrentProgram(channel);

        boolean hasAvailableProgramRestart = isVodRestartAvailable(channel, tvProgram, mPlayerConfig);
        mTvController.setRestartAvailable(hasAvailableProgramRestart);

        EpgProgram program = getCurrentProgram(channel, tvProgram);
        mTvController.setProgram(program);
        mTvController.prepare();

        boolean isLocked = mTvController.isLocked();
        prepareControlsInternal(isLocked);
    }

    /**
     * Returns null for VOD in compat mode and for 3D configs. When the cache has no program it may
     * start a schedule load and returns null, with onTodayScheduleLoaded refreshing the controls
     * later; a cached program is returned only if it is valid and not a gap.
     */
    private EpgProgram getCurrentProgram(TvChannel channel, ExpiringTvProgram tvProgram) {

        EpgProgram program = null;

        if ((mIsCompatibilityMode && channel.isVod()) || (mPlayerConfig != null && mPlayerConfig.is3d())) {
            // don't try to load EPG for 3D channels
            return null;
        }

        if (tvProgram == null) {
            boolean needLoadSchedule = true;
            // For VOD, a stream load in progress skips the schedule fetch here.
            if (channel.isVod() && mTvStreamLoader != null) {
                needLoadSchedule = false;
            }
            if (needLoadSchedule) {
                loadCurrentSchedule(channel);
            }
        } else {
            EpgProgram currentProgram = tvProgram.getEpgProgram();
            if (currentProgram.isValid() && !currentProgram.isGap()) {
                program = currentProgram;
            }
        }

        return program;
    }

    /**
     * Locked hides the toolbar, its shadow and the play button. Unlocked shows the toolbar and
     * shows the play button only while paused, that is when mAutoPlay is false.
     */
    private void prepareControlsInternal(boolean isLocked) {
        if (isLocked) {
            if ((mToolBar != null) && (mToolBar.getVisibility() == View.VISIBLE)) {
                mToolBar.setVisibility(View.GONE);
                mToolBarShadowView.setVisibility(View.GONE);
            }
            mPlayButton.setVisibility(View.GONE);

        } else {
            if ((mToolBar != null) && (mToolBar.getVisibility() != View.VISIBLE)) {
                mToolBar.setVisibility(View.VISIBLE);
                mToolBarShadowView.setVisibility(View.VISIBLE);
            }
            mPlayButton.setVisibility(mAutoPlay ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Loads only for channels with an external id. A running load for the same channel is left
     * alone, while one for another channel is cleaned and replaced.
     */
    private void loadCurrentSchedule(TvChannel channel) {
        if (channel.hasExternalId()) {
            if ((mTodayScheduleLoader == null) || (mTodayScheduleLoader.getChannel().getId() != channel.getId())) {
                if (mTodayScheduleLoader != null) {
                    mTodayScheduleLoader.clean();
                }
                mTodayScheduleLoader = new DefaultTodayScheduleLoader();
                mTodayScheduleLoader.load(channel, mTvScheduleEventListener);
            }
        }
    }

    private void hideControls() {
        hideControls(false);
    }

    /**
     * The delayed path comes from MESSAGE_HIDE_CONTROLS; while paused and unlocked it does
     * nothing, so the play button stays reachable. Only the delayed path also hides the system UI;
     * an immediate hide leaves it as it is.
     */
    private void hideControls(boolean delayed) {
        if (delayed && !mAutoPlay && !mTvController.isLocked()) {
            return;
        }

        if (mToolBar != null && (mToolBar.getVisibility() == View.VISIBLE)) {
            mToolBar.setVisibility(View.GONE);
        }
        mPlayButton.setVisibility(View.GONE);
        mToolBarShadowView.setVisibility(View.GONE);
        mTvController.hide();
        if (delayed) {
            mSystemUiHelper.hide();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Detaches listeners and pending messages that point at views, and drops the
        // activity-owned views held here.
        mToolBar.setSubtitle(null);
        mTvController.setListener(null);
        getFragmentManager().removeOnBackStackChangedListener(this);
        mHandler.removeCallbacksAndMessages(null);
        mSystemUiHelper.clean();
        mGlobalProgressView = null;
        mShutter = null;

        if (mFavoriteStateManager != null) {
            mFavoriteStateManager.removeListener(mFavoriteStateChangedListener);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The schedule loader is cleaned here rather than in onPause, so a schedule load can
        // finish across a pause.
        if (mTodayScheduleLoader != null) {
            mTodayScheduleLoader.clean();
            mTodayScheduleLoader = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Focus changes reach onAudioFocusGained and onAudioFocusLost; focus is given up again in
        // onPause.
        getAudioManager().requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

        // Loading starts a stream load and error shows the error again. In the playback state, VOD
        // reloads because onPause dropped its pending action and timers, while a live channel
        // restarts from the saved mPlayerConfig.
        if (mState == INTERNAL_STATE_LOADING) {
            loadStream();

        } else if (mState == INTERNAL_STATE_ERROR) {
            onError();

        } else {
            TvChannel channel = getTvConfig().getChannel();
            if (channel.isVod()) {
                loadStream();

            } else {
                startPlayback();
            }
        }
    }

    private void loadStream() {
        loadStreamInternal(false);
    }

    /**
     * Marks the state as loading first. VOD in compat mode shows the unsupported overlay and
     * stops; otherwise any earlier overlay and loader are removed and a new loader gets the
     * current config, with the placeholder flag set when the call comes from a finished VOD
     * program.
     */
    private void loadStreamInternal(boolean isVodCompletion) {
        mState = INTERNAL_STATE_LOADING;

        TvChannel channel = getTvConfig().getChannel();
        if (channel.isVod() && mIsCompatibilityMode) {
            onUnsupportedVodChannel();
            return;
        }

        if (mUnsupportedHelper != null) {
            mUnsupportedHelper.remove();
            mUnsupportedHelper = null;
        }

        if (mTvStreamLoader != null) {
            mTvStreamLoader.clean();
            mTvStreamLoader = null;
        }

        mTvStreamLoader = new TvStreamLoader();
        mTvStreamLoader.config(mPlayerConfig);
        if (isVodCompletion) {
            mTvStreamLoader.placeholder();
        }
        mTvStreamLoader.load(channel, this);
    }

    /**
     * Sets the playback state so that onResume goes through loadStream for VOD or startPlayback
     * for live, and both route back here for the same content. The player is released and settings
     * disabled because nothing is playing.
     */
    private void showUnsupportedContentViews() {
        mState = INTERNAL_STATE_PLAYBACK;

        releasePlayer();
        disableSettings();

        // Showing the hidden system UI fires the visibility listener, which shows the controls; if
        // the UI is already visible the controls are shown directly.
        if (!mSystemUiHelper.isShowing()) {
            mSystemUiHelper.show();
        } else {
            showControls();
        }

        mShutter.setVisibility(true, false);
        mChannelSwitcherView.setVisibility(View.GONE);

        // One overlay is reused across repeated calls.
        if (mUnsupportedHelper == null) {
            mUnsupportedHelper = new UnsupportedContentHelper(this);
        }
    }

    private void onUnsupported3dContent() {
        showUnsupportedContentViews();
        mUnsupportedHelper.on3dContent();
    }

    private void onUnsupportedVodChannel() {
        showUnsupportedContentViews();
        mUnsupportedHelper.onVodChannel();
    }

    @Override
    public void onPause() {
        // Stops stats, cancels the stream load, drops the pending action and every queued message,
        // and releases the player. mAutoPlay is reset so that returning plays right away, and the
        // shutter and progress view cover the surface until playback starts again.
        super.onPause();

        if (mStatWatcher != null) {
            mStatWatcher.onStop();
            mStatWatcher.detach();
        }

        if (mTvStreamLoader != null) {
            mTvStreamLoader.clean();
            mTvStreamLoader = null;
        }

        mPlayerPendingAction = null;
        mHandler.removeCallbacksAndMessages(null);

        releasePlayer();

        mAutoPlay = true;
        mPlayButton.setVisibility(View.GONE);
        mCurrentTimeHelper.clean();
        mPendingTimeHelper.clean();

        getAudioManager().abandonAudioFocus(this);

        mShutter.setVisibility(true, false);
        // Runs after the play button is hidden, so the progress view shows unless the channel
        // switcher is visible.
        showGlobalProgress();
    }

    @Override
    public void onPreviousChannel() {
        // The selection changes before onChannelSelected reads the new channel; afterwards the
        // logo of the channel one further back is preloaded into Glide's disk cache for the next
        // switch.
        mAnalytics.onPreviousTvChannel(getTvConfig());

        getTvConfig().selectPreviousChannel(mIsCompatibilityMode);
        onChannelSelected();

        TvChannel previous = getTvConfig().getPreviousChannel(mIsCompatibilityMode);
        fetchTvChannelLogo(previous);
    }

    @Override
    public void onNextChannel() {
        // Mirrors onPreviousChannel in the other direction, preloading the logo of the channel
        // after the new one.
        mAnalytics.onNextTvChannel(getTvConfig());

        getTvConfig().selectNextChannel(mIsCompatibilityMode);
        onChannelSelected();

        TvChannel next = getTvConfig().getNextChannel(mIsCompatibilityMode);
        fetchTvChannelLogo(next);
    }

    @Override
    public void onChannels() {
        mAnalytics.onTvChannels(getTvConfig());

        // Controls and switcher are hidden before the activity shows the channel list on top of
        // the player.
        onAdditionalContent();
        if (getActivity() instanceof TvActivity) {
            ((TvActivity) getActivity()).onChannels();
        }
    }

    @Override
    public void onSchedule() {
        mAnalytics.onTvSchedule(getTvConfig());

        onAdditionalContent();
        if (getActivity() instanceof TvActivity) {
            ((TvActivity) getActivity()).onSchedule();
        }
    }

    /**
     * Builds a restart config for the current program's object id and opens it in PlayerActivity;
     * does nothing when no program is cached or it has no object id.
     */
    @Override
    public void onProgramRestart() {
        TvChannel channel = getTvConfig().getChannel();
        ScheduleCache scheduleCache = ScheduleCache.getInstance();
        ExpiringTvProgram program = scheduleCache.getCurrentProgram(channel);
        if (program != null && program.getEpgProgram().hasObjectId()) {
            int objectId = program.getEpgProgram().getObjectId();
            PlayerConfig.Builder builder = new PlayerConfig.Builder();
            builder.id(objectId)
                    .compat(mIsCompatibilityMode)
                    .restart();

            PlayerConfig playerConfig = builder.build();
            Intent intent = new Intent(getActivity(), PlayerActivity.class);
            intent.putExtra(EXTRA_PLAYER_CONFIG, playerConfig.asBundle());

            startActivity(intent);
        }
    }

    @Override
    public void onLockStateChanged(boolean isLocked) {
        prepareControlsInternal(isLocked);
    }

    /**
     * Expects TvConfig to already point at the new channel. Autoplay and all VOD pending-action
     * state are reset before the new stream loads.
     */
    void onChannelSelected() {
        mAutoPlay = true;
        mHandler.removeMessages(MESSAGE_VOD_CHANNEL_PENDING_ACTION);
        mCurrentTimeHelper.clean();
        mPendingTimeHelper.clean();
        mPlayerPendingAction = null;

        TvChannel channel = getTvConfig().getChannel();
        // The switcher is shown for every channel except VOD in compat mode, which gets the
        // unsupported overlay instead.
        if (!mIsCompatibilityMode || !channel.isVod()) {
            if (mChannelSwitcherView.getVisibility() != View.VISIBLE) {
                mChannelSwitcherView.setVisibility(View.VISIBLE);
            }
        }

        loadStream();

        String logoUrl = channel.getLogoUrl();
        // With no logo URL, the pending Glide request is cleared so an older logo cannot land on
        // the view, and a placeholder background is shown.
        if (TextUtils.isEmpty(logoUrl)) {
            Glide.clear(mSwitcherLogoView);
            mSwitcherLogoView.setImageDrawable(null);
            mSwitcherLogoView.setBackgroundResource(R.drawable.player_components__state_view_nine);
        } else {
            mSwitcherLogoView.setBackgroundResource(0);
            Glide.with(getContext()).load(logoUrl).dontAnimate().into(mSwitcherLogoView);
        }

        mPlayButton.setVisibility(View.GONE);
        mToolBar.setTitle(channel.getTitle());
        disableSettings();

        // Registers the listener for the new channel id and refreshes the favourites item to its
        // state.
        if (mFavoriteStateManager != null) {
            mFavoriteStateManager.addListener(mTvConfig.getChannelId(), mFavoriteStateChangedListener);
            invalidateFavsMenuItem();
        }

        showControls();
    }

    /**
     * Warms Glide's disk cache with the source image; nothing is shown.
     */
    private void fetchTvChannelLogo(TvChannel channel) {
        String logoUrl = channel.getLogoUrl();
        if (!TextUtils.isEmpty(logoUrl)) {
            Glide.with(this).load(logoUrl)
                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                    .preload();
        }
    }

    /**
     * True only for a VOD channel whose cached program is valid, not a gap and has an object id
     * equal to the config id, with a non-3D config. For example, config id 42 and program object
     * 42 give true, while program object 43 after the next program starts gives false.
     */
    private static boolean isVodRestartAvailable(TvChannel channel, ExpiringTvProgram tvProgram,
                                                 PlayerConfig playerConfig) {
        boolean hasProgramObject = false;
        if (channel.isVod() && tvProgram != null) {
            EpgProgram program = tvProgram.getEpgProgram();
            if (program.hasObjectId() && program.isValid() && !program.isGap() && playerConfig != null
                    && playerConfig.getId() == program.getObjectId() && !playerConfig.is3d()) {
                hasProgramObject = true;
            }
        }
        return hasProgramObject;
    }

    /**
     * Cancels any pending auto-hide, hides controls at once and hides the switcher while other
     * content covers the player.
     */
    private void onAdditionalContent() {
        mHandler.removeMessages(MESSAGE_HIDE_CONTROLS);
        hideControls(false);
        mChannelSwitcherView.setVisibility(View.GONE);
    }

    /**
     * Needs a non-null mPlayerConfig. 3D content goes to the unsupported overlay; otherwise, when
     * a player already exists, the shutter keeps its last frame while the old player is released.
     * The source, autoplay, HD, surface, listener and start position are all set before prepare,
     * and stats attach after it.
     */
    private void startPlayback() {
        if (mPlayerConfig.is3d()) {
            onUnsupported3dContent();
        } else {
            if (mPlayer != null) {
                mShutter.showFrame();
            }

            releasePlayer();

            mState = INTERNAL_STATE_PLAYBACK;
            setSettingsMenuEnabled(true);
            mPlayer = createPlayer();
            mPlayer.setDataSource(mPlayerConfig.getMediaUri());
            mPlayer.setAutoPlay(mAutoPlay);
            mPlayer.setHdEnabled(isHdEnabled());
            mPlayer.setSurfaceView(mSurfaceView);
            mPlayer.setListener(mPlayerListener);

            if (mPlayerConfig.hasPosition()) {
                mPlayer.startSeekTo(mPlayerConfig.getPosition());
            }

            TvChannel channel = getTvConfig().getChannel();
            if (channel.isVod()) {
                // The position display is set up only for VOD channels.
                mCurrentTimeHelper.setup(mPlayer, mPlayerConfig.isLive());
            }

            mPlayer.prepare();

            TvChannel tvChannel = getTvConfig().getChannel();
            mStatWatcher = PlayerUtils.createTvChannelWatchStatHelper(mPlayerConfig, tvChannel);
            mStatWatcher.attach(this);

            mAnalytics.onTvStart(getTvConfig());
        }
    }

    /**
     * The compat player takes the surface view directly, while the Exo-based one is built from
     * this fragment.
     */
    private PlayerWrapper createPlayer() {
        return mIsCompatibilityMode
                ? new SeltaRaHlsPlayer(mSurfaceView)
                : new AlphaExoPlayer(this);
    }

    /**
     * Stats are stopped and detached before the player is released.
     */
    private void releasePlayer() {
        if (mStatWatcher != null) {
            mStatWatcher.onStop();
            mStatWatcher.detach();
        }
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
    }

    /**
     * Surface lifecycle is passed on only while a player exists.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (mPlayer != null) {
            mPlayer.onSurfaceCreated();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (mPlayer != null) {
            mPlayer.onSurfaceDestroyed();
        }
    }

    /**
     * Player and loader callbacks may come off the main thread; those are posted to the UI thread,
     * and dropped if the fragment has no activity.
     */
    private void onError() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            onErrorInternal();
        } else if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onErrorInternal();
                }
            });
        }
    }

    /**
     * Sets the error state and clears every queued message, timer and player. Controls, switcher
     * and play button are hidden, and the system UI is kept visible for the error views.
     */
    private void onErrorInternal() {
        mState = INTERNAL_STATE_ERROR;
        mHandler.removeCallbacksAndMessages(null);

        mCurrentTimeHelper.clean();
        mPendingTimeHelper.clean();
        releasePlayer();
        disableSettings();

        if (!mSystemUiHelper.isShowing()) {
            mSystemUiHelper.show();
        }

        mTvController.hide();
        mChannelSwitcherView.setVisibility(View.GONE);
        mPlayButton.setVisibility(View.GONE);

        // One helper is reused across repeated errors until playback starts again.
        if (mErrorHelper == null) {
            mErrorHelper = new TvMediaFragmentErrorHelper(this);
        }

        TvChannel channel = getTvConfig().getChannel();
        mErrorHelper.onError(channel, mPlayerConfig);
    }

    /**
     * Releases the player first so that loadStream's result starts playback fresh.
     */
    void retry() {
        releasePlayer();
        loadStream();
    }

    void openInExternalPlayer() {
        PlayerUtils.showSelectExternalPlayerDialog(getActivity(),
                getFragmentManager(), mPlayerConfig.getMediaUri());
    }

    /**
     * Runs the action due now and reloads the stream for the content it leads to.
     */
    private void executePlayerPendingAction() {
        if (mPlayerPendingAction != null) {
            mPlayerPendingAction.execute();
            loadStream();
        }
    }

    /**
     * Any back-stack entry counts as content covering the player.
     */
    private boolean isTvContentAttached() {

        return getFragmentManager().getBackStackEntryCount() > 0;
    }

    /**
     * Fixed answers given to the watch statistics: always playing, and position -1.
     */
    @Override
    public boolean isPlaying() {
        return true;
    }

    @Override
    public long getPosition() {
        return -1;
    }

    /**
     * Not shown in the error state, nor while the play button or channel switcher is visible.
     */
    private void showGlobalProgress() {
        if (mState == INTERNAL_STATE_ERROR) {
            return;
        }

        if ((mPlayButton.getVisibility() != View.VISIBLE) &&
                (mChannelSwitcherView.getVisibility() != View.VISIBLE)) {
            mGlobalProgressView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onTvStreamLoaded(TvChannel channel, PlayerConfig config,
                                 PlayerPendingAction pendingAction) {

        // The loader is done, so it is released before any checks.
        if (mTvStreamLoader != null) {
            mTvStreamLoader.clean();
            mTvStreamLoader = null;
        }

        TvChannel current = getTvConfig().getChannel();
        // Results for a channel that is no longer current are dropped.
        if (current.getId() != channel.getId()) {
            return;
        }

        if (channel.isVod()) {
            if (pendingAction == null) {
                throw new IllegalStateException("TV channel with VOD objects " +
                        "must provide pending action.");
            }

            // A stale action means the loaded stream is already out of date, so loading runs again
            // instead of playing.
            if (pendingAction.isStale()) {
                loadStream();
                return;
            }

            schedulePendingAction(pendingAction);
        }

        // Playback starts only when there is no player or config, or when the stream id changes; a
        // reload that returns the same id, as after VOD completion, keeps the running player.
        if (mPlayer == null || mPlayerConfig == null ||
                mPlayerConfig.getId() != config.getId()) {
            mPlayerConfig = config;
            startPlayback();
        }
    }

    /**
     * The delay is the trigger time minus now; for example a trigger 60000 ms ahead fires in 60
     * seconds, and Handler treats a negative delay as zero, so a past trigger fires at once.
     */
    private void schedulePendingAction(PlayerPendingAction action) {
        mPlayerPendingAction = action;
        mPendingTimeHelper.setup(mPlayerPendingAction);

        long timeToAction = action.getTriggerTime() - System.currentTimeMillis();
        mHandler.removeMessages(MESSAGE_VOD_CHANNEL_PENDING_ACTION);
        mHandler.sendEmptyMessageDelayed(MESSAGE_VOD_CHANNEL_PENDING_ACTION, timeToAction);
    }

    @Override
    public void onTvStreamFailed(TvChannel channel, int error) {
        // Failures for other channels are ignored.
        if (getTvConfig().getChannelId() == channel.getId()) {
            onError();
        }
    }

    @Override
    public void onBitrateChanged(int bitrate) {
    }

    @Override
    public void onAudioTrackChanged(int audioTrackIndex) {
    }

    @Override
    public void onSubtitleChanged(int subtitleIndex) {
    }

    @Override
    public void onRestart() {
    }

    @Override
    public void onBackStackChanged() {

        FragmentManager fm = getFragmentManager();
        // An empty back stack means the player is uncovered again, so controls return; any entry
        // hides them.
        if (fm.getBackStackEntryCount() == 0) {
            showControls();
        } else {
            onAdditionalContent();
        }
    }

    @Override
    protected void onAudioFocusGained() {
        // Focus changes are ignored in the error state; otherwise gaining focus resumes and losing
        // it pauses, with mAutoPlay recording the choice.
        if (mState != INTERNAL_STATE_ERROR) {
            mAutoPlay = true;
            resumePlaybackInternal();
        }
    }

    @Override
    protected void onAudioFocusLost() {
        if (mState != INTERNAL_STATE_ERROR) {
            mAutoPlay = false;
            pausePlaybackInternal();
        }
    }

    @Override
    public void onHeadsetUnplugged() {
        if (mState != INTERNAL_STATE_ERROR) {
            mAutoPlay = false;
            pausePlaybackInternal();
        }
    }

    /**
     * VOD always releases the player and reloads, because the stream is tied to the pending
     * action. A live channel with a player resumes it, and one whose player was released, as
     * compat pause does, is rebuilt in the playback state with the progress view shown.
     */
    private void resumePlaybackInternal() {
        mPlayButton.setVisibility(View.GONE);
        if (mTvController.isVisible()) {
            showControls();
        }

        TvChannel channel = getTvConfig().getChannel();
        if (channel.isVod()) {
            releasePlayer();
            loadStream();

        } else if (mPlayer != null) {
            mPlayer.play();

            if (mStatWatcher != null) {
                mStatWatcher.onStart();
            }

        } else if (mState == INTERNAL_STATE_PLAYBACK) {
            mGlobalProgressView.setVisibility(View.VISIBLE);
            startPlayback();
        }
    }

    /**
     * Cancels the VOD action timer, removes covering content and unlocks the controller, so the
     * controls and play button can appear. The compat player is released, leaving its last frame
     * on the shutter, while the Exo-based player is only paused.
     */
    private void pausePlaybackInternal() {
        mHandler.removeMessages(MESSAGE_VOD_CHANNEL_PENDING_ACTION);

        removeTvContent();

        if (mTvController.isLocked()) {
            mTvController.unlock();
        }
        if (!mSystemUiHelper.isShowing()) {
            mSystemUiHelper.show();
        } else {
            showControls();
        }

        TvChannel channel = getTvConfig().getChannel();
        if (channel.isVod()) {
            mPendingTimeHelper.clean();
        }

        mGlobalProgressView.setVisibility(View.GONE);
        mChannelSwitcherView.setVisibility(View.GONE);

        if (mIsCompatibilityMode) {
            mShutter.showFrame();
            releasePlayer();

        } else if (mPlayer != null) {
            mPlayer.pause();
            if (mStatWatcher != null) {
                mStatWatcher.onStop();
            }
        }
    }

    /**
     * Removes the fragment in R.id.tv and pops the back stack, with this fragment's back-stack
     * listener detached while both are issued.
     */
    private void removeTvContent() {

        FragmentManager fm = getFragmentManager();
        Fragment tvContent = fm.findFragmentById(R.id.tv);
        if (tvContent != null) {
            getFragmentManager().removeOnBackStackChangedListener(this);
            FragmentTransaction ft = fm.beginTransaction();
            ft.remove(tvContent);
            ft.commit();

            fm.popBackStack();
            getFragmentManager().addOnBackStackChangedListener(this);
        }
    }

    /**
     * Overlay telling the user that the content cannot be played here; it shares the activity's
     * views.
     */
    public static class UnsupportedContentHelper {

        private final TvMediaFragment mFragment;
        private TextView mMessageView;
        private View mUnsupportedGroup;

        public UnsupportedContentHelper(TvMediaFragment fragment) {
            mFragment = fragment;
            setupViews(mFragment.getActivity());
        }

        private void setupViews(Activity activity) {

            // The first use inflates the stub, which replaces it in the hierarchy; later uses find
            // the inflated group by its own id.
            ViewStub stub = (ViewStub) activity.findViewById(R.id.stub_compat_unsupported);
            if (stub == null) {
                mUnsupportedGroup = activity.findViewById(R.id.compat_unsupported);
            } else {
                mUnsupportedGroup = stub.inflate();
            }

            mMessageView = (TextView) mUnsupportedGroup.findViewById(R.id.message_text);
        }

        public void on3dContent() {
            mMessageView.setText(R.string.player_core__3d_channel_unsupported);
            mMessageView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.player_core__ic_3d_channel, 0, 0);
            mUnsupportedGroup.setVisibility(View.VISIBLE);
        }

        public void onVodChannel() {
            mMessageView.setText(R.string.player_core__compat_player_unsupported_in_vod_channels_ics);
            mMessageView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.player_core__vod_channel_logo, 0, 0);
            mUnsupportedGroup.setVisibility(View.VISIBLE);
        }

        public void remove() {
            mUnsupportedGroup.setVisibility(View.GONE);
        }
    }

    /**
     * Holds the fragment through a WeakReference so that queued messages do not keep it alive;
     * messages that arrive after it is collected are dropped.
     */
    private static class MessageHandler extends Handler {

        private final WeakReference<TvMediaFragment> mFragment;

        private MessageHandler(TvMediaFragment fragment) {
            mFragment = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            TvMediaFragment fragment = mFragment.get();
            if (fragment != null) {
                switch (msg.what) {
                    case MESSAGE_HIDE_CONTROLS:
                        fragment.hideControls(true);
                        break;
                    case MESSAGE_VOD_CHANNEL_PENDING_ACTION:
                        fragment.executePlayerPendingAction();
                        break;
                }
            }
        }
    }
}
