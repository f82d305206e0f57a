/*
 * Hosts playback of one configured media item interleaved with advert blocks, driven by a
 * PlaybackState. The config comes from the launch intent or saved state; onStart prepares it
 * directly when ready, or through PlayerConfigLoaderService, whose result arrives as a sticky
 * PlayerConfigBusEvent. Once prepared, the state becomes STARTING or PLAYING, and proceed asks the
 * AdvertManager for a block matching the state's roll type. Blocks that need loading go to
 * AdvertLoaderService and come back as VastBusEvent; ready blocks replace the content fragment
 * under STATE_ROLLBLOCK, and when a block runs out the media state is restored and proceed runs
 * again. Fragment swaps requested while not resumed are stored as a PlayerPendingAction and
 * replayed in onResumeFragments.
 */
package net.obretro.player;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import de.greenrobot.event.EventBus;

import net.obretro.api.Api;
import net.obretro.api.model.WatchStatInfo;
import net.obretro.api.player.Advert;
import net.obretro.helpers.ToastBuilder;
import net.obretro.player.advert.AdvertBlock;
import net.obretro.player.advert.AdvertListener;
import net.obretro.player.advert.AdvertManager;
import net.obretro.player.advert.ImageAdvertFragment;
import net.obretro.player.advert.VideoAdvertFragment;
import net.obretro.player.advert.events.AdvertBlockEvent;
import net.obretro.player.core.R;
import net.obretro.player.events.PlayerConfigBusEvent;
import net.obretro.player.events.VastBusEvent;
import net.obretro.player.service.AdvertLoaderService;
import net.obretro.player.service.PlayerConfigLoaderService;
import net.obretro.player.utils.AnalyticsHelper;
import net.obretro.player.utils.PlayerAdvertUtils;
import net.obretro.player.utils.PlayerPendingAction;
import net.obretro.player.utils.PlayerUtils;
import net.obretro.player.utils.Positioner;
import net.obretro.utils.Utils;

public class PlayerActivity extends MediaActivity implements
		PlaybackListener.PlaybackListenerProvider,
		AdvertListener.AdvertListenerProvider {

	private static final String TAG = PlayerActivity.class.getName();

	private static final boolean DEBUG = false;

	private static final String EXTRA_CACHED_POSITION = "extra_cached_position";
	private static final String EXTRA_PENDING_ACTION = "extra_pending_action";
	private static final String EXTRA_IS_CONTROLS_LOCKED = "extra_is_controls_locked";

	private static final String EXTRA_PLAYER_CONFIG = "extra_player_config";
    private static final String EXTRA_ADVERT_MANAGER = "extra_advert_manager";
    private static final String EXTRA_POSITIONER = "extra_positioner";
    private static final String EXTRA_PLAYBACK_STATE = "extra_playback_state";
	private static final String EXTRA_CURRENT_BLOCK = "extra_current_block";

	private static final String IGNORE_ADVERT_TIMEOUTS_KEY = "pref_key_ignore_advert_timeouts";

	/**
	 * Means no playback progress has been reported for the current item, so getPosition falls back
	 * to the config's position.
	 */
	private static final long UNKNOWN_POSITION = -2;

	private static final int UNKNOWN_BLOCK = -1;

	private PlayerConfig mConfig;
	private PlaybackState mPlaybackState;

	private long mCachedPosition = UNKNOWN_POSITION;

	private AdvertManager mManager;

	/**
	 * Set by playMedia or playAdvert only while mIsResumed is false; mIsResumed is true from
	 * onResumeFragments until onPause.
	 */
	private PlayerPendingAction mPendingAction;
	private boolean mIsResumed;

	private Positioner mPositioner;

	/**
	 * Id of the block currently being loaded or shown; a VastBusEvent for this id while in
	 * STATE_ROLLBLOCK is treated as the active block.
	 */
	private int mCurrentBlockId = UNKNOWN_BLOCK;

	private boolean mIsControlsLocked;

	private PlayerActivityErrorHelper mErrorHelper;

	private AnalyticsHelper mAnalytics = new AnalyticsHelper();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The no-title feature is requested before super.onCreate and content setup, since window
		// features must be set before content is added.
		if (!Utils.hasJellyBean()) {
			supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
		}

		super.onCreate(savedInstanceState);

		if (!Utils.hasJellyBean()) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		// A fresh launch builds new state from the intent; a recreated activity restores
		// everything onSaveInstanceState wrote.
		if (savedInstanceState == null) {
			mConfig = PlayerConfig.fromBundle(getIntent().getBundleExtra(EXTRA_PLAYER_CONFIG));
			if (mConfig == null) {
				throw new IllegalStateException("Incoming intent contains neither player config nor content URI.");
			}
			mPlaybackState = new PlaybackState();
			mManager = new AdvertManager();
			mPositioner = PlayerUtils.createPositioner(getApplicationContext(), mConfig.isForgetful());
		} else {
			mConfig = savedInstanceState.getParcelable(EXTRA_PLAYER_CONFIG);
			mPlaybackState = savedInstanceState.getParcelable(EXTRA_PLAYBACK_STATE);
			mManager = savedInstanceState.getParcelable(EXTRA_ADVERT_MANAGER);
			mPositioner = savedInstanceState.getParcelable(EXTRA_POSITIONER);
			mCachedPosition = savedInstanceState.getLong(EXTRA_CACHED_POSITION);
			mPendingAction = savedInstanceState.getParcelable(EXTRA_PENDING_ACTION);
			mCurrentBlockId = savedInstanceState.getInt(EXTRA_CURRENT_BLOCK);
			mIsControlsLocked = savedInstanceState.getBoolean(EXTRA_IS_CONTROLS_LOCKED);
		}

		setupViews(R.layout.player_core__activity_player);

		setupTitle(mConfig, this);

		setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable(EXTRA_PLAYER_CONFIG, mConfig);
		outState.putParcelable(EXTRA_PLAYBACK_STATE, mPlaybackState);
		outState.putParcelable(EXTRA_ADVERT_MANAGER, mManager);
		outState.putParcelable(EXTRA_POSITIONER, mPositioner);
		outState.putLong(EXTRA_CACHED_POSITION, mCachedPosition);
		outState.putParcelable(EXTRA_PENDING_ACTION, mPendingAction);
		outState.putInt(EXTRA_CURRENT_BLOCK, mCurrentBlockId);
		outState.putBoolean(EXTRA_IS_CONTROLS_LOCKED, mIsControlsLocked);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Runs only when the activity is really finishing, not on recreation; the close event is
		// skipped if playback never got past UNKNOWN or already ended or failed.
		if (isFinishing()) {
			if (mPlaybackState.get() != PlaybackState.STATE_UNKNOWN && mPlaybackState.get() != PlaybackState.STATE_ERROR && mPlaybackState.get() != PlaybackState.STATE_MEDIA_ENDED) {
				mAnalytics.onClose(mConfig);
			}

			if (mPositioner != null) {
				mPositioner.save(getApplicationContext());
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
			// Respond to the action bar's Up/Home button
			case android.R.id.home:
				onBackPressed();
				result = true;
				break;

			default:
				result = super.onOptionsItemSelected(item);
				break;
		}
		return result;
	}

	@Override
	protected void onResumeFragments() {
		super.onResumeFragments();
		// Read on every resume, so a changed preference applies without restarting the activity.
		mManager.setIgnoreTimeouts(ignoreAdvertTimeouts(this));
		mIsResumed = true;
		if (mPendingAction != null) {
			handlePendingAction();
		}
	}

	private void handlePendingAction() {
		PlayerPendingAction action = mPendingAction;
		// Cleared before dispatch so the same action is not replayed on the next resume.
		mPendingAction = null;
		// 1 = play media, 2 = play advert
		if (action.state == PlayerPendingAction.PLAY_MEDIA) {
			playMedia();
		} else if (action.state == PlayerPendingAction.PLAY_ADVERT) {
			playAdvert(action.block);
		}
	}

	private static boolean ignoreAdvertTimeouts(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(IGNORE_ADVERT_TIMEOUTS_KEY, false);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Position is stored while the media fragment is still attached, before the activity
		// counts as paused.
		maybeKeepPosition();
		mIsResumed = false;
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Sticky registration delivers config or advert results posted while stopped; each handler
		// removes its event so it is not delivered again.
		EventBus.getDefault().registerSticky(this);
		// UNKNOWN only holds before the first preparation, so restarting after onStop does not
		// prepare the config again; an ERROR state reopens the error helper.
		if (mPlaybackState.get() == PlaybackState.STATE_UNKNOWN) {
			prepareConfig();
		} else if (mPlaybackState.get() == PlaybackState.STATE_ERROR) {
			if (mErrorHelper == null) {
				mErrorHelper = new PlayerActivityErrorHelper(this);
			}
			mErrorHelper.onError(mConfig);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		EventBus.getDefault().unregister(this);
	}

	private void prepareConfig() {
		changeStateTo(PlaybackState.STATE_CONFIG_PREPARING);

		// A ready config is handled at once; otherwise the loader service runs and the result
		// comes back through onEvent(PlayerConfigBusEvent).
		if (mConfig.isReady()) {
			onPlayerConfigPrepared(mConfig);
		} else {
			Intent intent = new Intent(PlayerActivity.this, PlayerConfigLoaderService.class);
			intent.putExtra(EXTRA_PLAYER_CONFIG, mConfig);
			startService(intent);
		}
	}

	private void playMedia() {
		if (!mIsResumed) {
			mPendingAction = PlayerPendingAction.playMedia();
		} else {
			if (!mConfig.hasMediaUri()) {
				onError(1);
			} else {
				FragmentManager manager = getSupportFragmentManager();
				Fragment fragment = manager.findFragmentById(R.id.content);

				// When the media fragment is already showing nothing is replaced, so calling this
				// again from proceed does not restart playback.
				if (!(fragment instanceof StandardMediaFragment)) {
					Api.getInstance().setShouldRequestVideoInfo(true);

					mAnalytics.onStart(mConfig);
					changeStateTo(PlaybackState.STATE_MEDIA_PLAYING);

					fragment = StandardMediaFragment.newInstance(mConfig, mIsControlsLocked, false);
					FragmentTransaction transaction = manager.beginTransaction();
					transaction.replace(R.id.content, fragment);
					transaction.commit();
				}
			}
		}
	}

	/**
	 * The lock state is copied so the next media fragment opens with the same lock; resetPosition
	 * true forgets the saved position instead of storing it.
	 */
	private void removeMedia(boolean resetPosition) {
		FragmentManager manager = getSupportFragmentManager();
		Fragment content = manager.findFragmentById(R.id.content);
		if (content != null) {
			// Hide the toolbar first
			getToolbar().setVisibility(View.GONE);

			if (content instanceof StandardMediaFragment) {
				StandardMediaFragment fragment = (StandardMediaFragment) content;
				mIsControlsLocked = fragment.isControlsLocked();
				if (resetPosition) {
					resetPosition();
				} else {
					keepPosition(fragment);
				}
			}

			if (PlaybackSettingsFragment.isSettingsVisible(manager)) {
				PlaybackSettingsFragment.hideSettings(manager);
			}

			PlayerUtils.hideSelectExternalPlayerDialog(manager);

			FragmentTransaction transaction = manager.beginTransaction();
			transaction.remove(content);
			transaction.commit();
		}
	}

	private void keepPosition(StandardMediaFragment content) {
		long position = content.getPosition();
		mConfig.setPosition(position);
		mPositioner.remember(mConfig);
	}

	/**
	 * Called on pause and before an advert, so watch info and the current position are in the
	 * config and positioner before the media fragment goes away.
	 */
	public void maybeKeepPosition() {
		Fragment content = getSupportFragmentManager().findFragmentById(R.id.content);
		if (content instanceof StandardMediaFragment) {
			StandardMediaFragment mediaFragment = (StandardMediaFragment) content;
			WatchStatInfo info = mediaFragment.getWatchStatInfo();
			mConfig.setWatchInfo(info);
			keepPosition(mediaFragment);
		}
	}

	private void resetPosition() {
		mPositioner.forget(mConfig);
	}

	/**
	 * Resetting the cached position makes getPosition use the new config; the old item's adverts
	 * are cleared and the shutter covers the screen while the next item is set up.
	 */
	private void handleAdjacent(PlayerConfig config, boolean resetPosition) {
		mCachedPosition = UNKNOWN_POSITION;

		mManager.reset();
		removeMedia(resetPosition);
		getShutter().show();

		mConfig = config;
		setupTitle(mConfig, this);

		// A config without a media URI is prepared again if it has an id; without an id it ends in
		// error 2.
		if (mConfig.getMediaUri() == null) {
			if (mConfig.hasId()) {
				prepareConfig();
			} else {
				onError(2);
			}
		}
	}

	private void handleNext(boolean resetPosition) {
		handleAdjacent(mConfig.getNext(), resetPosition);
	}

	private void handlePrevious() {
		handleAdjacent(mConfig.getPrevious(), false);
	}

	/**
	 * Moving to STATE_ERROR before finish makes onDestroy skip the close analytics event.
	 */
	private void onError(int errorType) {
		Log.e(TAG, "onError(), finishing");
		getToolbar().setVisibility(View.GONE);
		mAnalytics.onError(mConfig);
		changeStateTo(PlaybackState.STATE_ERROR);
		showGenericErrorToast();
		finish();
	}

	private void showGenericErrorToast() {
		ToastBuilder.create(this)
				.setMessage(R.string.player_core__playback_error_generic_toast_message)
				.setIcon(R.drawable.ic_browser)
				.show();
	}

	/**
	 * The trailer subtitle is set only for titled trailer configs; all other cases clear it, and
	 * the title call is skipped when there is no action bar.
	 */
	public static void setupTitle(PlayerConfig config, MediaActivity activity) {
		ActionBar actionBar = activity.getSupportActionBar();
		Toolbar toolbar = activity.getToolbar();

		if (config.hasTitle()) {
			if (actionBar != null) {
				actionBar.setTitle(config.getTitle());
			}

			String subtitle = null;
			if (config.isTrailer()) {
				subtitle = toolbar.getContext().getString(R.string.player_components__trailer);
			}
			activity.getToolbar().setSubtitle(subtitle);
		} else {
			if (actionBar != null) {
				actionBar.setTitle(null);
			}
			toolbar.setSubtitle(null);
		}
	}

	private void changeStateTo(int newState) {
		mPlaybackState.changeTo(newState);
	}

	private void restoreMediaState() {
		mPlaybackState.restoreToMedia();
	}

	@Override
	public PlaybackListener getPlaybackListener() {
		return mPlaybackListener;
	}

	/**
	 * Example: before any progress with a config position of 30000 this returns 30000; after a
	 * progress tick at 120000 it returns 120000.
	 */
	public long getPosition() {
		return mCachedPosition == UNKNOWN_POSITION ? mConfig.getPosition() : mCachedPosition;
	}

	///**** Player config handling ****///

	public void onEvent(PlayerConfigBusEvent event) {
		// Removed first so a later registerSticky does not deliver the same result again.
		EventBus.getDefault().removeStickyEvent(event);
		if (event.success) {
			if (mErrorHelper != null) {
				mErrorHelper.onRecover();
				mErrorHelper = null;
			}
			onPlayerConfigPrepared(event.config);
		} else {
			// On failure the error helper is created once and reused; on success it gets onRecover
			// and is dropped.
			mPlaybackState.changeTo(PlaybackState.STATE_ERROR);
			if (mErrorHelper == null) {
				mErrorHelper = new PlayerActivityErrorHelper(this);
			}
			mErrorHelper.onError(mConfig);
		}
	}

	/**
	 * Restarts the loader service with the current config; the outcome again arrives through
	 * onEvent(PlayerConfigBusEvent).
	 */
	void recover() {
		Intent intent = new Intent(PlayerActivity.this, PlayerConfigLoaderService.class);
		intent.putExtra(EXTRA_PLAYER_CONFIG, mConfig);
		startService(intent);
	}

	void openInExternalPlayer() {
		PlayerUtils.showSelectExternalPlayerDialog(this, getSupportFragmentManager(), mConfig.getMediaUri());
	}

	///**** State handling ****///

	private void onPlayerConfigPrepared(PlayerConfig config) {
		if (!config.isReady()) {
			onError(1);
		} else {
			mConfig = config;
			mPositioner.fill(mConfig);
			setupTitle(mConfig, this);
			mManager.setup(mConfig);
			// A config with a saved position starts in PLAYING, so a mid-roll is looked up instead
			// of a pre-roll; without one, STARTING leads to a pre-roll search.
			changeStateTo(mConfig.hasPosition() ? PlaybackState.STATE_MEDIA_PLAYING : PlaybackState.STATE_MEDIA_STARTING);
			proceed();
		}
	}


	///**** Advert handling ****///

	private void playAdvert(AdvertBlock block) {
		// Stores the media position before the advert fragment replaces the media fragment.
		maybeKeepPosition();

		if (!mIsResumed) {
			mPendingAction = PlayerPendingAction.playAdvert(block);
		} else {
			// The analytics event fires only when entering a block, not for later adverts of the
			// same block, and only for blocks that began with more than one advert.
			if (mPlaybackState.get() != PlaybackState.STATE_ROLLBLOCK &&
					block.getInitialSize() > 1) {
				AdvertBlockEvent event = new AdvertBlockEvent();
				event.setType(block.getOriginalType());
				PlayerAdvertUtils.sendGaEvent(event);
			}

			// Entering ROLLBLOCK does not change the cached media state, so restoreMediaState can
			// later go back to the media state active before the block.
			changeStateTo(PlaybackState.STATE_ROLLBLOCK);

			Fragment fragment = PlayerAdvertUtils.createAdvertFragment(block);
			FragmentManager manager = getSupportFragmentManager();
			FragmentTransaction transaction = manager.beginTransaction();
			transaction.replace(R.id.content, fragment);
			transaction.commit();
		}
	}

	private void removeAdvert() {
		FragmentManager manager = getSupportFragmentManager();
		Fragment fragment = manager.findFragmentById(R.id.content);
		if (fragment != null && (fragment instanceof VideoAdvertFragment || fragment instanceof ImageAdvertFragment)) {
			FragmentTransaction transaction = manager.beginTransaction();
			transaction.remove(fragment);
			transaction.commit();
		}
	}

	/**
	 * States other than STARTING, PLAYING or ENDED, such as PAUSED or ROLLBLOCK, map to no type,
	 * so no advert is searched; the search uses the current playback position.
	 */
	private void maybePlayAdvertsInternal(boolean proceedToMedia) {
		Advert.Type type = mapPlaybackStateToAdvertType(mPlaybackState.get());
		if (type == null) {
			if (proceedToMedia) {
				playMedia();
			}
		} else {
			AdvertManager.BlockRequest request = new AdvertManager.BlockRequest();
			request.prepare(type, getPosition());
			mManager.search(request);

			if (request.success) {
				AdvertBlock block = request.block;
				// 2 = block has to be prepared first, 1 = advert can be played
				if (request.action == AdvertManager.BlockRequest.ACTION_LOAD_BLOCK) {
					prepareBlock(block);
				} else if (request.action == AdvertManager.BlockRequest.ACTION_PLAY_BLOCK) {
					mCurrentBlockId = block.getId();
					playAdvert(block);
				}
			} else {
				if (proceedToMedia) {
					playMedia();
				}
			}
		}
	}

	/**
	 * proceed falls through to media when no advert is due; check, used on progress ticks, only
	 * starts adverts and never starts media.
	 */
	private void proceed() {
		maybePlayAdvertsInternal(true);
	}

	private void check() {
		maybePlayAdvertsInternal(false);
	}

	private static Advert.Type mapPlaybackStateToAdvertType(int state) {
		Advert.Type type = null;
		if (state == PlaybackState.STATE_MEDIA_STARTING) {
			type = Advert.Type.PRE_ROLL;
		} else if (state == PlaybackState.STATE_MEDIA_PLAYING) {
			type = Advert.Type.MID_ROLL;
		} else if (state == PlaybackState.STATE_MEDIA_ENDED) {
			type = Advert.Type.POST_ROLL;
		}
		return type;
	}

	/**
	 * The loaded block comes back through onEvent(VastBusEvent).
	 */
	private void prepareBlock(AdvertBlock block) {
		Intent intent = new Intent(PlayerActivity.this, AdvertLoaderService.class);
		intent.putExtra("extra_rollblock", block);
		startService(intent);
	}

	public void onEvent(VastBusEvent event) {
		EventBus.getDefault().removeStickyEvent(event);
		AdvertBlock block = event.block;
		// For the active block, a success plays it, a failure with adverts left loads it again,
		// and an empty block continues; any other event is a block loaded in the background, which
		// the manager records before proceed re-evaluates.
		if (mPlaybackState.get() == PlaybackState.STATE_ROLLBLOCK && mCurrentBlockId == block.getId()) {
			if (event.success) {
				playAdvert(block);
			} else if (!block.isEmpty()) {
				prepareBlock(block);
			} else {
				proceed();
			}
		} else {
			mManager.onBlockPrepared(event.block, event.success);
			proceed();
		}
	}

	private void handleAdvertEnd(AdvertBlock block) {
		handleAdvertEndInternal(block, true);
	}

	private void handleAdvertError(AdvertBlock block) {
		handleAdvertEndInternal(block, false);
	}

	/**
	 * Only a successful end is reported to the manager; in both cases the fragment is removed and
	 * a block with adverts left is loaded again.
	 */
	private void handleAdvertEndInternal(AdvertBlock block, boolean success) {
		if (success) {
			mManager.onAdvertEnded();
		}
		removeAdvert();
		if (block.isEmpty()) {
			handleAdvertBlockEnded(block);
		} else {
			prepareBlock(block);
		}
	}

	/**
	 * The block id is cleared and the manager told before the media state is restored, so proceed
	 * searches with the media state, not ROLLBLOCK.
	 */
	private void handleAdvertBlockEnded(AdvertBlock block) {
		mCurrentBlockId = UNKNOWN_BLOCK;
		mManager.onBlockEnded(block);
		restoreMediaState();
		proceed();
	}

	private final PlaybackListener mPlaybackListener = new SimplePlaybackListener() {
		@Override
		public void onPlaybackStarted(long durationInMillis) {
			mManager.setContentDuration(durationInMillis);

			Fragment content = getSupportFragmentManager().findFragmentById(R.id.content);
			if (content instanceof StandardMediaFragment) {
				((StandardMediaFragment) content).setAdvertLabels(mManager.getAdvertLabels());
			}
		}

		@Override
		public void onPlaybackProgress(long positionInMillis) {
			// Each tick updates the position used by getPosition and checks for a due mid-roll.
			mCachedPosition = positionInMillis;
			check();
		}

		@Override
		public void onPlaybackPaused() {
			mAnalytics.onPause(mConfig);
			changeStateTo(PlaybackState.STATE_MEDIA_PAUSED);
		}

		@Override
		public void onPlaybackResumed() {
			// Acts only after a pause; passing through RESUMED into PLAYING validates both
			// transitions and leaves RESUMED as the cached previous state.
			if (mPlaybackState.get() == PlaybackState.STATE_MEDIA_PAUSED) {
				mAnalytics.onPlay(mConfig);
				changeStateTo(PlaybackState.STATE_MEDIA_RESUMED);
				changeStateTo(PlaybackState.STATE_MEDIA_PLAYING);
			}
		}

		@Override
		public void onPlaybackEnded() {
			mAnalytics.onEnd(mConfig);
			changeStateTo(PlaybackState.STATE_MEDIA_ENDED);
			mConfig.markEnded();
			// With a next item the saved position is reset and the next config loads; otherwise
			// the position is forgotten and the activity finishes.
			if (mConfig.hasNext()) {
				handleNext(true);
			} else {
				getToolbar().setVisibility(View.GONE);
				resetPosition();
				finish();
			}
		}

		@Override
		public void onPlaybackPrevious() {
			Log.d(TAG, "Previous stream requested.");
			mAnalytics.onPreviousEpisode(mConfig);
			handlePrevious();
		}

		@Override
		public void onPlaybackNext() {
			Log.d(TAG, "Next stream requested.");
			mAnalytics.onNextEpisode(mConfig);
			handleNext(false);
		}

		@Override
		public void onPlaybackError(int errorType) {
			onError(errorType);
		}
	};

	private AdvertListener mAdvertListener = new AdvertListener() {
		@Override
		public void onVisitAdvertiser(AdvertBlock block, Uri uri) {
			boolean isHandled = PlayerAdvertUtils.handleInternalLink(PlayerActivity.this, uri);
			if (!isHandled) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(uri);
				startActivity(intent);
			}
		}

		@Override
		public void onAdvertEnded(AdvertBlock block) {
			handleAdvertEnd(block);
		}

		@Override
		public void onAdvertError(AdvertBlock block, long playbackPosition) {
			// An error at position 0 while the block's advert is not empty removes the advert,
			// marks it for retry and loads the block again; any other error ends it through
			// handleAdvertError without counting it as ended.
			if (playbackPosition == 0 && !block.getAdvert().isEmpty()) {
				removeAdvert();

				block.retryAdvert();

				prepareBlock(block);
			} else {
				handleAdvertError(block);
			}
		}
	};

	@Override
	public AdvertListener getAdvertListener() {
		return mAdvertListener;
	}

}
