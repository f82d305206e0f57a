/*
 * Plays a block of adverts before control passes to the subclass's main content through proceed.
 * On start the activity registers for sticky bus events, and on the first start it asks the
 * subclass to loadBlock. A successful StartScreenBusEvent sends the block to AdvertLoaderService,
 * and each successful VastBusEvent plays one advert in a fragment placed in R.id.content. When an
 * advert ends or fails, the block either goes back to the service for its next advert or, once
 * empty, playback proceeds. The PlaybackState and any deferred action are kept in the saved
 * bundle, and an advert that arrives while the activity is not resumed waits until
 * onResumeFragments.
 */
package net.obretro.player;

import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import de.greenrobot.event.EventBus;

import net.obretro.player.advert.AdvertBlock;
import net.obretro.player.advert.AdvertListener;
import net.obretro.player.advert.ImageAdvertFragment;
import net.obretro.player.advert.R;
import net.obretro.player.advert.VideoAdvertFragment;
import net.obretro.player.advert.events.AdvertBlockEvent;
import net.obretro.player.events.StartScreenBusEvent;
import net.obretro.player.events.VastBusEvent;
import net.obretro.player.service.AdvertLoaderService;
import net.obretro.player.utils.PlayerAdvertUtils;
import net.obretro.player.utils.PlayerPendingAction;

public abstract class AdvertBlockActivity extends MediaActivity implements AdvertListener.AdvertListenerProvider {

    private static final String EXTRA_PLAYBACK_STATE = "extra_playback_state";
    private static final String EXTRA_PENDING_ACTION = "extra_pending_action";

    /**
     * Records how far the advert flow has got; STATE_UNKNOWN at start means no adverts have been
     * requested yet.
     */
    private PlaybackState mPlaybackState;

    private PlayerPendingAction mPendingAction;
    /**
     * True only between onResumeFragments and onPause. playAdvert checks it so that fragment
     * transactions are not committed after the state has been saved.
     */
    private boolean mIsResumed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // we are playing adverts, if feature is available for this config
        if (!isFeatureEnabled()) {
            proceed();
            return;
        }

        // create playback state
        if (savedInstanceState == null) {
            mPlaybackState = new PlaybackState();
        } else {
            // or get it from state
            mPlaybackState = savedInstanceState.getParcelable(EXTRA_PLAYBACK_STATE);
            mPendingAction = savedInstanceState.getParcelable(EXTRA_PENDING_ACTION);
        }

        int layoutId = getLayoutResId();
        setupViews(layoutId);

        // media activities normally use music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    protected int getLayoutResId() {
        return R.layout.player_core__activity_player;
    }

    protected boolean isFeatureEnabled() {
        return true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putParcelable(EXTRA_PLAYBACK_STATE, mPlaybackState);
        outState.putParcelable(EXTRA_PENDING_ACTION, mPendingAction);
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();

        mIsResumed = true;

        // A deferred advert is played here, once the fragments have resumed, so that its
        // transaction can be committed.
        if (mPendingAction != null) {
            handlePendingAction();
        }
    }

    private void handlePendingAction() {
        // The field is cleared before acting, so that playAdvert can store a new pending action if
        // it has to defer again.
        PlayerPendingAction action = mPendingAction;
        mPendingAction = null;

        AdvertBlock block = action.block;
        switch (action.state) {
            case PlayerPendingAction.PLAY_ADVERT: {
                playAdvert(block);
                break;
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        mIsResumed = false;
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Sticky registration also delivers events that were posted while the activity was
        // stopped. Each handler removes its sticky event so that it is not delivered again on the
        // next start.
        EventBus.getDefault().registerSticky(this);

        // initiate loading advert block only for first time
        if (mPlaybackState.get() == PlaybackState.STATE_UNKNOWN) {
            prepareAdverts();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        EventBus.getDefault().unregister(this);
    }

    /**
     * A subclass can return true so that handleAdvertEndInternal proceeds to the content after an
     * advertiser visit instead of preparing the block again.
     */
    protected boolean skipAfterFirstVisitedAdvertiser() {
        return false;
    }

    // --------------------------------------------------------------------------------------------

    private void changeStateTo(int newState) {
        mPlaybackState.changeTo(newState);
    }

    private void prepareAdverts() {
        changeStateTo(PlaybackState.STATE_CONFIG_PREPARING);

        loadBlock();
    }

    public void onEvent(StartScreenBusEvent event) {
        EventBus.getDefault().removeStickyEvent(event);

        changeStateTo(PlaybackState.STATE_MEDIA_STARTING);
        // On success the block goes to the loader service; on failure playback goes ahead without
        // adverts.
        if (event.success) {
            AdvertBlock block = event.block;
            prepareBlock(block);
        } else {
            // error with rollblock, proceed to playback
            proceed();
        }
    }

    private void prepareBlock(AdvertBlock block) {
        // The block is passed to AdvertLoaderService as the extra_rollblock intent extra.
        Intent intent = new Intent(this, AdvertLoaderService.class);
        intent.putExtra("extra_rollblock", block);
        startService(intent);
    }

    public void onEvent(VastBusEvent event) {
        EventBus.getDefault().removeStickyEvent(event);

        AdvertBlock block = event.block;
        if (event.success) {
            playAdvert(block);
        } else {
            // A failed advert is handled like one that ended, so the rest of the block is still
            // prepared.
            handleAdvertEnd(block);
        }
    }

    private void playAdvert(AdvertBlock block) {
        if (!mIsResumed) {
            mPendingAction = PlayerPendingAction.playAdvert(block);
            return;
        }

        // send event when a block with several adverts starts playing
        if (mPlaybackState.get() != PlaybackState.STATE_ROLLBLOCK && block.getInitialSize() > 1) {
            AdvertBlockEvent advertBlockEvent = new AdvertBlockEvent();
            advertBlockEvent.setType(block.getOriginalType());
            PlayerAdvertUtils.sendGaEvent(advertBlockEvent);
        }

        // show animation/video
        changeStateTo(PlaybackState.STATE_ROLLBLOCK);

        // create fragment for the advert
        Fragment f = PlayerAdvertUtils.createAdvertFragment(block);

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // replace swaps out whatever is in R.id.content, including the previous advert fragment.
        ft.replace(R.id.content, f);
        ft.commit();
    }

    private void removeAdvert() {
        FragmentManager fm = getSupportFragmentManager();
        Fragment f = fm.findFragmentById(R.id.content);
        if (f == null) {
            return;
        }

        // Only advert fragments are removed; any other fragment in the container stays.
        if ((f instanceof VideoAdvertFragment) || (f instanceof ImageAdvertFragment)) {
            FragmentTransaction ft = fm.beginTransaction();
            // remove animation/video
            ft.remove(f);
            ft.commit();
        }
    }

    private void handleAdvertiserEnd(AdvertBlock block) {
        handleAdvertEndInternal(block, true);
    }

    private void handleAdvertEnd(AdvertBlock block) {
        handleAdvertEndInternal(block, false);
    }

    private void handleAdvertEndInternal(AdvertBlock block, boolean advertiser) {
        removeAdvert();

        // ignore empty blocks
        boolean startPlayback = block.isEmpty();
        // An empty block has no adverts left, so playback proceeds whether or not the advertiser
        // was visited.
        if (!startPlayback) {
            // if we are handling advertiser click, we could skip block
            startPlayback = advertiser && skipAfterFirstVisitedAdvertiser();
        }

        if (startPlayback) {
            proceed();
        } else {
            prepareBlock(block);
        }
    }

    private AdvertListener mAdvertListener = new AdvertListener() {

        @Override
        public void onVisitAdvertiser(AdvertBlock block, Uri uri) {
            // Links that handleInternalLink accepts stay inside the app; any other uri is opened
            // with ACTION_VIEW by whatever app resolves it.
            boolean handled = PlayerAdvertUtils.handleInternalLink(AdvertBlockActivity.this, uri);
            if (!handled) {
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
            // An error at position 0 with a non-empty advert means the advert never started, so it
            // is retried and the block is sent again. An error later in playback moves on to the
            // next advert.
            if ((playbackPosition == 0) && !block.getAdvert().isEmpty()) {
                // we couldn't load advertisement, remove fragment from the container
                removeAdvert();
                // and try the advert again
                block.retryAdvert();
                prepareBlock(block);
            } else {
                // advert was playing when error had occurred, just jump to next
                handleAdvertEnd(block);
            }
        }
    };

    @Override
    public AdvertListener getAdvertListener() {
        return mAdvertListener;
    }

    // --------------------------------------------------------------------------------------------

    protected abstract void loadBlock();

    protected abstract void proceed();
}
