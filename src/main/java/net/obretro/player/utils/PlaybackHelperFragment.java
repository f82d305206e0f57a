/*
 * A headless-looking fragment that either shows the player-selection dialog or loads a stream and
 * then launches a player intent. newInstance packs mode, id, metadata, intent and the prerolls
 * flag into the arguments. onCreate maps MODE_LOAD to STATE_LOADING, which onStart turns into
 * loadStream(), while MODE_SELECT opens SelectPlayerDialog, whose result comes back through
 * onActivityResult. The StreamLoader callbacks finish the flow: onStreamLoaded fills and possibly
 * wraps the intent and starts it, and onStreamFailed shows a toast. state and intent are saved
 * across recreation, and the loader is dropped in onStop.
 */
package net.obretro.player.utils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import net.obretro.api.model.Video;
import net.obretro.api.model.VideoStream;
import net.obretro.player.DefaultStreamLoader;
import net.obretro.player.PrerollPlayerActivity;
import net.obretro.player.StreamLoader;
import net.obretro.player.core.R;
import net.obretro.player.dialogs.SelectPlayerDialog;
import net.obretro.utils.AppPlayerDescriptor;
import net.obretro.utils.ExternalPlayerDescriptor;

/**
 * Used to call dialog (if needed) and start playback of specified id.
 */
public class PlaybackHelperFragment extends Fragment implements StreamLoader.StreamLoaderEventListener {
    public static final String TAG = "PlaybackHelperFragment";

    private static final int MODE_SELECT = 0;
    private static final int MODE_LOAD = 1;

    /**
     * onStart acts only on STATE_LOADING. READY and ERROR are final here, so returning from a
     * started player, or from an error, does not reload the stream.
     */
    private static final int STATE_UNKNOWN = 0;
    private static final int STATE_LOADING = 1;
    private static final int STATE_READY = 2;
    private static final int STATE_ERROR = 3;

    private View progressBar;

    private Video video;

    private int contentId;
    /**
     * The loader is non-null only between loadStream() and the first of onStop, onStreamLoaded or
     * a new loadStream().
     */
    private StreamLoader loader;

    private int state = STATE_UNKNOWN;
    private boolean showPrerolls;

    private Intent intent;

    public static PlaybackHelperFragment createPlayerSelectionFragment(int id, Video metadata, Intent intent) {
        return newInstance(MODE_SELECT, id, metadata, intent, false);
    }

    public static PlaybackHelperFragment createLoadStreamFragment(int id, Video metadata,
                                                                  Intent intent, boolean showPrerolls) {
        return newInstance(MODE_LOAD, id, metadata, intent, showPrerolls);
    }

    private static PlaybackHelperFragment newInstance(int mode, int id, Video metadata,
                                                      Intent intent, boolean showPrerolls) {
        Bundle bundle = new Bundle();
        bundle.putInt("extra_mode", mode);
        bundle.putInt("extra_id", id);
        bundle.putParcelable("extra_video", metadata);
        bundle.putParcelable("extra_intent", intent);
        bundle.putBoolean("extra_show_prerolls", showPrerolls);

        PlaybackHelperFragment fragment = new PlaybackHelperFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();
        contentId = arguments.getInt("extra_id");
        video = arguments.getParcelable("extra_video");
        showPrerolls = arguments.getBoolean("extra_show_prerolls");

        // On recreation, state and intent come from saved state rather than the arguments, because
        // onPlayerSelected may have replaced the intent and the flow may have moved on. The dialog
        // is opened only on first creation.
        if (savedInstanceState == null) {
            intent = arguments.getParcelable("extra_intent");
            int mode = arguments.getInt("extra_mode");
            state = (mode == MODE_LOAD) ? STATE_LOADING : STATE_UNKNOWN;
            if (mode == MODE_SELECT) {
                selectPlayer(intent);
            }
        } else {
            state = savedInstanceState.getInt("extra_state");
            intent = savedInstanceState.getParcelable("extra_intent");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("extra_state", state);
        // The saved intent is the current one, which after a selection is the chosen player's
        // intent, not the original argument.
        outState.putParcelable("extra_intent", intent);
    }

    @Override
    public @Nullable View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                                       @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.player_core__fragment_playback_helper, container, false);

        progressBar = root.findViewById(R.id.progress_view);

        return root;
    }

    private void progress(boolean enabled) {
        // progressBar is assigned in onCreateView. onStart, and the callbacks that follow it, run
        // after the view exists.
        progressBar.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes, and a cancelled dialog, are ignored, so the fragment stays in place
        // with its state unchanged.
        if (requestCode == PlayerUtils.REQUEST_CODE_SELECT_PLAYER && resultCode == Activity.RESULT_OK) {
            Intent i = data.getParcelableExtra("extra_intent");
            boolean external = data.getBooleanExtra("extra_is_external", false);
            boolean remember = data.getBooleanExtra("extra_remember", false);
            onPlayerSelected(i, external, remember);
        }
    }

    private void onPlayerSelected(Intent i, boolean external, boolean remember) {
        // Prerolls apply only to external players that are not VR. For example, an external VR
        // package yields false, and the in-app player always yields false.
        showPrerolls = external && !VrUtils.isExternalVrPlayer(i.getPackage());
        intent = i;

        // The remembered value is the package name, which vodPlayerChoice later compares with this
        // app's package, or checks for a matching activity.
        if (remember) {
            String packageName = i.getPackage();
            new PlayerPreferencesHelper(getContext()).setDefaultSelection(packageName);
        }

        // External players need the stream URI first, so the stream is loaded. The in-app player
        // intent is started as it is.
        if (external) {
            loadStream();
        } else {
            startActivity(intent);
        }
    }

    private void loadStream() {
        // The state is set before the load, so a stop in mid-load leaves STATE_LOADING and onStart
        // restarts the load.
        state = STATE_LOADING;
        if (loader != null) {
            // Any earlier loader is cleaned before it is replaced, so a stale load cannot deliver
            // a second callback to this fragment.
            loader.clean();
        }
        progress(true);
        loader = new DefaultStreamLoader();
        loader.load(contentId, this);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (state == STATE_LOADING) {
            loadStream();
        }
    }

    @Override
    public void onStop() {
        // The state stays STATE_LOADING if the load had not finished, so the next onStart starts a
        // fresh load.
        super.onStop();
        if (loader != null) {
            loader.clean();
            loader = null;
        }
    }

    @Override public void onStreamLoaded(VideoStream streamInfo) {
        // Setting READY first keeps onStart from reloading when the user comes back from the
        // launched player.
        state = STATE_READY;
        progress(false);
        if (loader != null) {
            loader.clean();
            loader = null;
        }
        // The MIME type marks the URI as an HLS playlist, so the external player can resolve it.
        intent.setDataAndType(streamInfo.getUri(), "application/vnd.apple.mpegurl");
        if (VrUtils.isExternalVrPlayer(intent.getPackage())) {
            // For external VR players the intent is rebuilt entirely from the video metadata and
            // the stream info, which drops the data set above.
            intent = VrUtils.createVrPlayerIntent(video, streamInfo);
        }
        if (showPrerolls && streamInfo.hasAdvertUri()) {
            // The player intent is wrapped in a preroll activity intent, which receives the
            // original intent to launch after the advert URI.
            intent = PrerollPlayerActivity.createExternalPlayerWithPrerollsLaunchIntent(getContext(),
                    streamInfo.getAdvertUri(), intent);
        }
        startActivity(intent);
    }

    @Override public void onStreamFailed(int id, int code) {
        // ERROR is not retried by onStart. A new load needs a new selection or a new fragment.
        state = STATE_ERROR;
        progress(false);
        Toast.makeText(getContext(), "Error.", Toast.LENGTH_SHORT).show();
    }

    private void selectPlayer(Intent appPlayerIntent) {
        List<ExternalPlayerDescriptor> externalPlayers = PlayerUtils.listExternalPlayers(getContext());
        // The dialog gets one in-app entry, wrapping the intent passed in, alongside every
        // external player that PlayerUtils lists.
        AppPlayerDescriptor appPlayer = new AppPlayerDescriptor(R.string.player_components__obretro_player,
                R.drawable.ic_launcher, appPlayerIntent);
        List<AppPlayerDescriptor> appPlayers = new ArrayList<>();
        appPlayers.add(appPlayer);

        SelectPlayerDialog dialog = SelectPlayerDialog.createVodDetailsSelectPlayerDialog(appPlayers, externalPlayers);
        // The target fragment and request code route the dialog's result back to onActivityResult
        // with REQUEST_CODE_SELECT_PLAYER.
        dialog.setTargetFragment(PlaybackHelperFragment.this, PlayerUtils.REQUEST_CODE_SELECT_PLAYER);
        dialog.show(getFragmentManager(), "SelectPlayerDialog");
    }
}
