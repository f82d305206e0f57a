/*
 * Static helpers for the player: they format times and ExoPlayer state names for logs, choose
 * Positioner and WatchStatHelper implementations from a PlayerConfig, guess a stream type from a
 * URI suffix and find apps that can play HLS. The external-player helpers build ACTION_VIEW
 * intents with the HLS MIME type and query PackageManager with MATCH_DEFAULT_ONLY.
 * showSelectExternalPlayerDialog and hideSelectExternalPlayerDialog share the fragment tag
 * "choose_external_player", so hiding finds only a dialog shown by the former.
 */
package net.obretro.player.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;

import net.obretro.api.model.TvChannel;
import net.obretro.helpers.ToastBuilder;
import net.obretro.player.PlayerActivity;
import net.obretro.player.PlayerConfig;
import net.obretro.player.core.R;
import net.obretro.player.dialogs.SelectExternalPlayerDialog;
import net.obretro.utils.AppPlayerDescriptor;
import net.obretro.utils.ExternalPlayerDescriptor;

public class PlayerUtils {

    public static final int REQUEST_CODE_SELECT_PLAYER = 100;
    public static final boolean IS_TV_PLAYBACK_SETTINGS_ENABLED = true;

    public static final String EXTRA_PLAYER_CONFIG = "extra_player_config";

    public static final String HLS_MIME_TYPE = "application/vnd.apple.mpegurl";

    public static final Uri HLS_TEST_URI = Uri.parse("https://devimages.apple.com.edgekey.net/streaming/examples/bipbop_16x9/bipbop_16x9_variant.m3u8");

    /**
     * Indexed by ExoPlayer playback state code, so the position of each name must match its code.
     */
    private static final String[] EXO_PLAYER_STATES = {
            "STATE_UNKNOWN",
            "STATE_IDLE",
            "STATE_PREPARING",
            "STATE_BUFFERING",
            "STATE_READY",
            "STATE_ENDED"
    };

    /**
     * Returns ExoPlayer state by state code for logging purpose.
     *
     * @param playbackState ExoPlayer state code
     * @return One of ExoPlayer STATE_* state names.
     */
    public static String getExoPlayerState(int playbackState) {
        // Codes past the end of the table throw instead of returning a name.
        if (playbackState >= EXO_PLAYER_STATES.length) {
            throw new IllegalStateException("Unknown ExoPlayer state.");
        }
        return EXO_PLAYER_STATES[playbackState];
    }

    /**
     * Collects caller methods chain.
     *
     * @return String consisted from method names.
     */
    public static String logCallerChain() {
        final StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        final int startIndex = 0;
        // Takes at most six frames from the top of the current thread's stack. With 10 frames,
        // indices 0 through 5 are joined as "a(), b(), ..." with no trailing comma.
        int endIndex = Math.min(startIndex + 6, stack.length);
        final StringBuilder builder = new StringBuilder();
        for (int i = startIndex; i < endIndex; i++) {
            final StackTraceElement element = stack[i];
            builder.append(element.getMethodName()).append("()");
            if (i < endIndex - 1) {
                builder.append(", ");
            }
        }
        return builder.toString();
    }

    public static String formatPlaybackTime(long milliseconds) {
        return formatPlaybackTime((int) milliseconds);
    }

    public static String formatPlaybackTime(int time) {
        String result;
        // Integer division drops the milliseconds. For 3725000 ms this gives 3725 s, 62 min and 1
        // h, and the remainders then give 5 s and 2 min, formatted as 1:02:05. For 65000 ms the
        // result is 01:05.
        int seconds = time / 1000;
        int minutes = seconds / 60;
        int hours = minutes / 60;
        seconds %= 60;
        minutes %= 60;
        if (hours > 0) {
            result = String.format("%d:%02d:%02d", hours, minutes, seconds);
        } else {
            result = String.format("%02d:%02d", minutes, seconds);
        }
        return result;
    }

    public static Positioner createPositioner(Context context, boolean forgetful) {
        // A forgetful caller gets a DummyPositioner; otherwise StatefulPositioner.from builds one
        // from the context.
        return forgetful ? new DummyPositioner() :
                StatefulPositioner.from(context);
    }

    public static WatchStatHelper createTvChannelWatchStatHelper(PlayerConfig config, TvChannel channel) {
        // The channel id is passed on only for a VOD channel whose id differs from the config id.
        // For config id 5, a VOD channel with id 7 gives 7, while id 5 or a non-VOD channel gives
        // -1.
        final int tvShowId = channel.isVod() && (channel.getId() != config.getId()) ? channel.getId() : -1;
        // A real helper is made when the config has watch info or is watch-stat compatible; the
        // dummy one comes back only when both are missing.
        if ((config.getWatchInfo() == null) && !config.isWatchStatCompatible()) {
            return new DummyWatchStatHelper();
        } else {
            return new BaseWatchStatHelper(config, tvShowId);
        }
    }

    public static WatchStatHelper createWatchStatHelper(PlayerConfig config) {
        // Makes the same choice as createTvChannelWatchStatHelper, but with no TV show id (-1).
        if ((config.getWatchInfo() == null) && !config.isWatchStatCompatible()) {
            return new DummyWatchStatHelper();
        } else {
            return new BaseWatchStatHelper(config, -1);
        }
    }

    private static final boolean IS_WATCH_STAT_ENABLED = true;

    public static String getUserAgent(Context context) {
        String applicationName;
        try {
            // The app's versionName goes into the agent string; if the package lookup fails, "?"
            // is used in its place.
            String packageName = context.getPackageName();
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
            applicationName = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            applicationName = "?";
        }
        // @formatter:off
        return "ExoPlayerDemo/" + applicationName
                + " (Linux;Android " + Build.VERSION.RELEASE
                + ") ExoPlayerLib/1.4.1";
        // @formatter:on
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface MediaType {
    }

    /**
     * Values returned by parseMediaTypeFromUri.
     */
    public static final int MEDIA_TYPE_UNKNOWN = 0;
    public static final int MEDIA_TYPE_HLS = 1;
    public static final int MEDIA_TYPE_MP4 = 2;
    public static final int MEDIA_TYPE_DASH = 3;

    @MediaType
    public static int parseMediaTypeFromUri(Uri url) {
        if (url == null) {
            throw new IllegalStateException("Empty uri.");
        }
        // Matching is on the end of the whole URI string and is case sensitive, so "a.m3u8?x=1" or
        // "A.M3U8" gives MEDIA_TYPE_UNKNOWN. Paths ending in .avi are grouped with .mp4.
        String path = url.toString();
        if (TextUtils.isEmpty(path)) {
            throw new IllegalStateException("Empty uri.");
        }
        int mediaType;
        if (path.endsWith(".mp4") || path.endsWith(".avi")) {
            mediaType = MEDIA_TYPE_MP4;
        } else if (path.endsWith(".m3u8")) {
            mediaType = MEDIA_TYPE_HLS;
        } else if (path.endsWith(".mpd")) {
            mediaType = MEDIA_TYPE_DASH;
        } else {
            mediaType = MEDIA_TYPE_UNKNOWN;
        }
        return mediaType;
    }

    public static Intent createChooserIntent(Uri uri) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        // The HLS MIME type is set whatever the URI points to, so only activities whose intent
        // filters accept that type match.
        intent.setDataAndType(uri, HLS_MIME_TYPE);
        return intent;
    }

    public static Intent createExternalPlayerLaunchIntent(String packageName, Uri uri) {
        final Intent chooserIntent = createChooserIntent(uri);
        final Intent externalPlayerIntent = new Intent();
        // Copies action, data and type, categories, component and package from the chooser intent
        // into the empty one; setPackage then limits it to the chosen app.
        externalPlayerIntent.fillIn(chooserIntent, Intent.FILL_IN_ACTION | Intent.FILL_IN_DATA
                | Intent.FILL_IN_CATEGORIES | Intent.FILL_IN_COMPONENT | Intent.FILL_IN_PACKAGE);
        externalPlayerIntent.setPackage(packageName);
        return externalPlayerIntent;
    }

    public static List<AppPlayerDescriptor> listAppPlayers(Context context) {
        // Only the in-app PlayerActivity is listed, as a single entry with its own label and icon.
        final Intent obretroPlayerIntent = new Intent(context, PlayerActivity.class);
        obretroPlayerIntent.setPackage(context.getPackageName());
        final AppPlayerDescriptor obretroPlayerDescriptor = new AppPlayerDescriptor(
                R.string.player_components__obretro_player, R.drawable.ic_launcher,
                obretroPlayerIntent);

        final List<AppPlayerDescriptor> appPlayers = new ArrayList<>();
        appPlayers.add(obretroPlayerDescriptor);

        return appPlayers;
    }

    public static List<ExternalPlayerDescriptor> listExternalPlayers(Context context) {
        final PackageManager packageManager = context.getPackageManager();
        final Intent chooserIntent = createChooserIntent(PlayerUtils.HLS_TEST_URI);
        // Uses a fixed HLS test URI rather than real media, so the list shows which installed
        // activities can handle HLS in general.
        List<ResolveInfo> resolveInfos = packageManager.queryIntentActivities(chooserIntent,
                PackageManager.MATCH_DEFAULT_ONLY);
        final List<ExternalPlayerDescriptor> externalPlayers = new ArrayList<>();
        // Adds one descriptor per matching activity, so a package with two matching activities
        // appears twice. FLAG_ACTIVITY_NEW_TASK lets the intent start from a non-Activity context.
        for (ResolveInfo info: resolveInfos) {
            final String packageName = info.activityInfo.packageName;
            final Intent playerIntent = new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(PlayerUtils.HLS_TEST_URI, PlayerUtils.HLS_MIME_TYPE)
                    .setPackage(packageName)
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ExternalPlayerDescriptor descriptor = new ExternalPlayerDescriptor(info, playerIntent);
            externalPlayers.add(descriptor);
        }
        return externalPlayers;
    }

    public static void showSelectExternalPlayerDialog(Context context, FragmentManager fragmentManager, Uri mediaUri) {
        final PackageManager manager = context.getPackageManager();
        final Intent chooserIntent = createChooserIntent(mediaUri);
        final List<ResolveInfo> appInfos = manager.queryIntentActivities(chooserIntent,
                PackageManager.MATCH_DEFAULT_ONLY);

        // When no app matches, a toast is shown instead of the dialog.
        if (appInfos.isEmpty()) {
            showInstallPlayerAppToast(context);
        } else {
            final ArrayList<Intent> playerIntents = new ArrayList<>();

            // playerIntents is filled in the same order as appInfos, so index i in one list
            // belongs to index i in the other when the dialog receives them.
            for (ResolveInfo appInfo: appInfos) {
                final Intent playerIntent = new Intent(Intent.ACTION_VIEW)
                        .setDataAndType(mediaUri, PlayerUtils.HLS_MIME_TYPE)
                        .setPackage(appInfo.activityInfo.packageName)
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                playerIntents.add(playerIntent);
            }
            SelectExternalPlayerDialog
                    .newInstance(appInfos, playerIntents)
                    .show(fragmentManager, "choose_external_player");
        }
    }

    public static void hideSelectExternalPlayerDialog(FragmentManager fragmentManager) {
        final Fragment dialog = fragmentManager.findFragmentByTag("choose_external_player");
        // The instanceof check also covers the case where no fragment has the tag, since
        // findFragmentByTag then returns null.
        if(dialog instanceof SelectExternalPlayerDialog) {
            final SelectExternalPlayerDialog playerSelectionDialog = (SelectExternalPlayerDialog) dialog;
            playerSelectionDialog.dismiss();
        }
    }

    private static void showInstallPlayerAppToast(Context context) {
        ToastBuilder.create(context)
                .setMessage(R.string.player_components__external_player_not_found)
                .setIcon(R.drawable.ic_browser)
                .show();
    }
}
