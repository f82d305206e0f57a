/*
 * Runs video playback inside a MediaActivity, using the activity's surface view, toolbar, progress
 * view and shutter, and wiring a CustomMediaController and a SystemUiHelper to them. A player is
 * built in onResume (through setupPlayer) and released in onPause. State that must survive
 * recreation goes through the saved-instance bundle: config, position, autoplay flag, internal
 * state, lock flag and audio track. An internal state value (playback, reload or error) picks what
 * onResume does and blocks media keys and taps while in error. Player and stream-loader callbacks
 * lead back into the same fragment. A weak-referencing Handler drives position polling, debounced
 * audio-track changes and delayed player setup in compatibility mode.
 */
package net.obretro.player;

import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v7.widget.Toolbar;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;

import net.obretro.api.kibana.KibanaUtils;
import net.obretro.api.model.VideoStream;
import net.obretro.api.model.WatchStatInfo;
import net.obretro.player.compat.SeltaRaHlsPlayer;
import net.obretro.player.core.R;
import net.obretro.player.exo.AlphaExoPlayer;
import net.obretro.player.utils.PlayerShutter;
import net.obretro.player.utils.PlayerUtils;
import net.obretro.player.utils.WatchStatHelper;
import net.obretro.player.utils.external.SystemUiHelper;
import net.obretro.player.view.CustomMediaController;
import net.obretro.player.view.VideoSurfaceView;
import net.obretro.utils.Utils;

/**
 * Besides media playback, this fragment watches the back stack to hide or show controls, reports
 * to a WatchStatHelper, and takes bitrate, audio-track and subtitle choices from
 * PlaybackSettingsFragment.
 */
public class StandardMediaFragment extends MediaFragment implements
        WatchStatHelper.PlaybackObservable, FragmentManager.OnBackStackChangedListener,
        PlaybackSettingsFragment.OnPlayerConfigChangedListener {

    private static final String TAG = StandardMediaFragment.class.getName();
    private static final boolean DEBUG = false;

    /**
     * These keys serve both the newInstance arguments and the saved-instance bundle.
     * EXTRA_SCALE_TYPE is written in onSaveInstanceState but read back in onCreateView rather than
     * onCreate.
     */
    private static final String EXTRA_PLAYER_CONFIG = "extra_player_config";
    private static final String EXTRA_DEBUG = "extra_debug";

    private static final String EXTRA_ADVERT_LABELS = "extra_advert_labels";

    private static final String EXTRA_POSITION = "extra_position";
    private static final String EXTRA_AUTO_PLAY = "extra_auto_play";
    private static final String EXTRA_SCALE_TYPE = "extra_scale_type";

    private static final String EXTRA_INTERNAL_STATE = "extra_internal_state";
    private static final String EXTRA_INTERNAL_IS_CONTROLS_LOCKED = "extra_internal_is_controls_locked";
    private static final String EXTRA_LAST_SELECTED_AUDIOTRACK_INDEX = "extra_last_selected_audio_track_index";

    /**
     * Period between position polls in notifyPositionChange, which re-posts itself with this delay
     * until releasePlayer clears the handler.
     */
    private static final long POSITION_UPDATE_INTERVAL = 500;

    private PlayerConfig mConfig;
    private double[] mAdvertLabels;
    private boolean mDebug;

    protected VideoSurfaceView mSurfaceView;
    private PlayerShutter mShutter;

    private View mProgressView;
    private CustomMediaController mMediaController;

    private Toolbar mToolBar;
    private View mToolBarShadowView;

    private PlayerWrapper mPlayer;

    private View mSurfaceRootView;
    private SystemUiHelper mSystemUiHelper;
    private GestureDetectorCompat mDetector;

    /**
     * Position held while no player exists. It comes from the config or the saved bundle in
     * onCreate, and releasePlayer refreshes it from the player for non-live media only.
     */
    private long mPlayerPosition;
    /**
     * Last position passed to onPlaybackProgress, so unchanged positions are not reported again.
     * It starts at 0.
     */
    private long mCachedPlayerPosition;
    /**
     * Whether the next player starts playing by itself. Pausing, resuming, media keys and the
     * audio-focus result in setupPlayer all rewrite it.
     */
    private boolean mAutoPlay = true;
    private int mScaleType;
    private boolean mIsControlsLocked;
    /**
     * Saved and restored with the instance state, but only written in compatibility mode by
     * onAudioTrackChanged. -1 means no track has been picked.
     */
    private int mLastSelectedAudioTrack = -1;

    private StandardMediaFragmentErrorHelper mErrorHelper;
    /**
     * Holds one of the three INTERNAL_STATE values below. onResume branches on it, and the
     * media-key, focus and tap handlers do nothing while it is INTERNAL_STATE_ERROR.
     */
    private int mInternalState;
    private static final int INTERNAL_STATE_PLAYBACK = 1;
    private static final int INTERNAL_STATE_RELOAD = 2;
    private static final int INTERNAL_STATE_ERROR = 3;

    /**
     * Message codes for MessageHandler. The two delays below are in milliseconds, as Handler's
     * delayed-send methods expect.
     */
    private static final int MSG_POSITION_UPDATE = 1;
    private static final int MSG_CONFIG_CHANGE = 2;
    private static final int MSG_PLAYER_SETUP = 3;

    private static final long CONFIG_CHANGE_DELAY_IN_MILLIS = 1000;
    private static final long PLAYER_SETUP_DELAY_IN_MILLIS = 1000;

    private StreamLoader mStreamLoader;
    private Handler mHandler;
    private WatchStatHelper mStatWatcher;

    /**
     * Receives callbacks from whichever PlayerWrapper createPlayer built. setupPlayer installs it
     * through setListener.
     */
    private PlayerWrapper.PlayerWrapperEventListener mPlayerListener = new PlayerWrapper.PlayerWrapperEventListener() {
        @Override
        public void onPlaybackStarted() {
            // The state is set before the null check, so a later onResume rebuilds the player even
            // if this callback arrives after release.
            mInternalState = INTERNAL_STATE_PLAYBACK;
            if (mPlayer != null) {
                getPlaybackListener().onPlaybackStarted(mPlayer.getDuration());

                // An error helper exists only after an error. A successful start tells it about
                // the recovery and drops it, so the next error creates a fresh one.
                if (mErrorHelper != null) {
                    mErrorHelper.onRecover(mConfig);
                    mErrorHelper = null;
                }

                setSettingsMenuEnabled(true);
                mShutter.hide();

                // Controls and system UI appear only when the settings panel is not open over the
                // video.
                if (!isSettingsVisible()) {
                    mMediaController.show();
                    mSystemUiHelper.show();
                }
                // Starts the position polling loop. releasePlayer ends it by removing all handler
                // messages.
                mHandler.sendEmptyMessage(MSG_POSITION_UPDATE);

                if (mStatWatcher != null) {
                    mStatWatcher.onStart();
                }
            }
        }

        @Override
        public void onPlaybackCompleted() {
            getPlaybackListener().onPlaybackEnded();
        }

        @Override
        public void onBufferingStarted() {
            mProgressView.setVisibility(View.VISIBLE);
        }

        @Override
        public void onBufferingEnded() {
            mProgressView.setVisibility(View.GONE);
        }

        @Override
        public void onError(String src, Exception e) {
            // The failure is reported to a different event depending on which player type is
            // running. It is then routed through onError, which can hop to the UI thread.
            if (mConfig.isCompatibilityMode()) {
                KibanaUtils.sendVodCompatPlayerErrorEvent(src, e);
            } else {
                KibanaUtils.sendVodExoPlayerErrorEvent(src, e);
            }
            StandardMediaFragment.this.onError();
        }
    };

    private StreamLoader.StreamLoaderEventListener mStreamListener =
            new StreamLoader.StreamLoaderEventListener() {
                @Override
                public void onStreamLoaded(VideoStream stream) {
                    // Loaded streams whose id does not match the current config are ignored. A
                    // match stores the new URL and rebuilds the player.
                    if (mConfig.getId() == stream.getId()) {
                        mConfig.setMediaUri(stream.getUrl());
                        onPlayerConfigChangedInternal();
                    }
                }

                @Override
                public void onStreamFailed(int streamId, int error) {
                    StandardMediaFragment.this.onError();
                }
            };

    /**
     * The shorter overloads pass null advert labels and false for the lock and debug flags.
     */
    public static StandardMediaFragment newInstance(PlayerConfig config) {
        return newInstance(config, null, false, false);
    }

    public static StandardMediaFragment newInstance(PlayerConfig config, boolean isControlsLocked,
                                                    boolean debug) {
        return newInstance(config, null, isControlsLocked, debug);
    }

    public static StandardMediaFragment newInstance(PlayerConfig config, double[] labels, boolean isControlsLocked) {
        return newInstance(config, labels, isControlsLocked, false);
    }

    public static StandardMediaFragment newInstance(PlayerConfig config, double[] labels, boolean isControlsLocked,
                                                    boolean debug) {
        // The config is read back from these arguments only on a fresh create. After recreation
        // the saved bundle is used instead.
        Bundle args = new Bundle();
        args.putParcelable(EXTRA_PLAYER_CONFIG, config);
        args.putDoubleArray(EXTRA_ADVERT_LABELS, labels);
        args.putBoolean(EXTRA_INTERNAL_IS_CONTROLS_LOCKED, isControlsLocked);
        args.putBoolean(EXTRA_DEBUG, debug);

        StandardMediaFragment fragment = new StandardMediaFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // The debug flag is always taken from the arguments, because it is not part of the saved
        // state.
        mDebug = getArguments().getBoolean(EXTRA_DEBUG);
        // The handler is created here so that it exists before onResume and the player callbacks
        // use it.
        mHandler = new StandardMediaFragment.MessageHandler(this);

        PlayerConfig config;
        if (savedInstanceState == null) {
            config = getArguments().getParcelable(EXTRA_PLAYER_CONFIG);
            mAdvertLabels = getArguments().getDoubleArray(EXTRA_ADVERT_LABELS);
            mIsControlsLocked = getArguments().getBoolean(EXTRA_INTERNAL_IS_CONTROLS_LOCKED);

            // A start position from the config applies only to non-live media. Live playback keeps
            // position 0 and so never seeks.
            if (config.hasPosition() && !config.isLive()) {
                mPlayerPosition = config.getPosition();
            }
            mInternalState = INTERNAL_STATE_PLAYBACK;

        } else {
            // Restoring from the bundle. The scale type is not restored here; onCreateView reads
            // it.
            config = savedInstanceState.getParcelable(EXTRA_PLAYER_CONFIG);
            mPlayerPosition = savedInstanceState.getLong(EXTRA_POSITION);
            mAutoPlay = savedInstanceState.getBoolean(EXTRA_AUTO_PLAY);
            mAdvertLabels = savedInstanceState.getDoubleArray(EXTRA_ADVERT_LABELS);

            mInternalState = savedInstanceState.getInt(EXTRA_INTERNAL_STATE);
            mIsControlsLocked = savedInstanceState.getBoolean(EXTRA_INTERNAL_IS_CONTROLS_LOCKED);
            mLastSelectedAudioTrack = savedInstanceState.getInt(EXTRA_LAST_SELECTED_AUDIOTRACK_INDEX);
        }

        mConfig = config;
        // Built from whichever config won above. onResume and onPause call it without a null
        // check.
        mStatWatcher = PlayerUtils.createWatchStatHelper(mConfig);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putParcelable(EXTRA_PLAYER_CONFIG, mConfig);
        // In onPause, releasePlayer refreshes this value before release, except for live media.
        outState.putLong(EXTRA_POSITION, mPlayerPosition);
        outState.putBoolean(EXTRA_AUTO_PLAY, mAutoPlay);
        outState.putInt(EXTRA_SCALE_TYPE, mScaleType);
        outState.putDoubleArray(EXTRA_ADVERT_LABELS, mAdvertLabels);

        outState.putInt(EXTRA_INTERNAL_STATE, mInternalState);
        outState.putBoolean(EXTRA_INTERNAL_IS_CONTROLS_LOCKED, mIsControlsLocked);
        outState.putInt(EXTRA_LAST_SELECTED_AUDIOTRACK_INDEX, mLastSelectedAudioTrack);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mStatWatcher = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Only the controller anchor and toolbar shadow come from this layout. The other views
        // belong to the host, and the cast requires a MediaActivity host.
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.player_core__fragment_content, container, false);

        MediaActivity activity = (MediaActivity) getActivity();
        mToolBar = activity.getToolbar();
        mToolBarShadowView = rootView.findViewById(R.id.toolbar_shadow);
        // The shadow copies the toolbar's visibility so that the two start out in step. The
        // controller listeners keep them paired after that.
        if (mToolBar.getVisibility() != mToolBarShadowView.getVisibility()) {
            mToolBarShadowView.setVisibility(mToolBar.getVisibility());
        }

        mProgressView = activity.getProgressView();
        mShutter = activity.getShutter();
        mSurfaceView = activity.getSurfaceView();
        // Falls back to scale type 1 when there is no saved state or the key is missing.
        mScaleType = savedInstanceState != null ? savedInstanceState.getInt(EXTRA_SCALE_TYPE, 1)
                : 1;

        // Surface create and destroy events reach this fragment and are passed on to the current
        // player.
        mSurfaceView.getHolder().addCallback(this);
        setupMediaController(rootView);
        // Taps are caught on the surface's parent view, not on the fragment's own layout.
        setupSystemUiHelper((View) mSurfaceView.getParent());
        // Paired with the removal in onDestroyView.
        getFragmentManager().addOnBackStackChangedListener(this);

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.player_core__settings, menu);

        final MenuItem settings = menu.findItem(R.id.action_settings);
        if (settings != null) {
            // The settings entry is hidden in compatibility mode. The favourites entry is always
            // hidden in this fragment.
            settings.setVisible(!mConfig.isCompatibilityMode());
        }
        final MenuItem addRemoveFavs = menu.findItem(R.id.action_manage_favs);
        if (addRemoveFavs != null) {
            addRemoveFavs.setVisible(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the settings item is handled here. Every other item goes to the superclass, whose
        // result is returned.
        boolean result = true;
        if (item.getItemId() == R.id.action_settings) {
            showSettings();
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    private void showPlaybackControls() {
        // Controls are never shown while in the error state, and show() is skipped if they are
        // already visible.
        if (mInternalState != INTERNAL_STATE_ERROR && !mMediaController.isShowing()) {
            mMediaController.show();
        }
    }

    private void hidePlaybackControls() {
        if (mMediaController.isShowing()) {
            mMediaController.hide();
        }
    }

    private boolean isSettingsVisible() {
        // Returns false once the fragment is detached and has no FragmentManager.
        FragmentManager fm = getFragmentManager();
        return fm != null && PlaybackSettingsFragment.isSettingsVisible(fm);
    }

    private void showSettings() {
        FragmentManager fm = getFragmentManager();
        Fragment fragment = PlaybackSettingsFragment.newInstance(mConfig, mConfig.isLive());
        PlaybackSettingsFragment.showSettings(fm, fragment);
    }

    private void hideSettings() {
        FragmentManager fm = getFragmentManager();
        PlaybackSettingsFragment.hideSettings(fm);
    }

    @Override
    public void onBackStackChanged() {
        FragmentManager fm = getFragmentManager();
        // Any back-stack entry (such as the settings panel) hides the controls. An empty stack
        // shows them again, subject to the error check in showPlaybackControls.
        if (fm.getBackStackEntryCount() == 0) {
            showPlaybackControls();
        } else {
            hidePlaybackControls();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Recreate the media controller for the new configuration
        reattachMediaController();
    }

    private void reattachMediaController() {
        // The visibility is read before the old controller is cleaned and dropped, so that the new
        // one can be shown again to match.
        boolean isControlsShowing = mMediaController.isShowing();

        mMediaController.clean();
        mMediaController = null;

        setupMediaController((ViewGroup) getView());
        // A new controller is bound to the player only if one exists. Without a player,
        // setupPlayer binds it later through prepareMediaController.
        if (mPlayer != null) {
            prepareMediaController();
            if (isControlsShowing && !isSettingsVisible()) {
                showPlaybackControls();
            }
        }
    }

    private void setupMediaController(ViewGroup rootView) {
        // A new controller is built from the current config and lock flag. Prev and next listeners
        // are set only when the config has a previous or next item.
        mMediaController = new CustomMediaController(getActivity(), !mConfig.isLive());
        mMediaController.setLocked(mIsControlsLocked);
        mMediaController.setAdvertPositions(mAdvertLabels);

        View.OnClickListener prev = null;
        if (mConfig.hasPrevious()) {
            prev = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getPlaybackListener().onPlaybackPrevious();
                }
            };
        }

        View.OnClickListener next = null;
        if (mConfig.hasNext()) {
            next = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getPlaybackListener().onPlaybackNext();
                }
            };
        }

        if (prev != null || next != null) {
            mMediaController.setPrevNextListeners(prev, next);
        }

        mMediaController.setOnVisibilityChangeListener(
                new CustomMediaController.OnMediaControllerVisibilityChangeListener() {
                    @Override
                    public void onShown(boolean isControlsLocked) {
                        // While controls are locked, showing them does not bring the toolbar back.
                        // onUnlock does that instead.
                        if (!isControlsLocked &&
                                mToolBar != null && mToolBar.getVisibility() != View.VISIBLE) {
                            mToolBar.setVisibility(View.VISIBLE);
                            mToolBarShadowView.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onHidden(boolean isTimeout) {
                        if (mToolBar != null && mToolBar.getVisibility() == View.VISIBLE) {
                            mToolBar.setVisibility(View.GONE);
                            mToolBarShadowView.setVisibility(View.GONE);
                        }

                        // Only a timeout-driven hide also hides the system UI. Other hides leave
                        // it visible.
                        if (isTimeout) {
                            mSystemUiHelper.hide();
                        }
                    }

                    @Override
                    public void onLock() {
                        // The lock flag is kept in the fragment so that it survives recreation
                        // through the saved state and is applied again in setupMediaController.
                        mIsControlsLocked = true;
                        if (mToolBar != null && mToolBar.getVisibility() == View.VISIBLE) {
                            mToolBar.setVisibility(View.GONE);
                            mToolBarShadowView.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onUnlock() {
                        mIsControlsLocked = false;
                        if (mToolBar != null && mToolBar.getVisibility() != View.VISIBLE) {
                            mToolBar.setVisibility(View.VISIBLE);
                            mToolBarShadowView.setVisibility(View.VISIBLE);
                        }
                    }
                });
        mMediaController.setAnchorView(rootView);
    }

    private void prepareMediaController() {
        // Wraps the player so that the user's play and pause taps also keep audio focus, watch
        // stats, the playback listener and mAutoPlay in step. Scale type goes straight to the
        // surface view, and a forced completion takes the same path as a natural one.
        mMediaController.setMediaPlayer(new CustomPlayerControl(mPlayer) {
            @Override
            public void start() {
                super.start();
                getAudioManager().requestAudioFocus(StandardMediaFragment.this,
                        AudioManager.STREAM_MUSIC,
                        AudioManager.AUDIOFOCUS_GAIN);
                if (mStatWatcher != null) {
                    mStatWatcher.onStart();
                }
                getPlaybackListener().onPlaybackResumed();
                mAutoPlay = true;
            }

            @Override
            public void pause() {
                super.pause();
                getAudioManager().abandonAudioFocus(StandardMediaFragment.this);
                if (mStatWatcher != null) {
                    mStatWatcher.onStop();
                }
                getPlaybackListener().onPlaybackPaused();
                mAutoPlay = false;
            }

            @Override
            public int getScaleType() {
                return mSurfaceView.getScaleType();
            }

            @Override
            public void setScaleType(int scaleType) {
                mSurfaceView.setScaleType(scaleType);
            }

            @Override
            public void onForcefulCompletion() {
                mPlayerListener.onPlaybackCompleted();
            }
        });
        mMediaController.setDebug(mDebug);
        mMediaController.setCompatibilityMode(mConfig.isCompatibilityMode());
        mMediaController.setLive(mConfig.isLive());
        mMediaController.setEnabled(true);
    }

    private void setupSystemUiHelper(View surfaceRootView) {
        mSurfaceRootView = surfaceRootView;

        GestureDetector.OnGestureListener listener = new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return super.onSingleTapUp(e);
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // onSingleTapConfirmed fires only once the tap is known not to be a double tap. An
                // open settings panel is closed first. Otherwise, outside the error state, the
                // controls are hidden when the system UI is showing, and the system UI is toggled.
                if (isSettingsVisible()) {
                    hideSettings();
                } else if (mInternalState != INTERNAL_STATE_ERROR) {
                    if (mSystemUiHelper.isShowing()) {
                        hidePlaybackControls();
                    }
                    mSystemUiHelper.toggle();
                }
                return true;
            }
        };
        mDetector = new GestureDetectorCompat(getActivity(), listener);

        mSurfaceRootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Every touch goes to the gesture detector and is consumed, because the listener
                // always returns true.
                mDetector.onTouchEvent(event);
                return true;
            }
        });

        SystemUiHelper.OnVisibilityChangeListener listenerCompat =
                new SystemUiHelper.OnVisibilityChangeListener() {
                    @Override
                    public void onVisibilityChange(boolean visible) {
                        // When the system UI becomes visible, the controls follow, unless the
                        // shutter or the settings panel covers the video.
                        if (visible) {
                            if (mShutter.isVisible() || isSettingsVisible()) {
                                // do nothing
                            } else {
                                showPlaybackControls();
                            }
                        }
                    }
                };
        // Lean-back mode is used from Jelly Bean on, low-profile mode on older releases, with
        // flags 0.
        mSystemUiHelper = new SystemUiHelper(
                getActivity(),
                Utils.hasJellyBean() ? SystemUiHelper.LEVEL_LEAN_BACK : SystemUiHelper.LEVEL_LOW_PROFILE,
                0,
                listenerCompat);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Undoes the registrations made in onCreateView and the setup methods, so that no listener
        // keeps calling into a destroyed view.
        mToolBar.setSubtitle(null);
        getFragmentManager().removeOnBackStackChangedListener(this);
        mSurfaceRootView.setOnTouchListener(null);
        mMediaController.setOnVisibilityChangeListener(null);
        mSystemUiHelper.clean();
        mShutter = null;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Playback state builds a new player. Error state shows the error helper again without a
        // player. Reload state fetches the stream URL again, and the player is built once the
        // loader reports back.
        if (mInternalState == INTERNAL_STATE_PLAYBACK) {
            setupPlayer();
        } else if (mInternalState == INTERNAL_STATE_ERROR) {
            if (mErrorHelper == null) {
                mErrorHelper = new StandardMediaFragmentErrorHelper(this);
            }
            mErrorHelper.onError(mConfig);
        } else if (mInternalState == INTERNAL_STATE_RELOAD) {
            reloadStream();
        }
        // Attached only after the state branch has run. onPause stops and detaches it before the
        // player is released.
        mStatWatcher.attach(this);
    }

    @Override
    public void onPause() {
        super.onPause();

        mStatWatcher.onStop();
        mStatWatcher.detach();

        // Any loader from reloadStream is cleaned so that it does not report back while the
        // fragment is paused.
        if (mStreamLoader != null) {
            mStreamLoader.clean();
        }

        releasePlayer();
        // The shutter covers the surface while paused. Its second flag is false only in the error
        // state.
        mShutter.setVisibility(true, mInternalState != INTERNAL_STATE_ERROR);
    }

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
     * Compatibility mode selects SeltaRaHlsPlayer; any other mode uses AlphaExoPlayer.
     */
    private PlayerWrapper createPlayer() {
        // The two players take different arguments: the compatibility player gets the surface view
        // directly, the ExoPlayer wrapper gets this fragment.
        return mConfig.isCompatibilityMode() ? new SeltaRaHlsPlayer(mSurfaceView) : new AlphaExoPlayer(this);
    }

    private void setupPlayer() {
        // Compatibility mode always asks for focus. Other modes ask only when autoplay is on.
        if (mAutoPlay || mConfig.isCompatibilityMode()) {
            int focus = getAudioManager().requestAudioFocus(this, AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN);
            // The non-short-circuit & keeps autoplay only if focus was granted and autoplay was
            // already on. For example, in compatibility mode with mAutoPlay false, focus is
            // requested but autoplay stays false.
            mAutoPlay = focus == AudioManager.AUDIOFOCUS_REQUEST_GRANTED & mAutoPlay;
        }

        mPlayer = createPlayer();
        Uri mediaSource = mConfig.getMediaUri();
        int mediaType = PlayerUtils.parseMediaTypeFromUri(mediaSource);
        // For an unsupported type, error code 4 goes to the listener and setup stops. mPlayer
        // stays assigned, so releasePlayer still releases it.
        if (!mPlayer.isMediaTypeSupported(mediaType)) {
            getPlaybackListener().onPlaybackError(4);
            return;
        }

        mPlayer.setDataSource(mediaSource);
        mPlayer.setAutoPlay(mAutoPlay);
        mPlayer.setHdEnabled(isHdEnabled());
        mPlayer.setSurfaceView(mSurfaceView);
        mPlayer.setListener(mPlayerListener);

        // Seeks only for positive positions, which live media never has.
        if (mPlayerPosition > 0) {
            mPlayer.startSeekTo(mPlayerPosition);
        }
        // The controller is bound to this player before prepare starts loading.
        prepareMediaController();
        mPlayer.prepare();
    }

    private void releasePlayer() {
        // Drops every pending message: position polls, a debounced audio-track change and a
        // delayed compatibility-mode setup.
        mHandler.removeCallbacksAndMessages(null);
        if (mPlayer != null) {
            // The live position is never stored, so reopening live media starts without a seek.
            if (!mConfig.isLive()) {
                mPlayerPosition = mPlayer.getCurrentPosition();
            }
            mPlayer.release();
            mPlayer = null;
        }
        // Audio focus is abandoned even when no player existed.
        getAudioManager().abandonAudioFocus(this);
    }

    @Override
    public long getPosition() {
        // Live media always reports -1. Otherwise the running player's position is used, or the
        // last stored position when no player exists.
        return mConfig.isLive() ? -1 : (mPlayer == null ? mPlayerPosition : mPlayer.getCurrentPosition());
    }

    public WatchStatInfo getWatchStatInfo() {
        return mConfig.getWatchInfo();
    }

    /**
     * Called after a new stream URL or audio track. The old player is always released first.
     * Compatibility mode shows the shutter and waits PLAYER_SETUP_DELAY_IN_MILLIS before
     * rebuilding, while the other mode rebuilds at once.
     */
    private void onPlayerConfigChangedInternal() {
        releasePlayer();
        if (mConfig.isCompatibilityMode()) {
            mShutter.show();
            mHandler.sendEmptyMessageDelayed(MSG_PLAYER_SETUP, PLAYER_SETUP_DELAY_IN_MILLIS);
        } else {
            setupPlayer();
        }
    }

    /**
     * The labels are kept for later controllers and pushed to the current one if it exists.
     */
    public void setAdvertLabels(double[] advertLabels) {
        mAdvertLabels = advertLabels;
        if (mMediaController != null) {
            mMediaController.setAdvertPositions(mAdvertLabels);
        }
    }

    public boolean isControlsLocked() {
        return mIsControlsLocked;
    }

    private void onError() {
        // Player and loader errors can arrive on any thread. Off the main thread they are posted
        // to the UI thread, and they are dropped if the fragment is no longer attached.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            onErrorInternal();
        } else if (getActivity() != null) {
            // Errors reported off the main thread are handled on the UI thread
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onErrorInternal();
                }
            });
        }
    }

    private void onErrorInternal() {
        // The error state is set first, so the control and media-key handlers after this refuse to
        // act.
        mInternalState = INTERNAL_STATE_ERROR;

        disableSettings();
        hidePlaybackControls();
        if (!mSystemUiHelper.isShowing()) {
            mSystemUiHelper.show();
        }
        // A helper is reused if one already exists. onPlaybackStarted drops it after recovery.
        if (mErrorHelper == null) {
            mErrorHelper = new StandardMediaFragmentErrorHelper(this);
        }
        mErrorHelper.onError(mConfig);
    }

    /**
     * Configs with an id fetch a fresh URL through the stream loader. Others rebuild the player
     * from the existing URI.
     */
    void retry() {
        releasePlayer();
        if (mConfig.hasId()) {
            reloadStream();
        } else {
            setupPlayer();
        }
    }

    private void setSettingsMenuEnabled(boolean enabled) {
        // The item is looked up in the activity toolbar's menu. Enabling also requires
        // PlaybackSettingsFragment to report settings as available for this config.
        MenuItem settings = mToolBar.getMenu().findItem(R.id.action_settings);
        if (settings != null) {
            boolean enabledState = enabled && PlaybackSettingsFragment.isSettingsAvailable(getActivity(), mConfig);
            settings.setEnabled(enabledState);
        }
    }

    private void disableSettings() {
        if (isSettingsVisible()) {
            hideSettings();
        }
        setSettingsMenuEnabled(false);
    }

    @Override
    public boolean isPlaying() {
        return mPlayer != null && mPlayer.isPlaying();
    }

    private void notifyPositionChange() {
        // With no player, the stored position is reported. For example, while paused at 12000 the
        // first poll reports it once and later polls stay silent until it changes. The poll always
        // reschedules itself.
        long position = mPlayer == null ? mPlayerPosition : mPlayer.getCurrentPosition();
        if (position != mCachedPlayerPosition) {
            mCachedPlayerPosition = position;
            getPlaybackListener().onPlaybackProgress(position);
        }
        mHandler.sendEmptyMessageDelayed(MSG_POSITION_UPDATE, POSITION_UPDATE_INTERVAL);
    }

    // OnPlayerConfigChangedListener
    @Override
    public void onBitrateChanged(int resolution) {
        // A new bitrate needs a new stream URL, so the stream is reloaded rather than the player
        // rebuilt. The state stays RELOAD until onPlaybackStarted, so a pause in between repeats
        // the load on resume. Any pending audio-track change is dropped.
        mConfig.selectBitrateByResolution(resolution);

        mProgressView.setVisibility(View.VISIBLE);
        mHandler.removeMessages(MSG_CONFIG_CHANGE);

        mInternalState = INTERNAL_STATE_RELOAD;
        reloadStream();
    }

    private void reloadStream() {
        // A delayed compatibility-mode setup is cancelled so that it cannot build a player from
        // the old URL while the new one loads.
        mHandler.removeMessages(MSG_PLAYER_SETUP);
        mStreamLoader = new DefaultStreamLoader();
        mStreamLoader.load(mConfig, mStreamListener);
    }

    @Override
    public void onAudioTrackChanged(int audioTrackIndex) {
        mProgressView.setVisibility(View.VISIBLE);
        // Compatibility mode debounces: each change replaces the pending message, so several picks
        // within CONFIG_CHANGE_DELAY_IN_MILLIS apply only the last. The index travels in arg1.
        if (mConfig.isCompatibilityMode()) {
            mLastSelectedAudioTrack = audioTrackIndex;
            Message msg = mHandler.obtainMessage(MSG_CONFIG_CHANGE, audioTrackIndex, 0);
            mHandler.removeMessages(MSG_CONFIG_CHANGE);
            mHandler.sendMessageDelayed(msg, CONFIG_CHANGE_DELAY_IN_MILLIS);
        } else {
            onAudioTrackChangedInternal(audioTrackIndex);
        }
    }

    private void onAudioTrackChangedInternal(int audioTrackIndex) {
        mConfig.selectAudioTrackByIndex(audioTrackIndex);
        onPlayerConfigChangedInternal();
    }

    @Override
    public void onSubtitleChanged(int subtitleIndex) {
        // Subtitle selection only updates the config. The player is not rebuilt.
        mConfig.selectSubtitleByIndex(subtitleIndex);
    }

    @Override
    public void onRestart() {
        // intentionally empty
    }

    void openInExternalPlayer() {
        // Hands the current media URI to an external-player chooser dialog.
        PlayerUtils.showSelectExternalPlayerDialog(getActivity(), getFragmentManager(), mConfig.getMediaUri());
    }

    @Override
    protected void onAudioFocusGained() {
        // Focus changes and the media-key handlers below are ignored in the error state.
        if (mInternalState != INTERNAL_STATE_ERROR) {
            resumePlaybackInternal();
        }
    }

    @Override
    protected void onAudioFocusLost() {
        if (mInternalState != INTERNAL_STATE_ERROR) {
            pausePlaybackInternal();
        }
    }

    @Override
    public void onHeadsetUnplugged() {
        if (mInternalState != INTERNAL_STATE_ERROR) {
            pausePlaybackInternal();
        }
    }

    @Override
    protected void onMediaPlayKeyPressed() {
        if (mInternalState != INTERNAL_STATE_ERROR) {
            resumePlaybackInternal();
        }
    }

    @Override
    protected void onMediaPauseKeyPressed() {
        if (mInternalState != INTERNAL_STATE_ERROR) {
            pausePlaybackInternal();
        }
    }

    @Override
    protected void onMediaPlayPauseKeyPressed() {
        if (mInternalState != INTERNAL_STATE_ERROR) {
            // With no player, play/pause only flips mAutoPlay, which the next setupPlayer reads.
            if (mPlayer == null) {
                mAutoPlay = !mAutoPlay;
            } else if (mPlayer.isPlaying()) {
                pausePlaybackInternal();
            } else {
                resumePlaybackInternal();
            }
        }
    }

    @Override
    protected void onMediaPreviousKeyPressed() {
        if (mInternalState != INTERNAL_STATE_ERROR) {
            getPlaybackListener().onPlaybackPrevious();
        }
    }

    @Override
    protected void onMediaNextKeyPressed() {
        if (mInternalState != INTERNAL_STATE_ERROR) {
            getPlaybackListener().onPlaybackNext();
        }
    }

    private void pausePlaybackInternal() {
        // Autoplay is cleared even when nothing is playing, so a player built later starts paused.
        mAutoPlay = false;
        if (mPlayer != null && mPlayer.isPlaying()) {
            mPlayer.pause();

            // Pausing unlocks the controller, which also brings the toolbar back through onUnlock.
            if (mMediaController.isLocked()) {
                mMediaController.unlock();
            }
            mMediaController.updatePausePlay();

            // The back-stack listener is removed while settings are hidden, then added back.
            // Controls and system UI are then shown explicitly.
            if (isSettingsVisible()) {
                getFragmentManager().removeOnBackStackChangedListener(this);
                hideSettings();
                getFragmentManager().addOnBackStackChangedListener(this);
            }
            showPlaybackControls();
            mSystemUiHelper.show();
        }
    }

    private void resumePlaybackInternal() {
        // Autoplay is set even without a player, so the next setupPlayer starts playback.
        mAutoPlay = true;
        if (mPlayer != null && !mPlayer.isPlaying()) {
            mPlayer.play();
            mMediaController.updatePausePlay();

            if (mMediaController.isShowing()) {
                mMediaController.show();
            }
        }
    }

    /**
     * Abstract so that prepareMediaController can subclass it anonymously. It joins the wrapper's
     * player control with the custom controller's extra methods.
     */
    private abstract static class CustomPlayerControl extends WrapperMediaPlayerControl implements CustomMediaController.CustomMediaPlayerControl {
        public CustomPlayerControl(PlayerWrapper player) {
            super(player);
        }
    }

    private static class MessageHandler extends Handler {
        /**
         * Only a weak reference is held, so delayed messages do not keep the fragment alive.
         * Messages that arrive after it is collected are ignored.
         */
        private final WeakReference<StandardMediaFragment> mFragment;

        private MessageHandler(StandardMediaFragment mediaFragment) {
            mFragment = new WeakReference<>(mediaFragment);
        }

        @Override
        public void handleMessage(Message msg) {
            StandardMediaFragment fragment = mFragment.get();
            if (fragment != null) {
                switch (msg.what) {
                    case MSG_POSITION_UPDATE:
                        fragment.notifyPositionChange();
                        break;

                    case MSG_CONFIG_CHANGE:
                        // arg1 carries the track index that onAudioTrackChanged put into the
                        // message.
                        int audioTrackIndex = msg.arg1;
                        fragment.onAudioTrackChangedInternal(audioTrackIndex);
                        break;

                    case MSG_PLAYER_SETUP:
                        fragment.setupPlayer();
                        break;
                }
            }
        }
    }
}
