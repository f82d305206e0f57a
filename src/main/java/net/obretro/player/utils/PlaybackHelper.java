/*
 * Decides how to start playback for TV, VOD, trailer and VR content, then launches it. TV opens
 * TvActivity directly with a PlayerConfig bundle. VR always hands a PlaybackHelperFragment an
 * intent whose stream the fragment loads first. VOD and trailers go through vodPlayerChoice, which
 * reads PlayerPreferencesHelper and picks one of three paths: start the in-app PlayerActivity,
 * load the stream for a remembered external player, or show the player-selection dialog. Every
 * fragment path replaces the activity's content view under PlaybackHelperFragment.TAG.
 */
package net.obretro.player.utils;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import net.obretro.api.model.Video;
import net.obretro.player.PlayerActivity;
import net.obretro.player.PlayerConfig;
import net.obretro.player.TvActivity;
import net.obretro.utils.Utils;

/**
 * Handles logic of starting playback.
 * Shows player selection dialog if needed.
 */
class PlaybackHelper {
    /**
     * These are the three outcomes of vodPlayerChoice, and only playVideoInternal branches on
     * them.
     */
    private static final int CHOICE_APP_PLAYER = 0;
    private static final int CHOICE_EXTERNAL_PLAYER = 1;
    private static final int CHOICE_SELECT_PLAYER = 2;

    private final FragmentActivity activity;
    private final PlayerPreferencesHelper preferenceHelper;

    public PlaybackHelper(FragmentActivity activity) {
        this.activity = activity;
        this.preferenceHelper = new PlayerPreferencesHelper(activity);
    }

    public void playTv(int id, String title) {
        // Compat mode is enabled on devices below Jelly Bean.
        PlayerConfig playerConfig = new PlayerConfig.Builder().tv().id(id).title(title)
                .compat(!Utils.hasJellyBean()).build();
        Intent intent = new Intent(activity, TvActivity.class);
        intent.putExtra("extra_player_config", playerConfig.asBundle());
        activity.startActivity(intent);
    }

    public void playVod(int id, Video metadata) {
        playVideoInternal(id, false, metadata);
    }

    public void playTrailer(int id, Video metadata) {
        playVideoInternal(id, true, metadata);
    }

    public void playVr(int id, Video metadata) {
        // The fragment later sets the loaded stream's URI and MIME type on this intent, or
        // replaces it with a VR player intent, before starting it.
        Intent intent = VrUtils.createEmptyVrPlayerIntent(PlayerUtils.HLS_TEST_URI);
        PlaybackHelperFragment playbackRequestFragment = PlaybackHelperFragment
                .createLoadStreamFragment(id, metadata, intent, false);

        activity.getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, playbackRequestFragment, PlaybackHelperFragment.TAG).commit();
    }

    private void playVideoInternal(int id, boolean isTrailer, Video metadata) {
        int choice = vodPlayerChoice();
        if (choice == CHOICE_EXTERNAL_PLAYER) {
            String defaultSelection = preferenceHelper.getDefaultSelection();
            Intent intent = PlayerUtils.createExternalPlayerLaunchIntent(defaultSelection, PlayerUtils.HLS_TEST_URI);
            PlaybackHelperFragment playbackRequestFragment = PlaybackHelperFragment
                    .createLoadStreamFragment(id, metadata, intent, true);

            activity.getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, playbackRequestFragment, PlaybackHelperFragment.TAG).commit();
        } else {
            PlayerConfig playerConfig = new PlayerConfig.Builder().id(id)
                    .compat(!Utils.hasJellyBean()).trailer(isTrailer).build();
            Intent intent = new Intent(activity, PlayerActivity.class);
            intent.putExtra("extra_player_config", playerConfig.asBundle());
            // Restricting the intent to this app's package means it resolves only to the in-app
            // PlayerActivity, even when it is handed to the selection dialog.
            intent.setPackage(activity.getPackageName());

            if (choice == CHOICE_APP_PLAYER) {
                activity.startActivity(intent);
            } else if (choice == CHOICE_SELECT_PLAYER) {
                PlaybackHelperFragment playbackRequestFragment = PlaybackHelperFragment
                        .createPlayerSelectionFragment(id, metadata, intent);

                activity.getSupportFragmentManager().beginTransaction()
                        .replace(android.R.id.content, playbackRequestFragment, PlaybackHelperFragment.TAG).commit();
            }
        }
    }

    /**
     * If external players are disabled, the result is the app player. Otherwise an empty saved
     * default gives the selection dialog, and a default equal to this app's package name gives the
     * app player. Any other default gives the external player if it resolves the launch intent.
     * For example, if the saved package no longer handles the intent, the result is the selection
     * dialog and the saved default is cleared.
     */
    private int vodPlayerChoice() {
        int choice;
        if (preferenceHelper.isExternalPlayersEnabled()) {
            String defaultSelection = preferenceHelper.getDefaultSelection();
            if (TextUtils.isEmpty(defaultSelection)) {
                choice = CHOICE_SELECT_PLAYER;
            } else {
                boolean isAppPlayerSelected = activity.getPackageName().equals(defaultSelection);
                if (isAppPlayerSelected) {
                    choice = CHOICE_APP_PLAYER;
                } else {
                    Intent intent = PlayerUtils.createExternalPlayerLaunchIntent(defaultSelection, PlayerUtils.HLS_TEST_URI);
                    // MATCH_DEFAULT_ONLY checks whether the saved package can still handle the
                    // launch intent, for example after it has been uninstalled.
                    boolean isDefaultExternalPlayerAvailable = activity.getPackageManager()
                            .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0;
                    if (isDefaultExternalPlayerAvailable) {
                        choice = CHOICE_EXTERNAL_PLAYER;
                    } else {
                        choice = CHOICE_SELECT_PLAYER;
                        // Clearing the saved default means later calls see an empty default and go
                        // to the dialog until the user remembers a new choice.
                        preferenceHelper.clearDefaultSelection();
                    }
                }
            }
        } else {
            choice = CHOICE_APP_PLAYER;
        }
        return choice;
    }
}
