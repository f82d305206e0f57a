/*
 * Robolectric tests that open a video's details by deep link and tap Play, then open the player
 * activity the tap started and check its behaviour against the requests that AppHost's test server
 * recorded and against the catalogue in data.json. Requests are counted with marks: a test takes
 * received("/").size() before an action, and since(mark, prefix) returns only the matching
 * requests that came after it. The main controller is built in start, and each player opened
 * through open is kept so that closePlayers can tear it down. The last three tests drive
 * StatefulPositioner, PlayerConfig and PlaybackStateValidator directly, with no screens.
 */
package kz.mobikino.app;

import static kz.mobikino.app.testing.AppHost.texts;
import static kz.mobikino.app.testing.AppHost.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kz.mobikino.app.testing.AppHost;

import net.obretro.api.model.VideoStream;
import net.obretro.application.MainActivity;
import net.obretro.application.fragment.HomeFragment;
import net.obretro.application.fragment.VideoInfoFragment;
import net.obretro.player.PlaybackState;
import net.obretro.player.PlayerActivity;
import net.obretro.player.PlayerConfig;
import net.obretro.player.RemoteControlReceiver;
import net.obretro.player.StandardMediaFragment;
import net.obretro.player.utils.PlaybackStateValidator;
import net.obretro.player.utils.PlayerUtils;
import net.obretro.player.utils.StatefulPositioner;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioManager;

/**
 * VOD player jobs (issue 9) from the details screen's Play button against the replacement server:
 * playback, quality and audio track, next episode, resumed positions, player choice and other
 * apps, media keys and audio focus, watch statistics, refused streams; then the rules beneath.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PlayerTest {

    /** A free film without adverts, one with three audio tracks, a free series without adverts. */
    private static final int FILM = 1001;
    private static final int FILM_WITH_TRACKS = 1015;
    private static final int SERIES = 1029;
    /**
     * The package name used both when the fake app is registered in installHlsPlayer and when a
     * test checks which package an intent was sent to.
     */
    private static final String HLS_PLAYER = "org.example.hlsplayer";

    /**
     * Built in start; openDetails and playEpisode send deep links through its newIntent, so they
     * reach the activity that is already running.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    /**
     * Filled only by open; closePlayers reads it to tear down each player a test left running.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void start() {
        // A test may switch the server to "drm" or "mp4", so each test resets it; the last test
        // shows that null gives a stream the player accepts.
        AppHost.server().setStreamFormat(null);
        AppHost.idle();
        // setup takes the activity through create, start and resume, so its fragment host exists
        // before the wait below.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        waitUntil("the home screen", () -> host() instanceof HomeFragment);
    }

    /** Players left open would keep listening on the app-wide event bus in the next test. */
    @After
    public void closePlayers() {
        for (ActivityController<?> player : opened) {
            // The reopening test destroys its first player itself, so a player that is already
            // destroyed is skipped here.
            if (!player.get().isDestroyed()) {
                player.pause().stop().destroy();
            }
        }
    }

    @Test
    public void playAsksForTheStreamAndPlays() throws Exception {
        // The mark is taken before play, so the stream request that the Play tap causes falls
        // after it.
        int mark = received("/").size();
        PlayerActivity player = play(FILM).get();
        StandardMediaFragment media = media(player);

        List<String> streams = since(mark, "/api/stream?");
        assertEquals(1, streams.size());
        // The query must start with the video id, with the resolution parameter straight after it.
        assertTrue(streams.get(0), streams.get(0).startsWith("/api/stream?video_id=" + FILM + "&resolution="));
        assertFalse(since(mark, "/media/vod/" + FILM + "/").isEmpty());
        // The action bar title of a film is the catalogue entry's title and nothing more.
        assertEquals(video(FILM).getString("title"), player.getSupportActionBar().getTitle().toString());

        long first = media.getPosition();
        // The position must move on by at least a second from its first reading, which proves that
        // playback really advances.
        waitUntil("the position to advance", () -> media.getPosition() >= first + 1000);
    }

    @Test
    public void qualityChangeReloadsTheStreamAtTheSamePosition() throws Exception {
        PlayerActivity player = play(FILM).get();
        StandardMediaFragment media = advanced(player, 2000);
        int mark = received("/").size();
        // The bitrate currently playing, read from the path segment of the newest playlist
        // request.
        int before = bitrateOf(received("/media/vod/" + FILM + "/"));

        View settings = settings(player);
        SeekBar quality = (SeekBar) settings.findViewById(R.id.quality_bar);
        assertEquals(View.VISIBLE, settings.findViewById(R.id.quality).getVisibility());
        long position = media.getPosition();
        // With Auto at step 0, step 1 picks the lowest real bitrate, which must differ from the
        // one now playing.
        touch(quality, 1); // the first bitrate after Auto

        waitUntil("the new stream's playlist", () -> !since(mark, "/media/vod/" + FILM + "/").isEmpty());
        // The media fragment may be rebuilt for the new stream, so it is looked up again rather
        // than reusing media.
        StandardMediaFragment rebuilt = media(player);
        List<String> streams = since(mark, "/api/stream?");
        assertEquals(1, streams.size());
        // Changing quality makes exactly one new stream request, and that request carries an
        // explicit bitrate parameter.
        Matcher asked = Pattern.compile("&bitrate=(\\d+)").matcher(streams.get(0));
        assertTrue(streams.get(0), asked.find());
        int bitrate = Integer.parseInt(asked.group(1));
        assertTrue(bitrate != before);
        // Every playlist request after the change must use that same bitrate in its path, e.g.
        // /media/vod/1001/<bitrate>/...
        assertEquals(bitrate, bitrateOf(since(mark, "/media/vod/" + FILM + "/")));
        // Playback goes on from at least the old position, so the reload does not restart the
        // film.
        assertTrue(rebuilt.getPosition() >= position);
    }

    @Test
    public void audioTrackChangeRebuildsThePlayerAtTheSamePosition() throws Exception {
        PlayerActivity player = play(FILM_WITH_TRACKS).get();
        StandardMediaFragment media = advanced(player, 2000);
        int mark = received("/").size();

        View settings = settings(player);
        List<String> tracks = texts(settings.findViewById(R.id.audio_tracks));
        JSONArray audio = video(FILM_WITH_TRACKS).getJSONArray("audio");
        // The settings show one row per audio entry in the catalogue.
        assertEquals(audio.length(), tracks.size());
        long position = media.getPosition();
        ((ViewGroup) settings.findViewById(R.id.audio_tracks)).getChildAt(1).performClick();

        waitUntil("the track's playlist", () -> !since(mark, "/media/vod/" + FILM_WITH_TRACKS + "/").isEmpty());
        StandardMediaFragment rebuilt = media(player);
        // A track change makes no new stream request; as the neighbour test shows, the player
        // config rewrites the audio segment of the media URI itself.
        assertTrue(since(mark, "/api/stream?").isEmpty());
        // After the switch, every playlist path must carry the /a/1/ segment.
        assertTrue(since(mark, "/media/vod/" + FILM_WITH_TRACKS + "/").stream().allMatch(p -> p.contains("/a/1/")));
        assertTrue(rebuilt.getPosition() >= position);
    }

    @Test
    public void episodeEndStartsTheNextEpisode() throws Exception {
        JSONArray episodes = video(SERIES).getJSONArray("seasons").getJSONObject(0).getJSONArray("episodes");
        PlayerActivity player = playEpisode(SERIES, 0).get();
        // Waiting for 500 ms of playback means the media is ready, so the seek bar maps onto the
        // real length.
        StandardMediaFragment media = advanced(player, 500); // ready, so its length is known
        int mark = received("/").size();

        SeekBar progress = (SeekBar) player.findViewById(R.id.mediacontroller_progress);
        // Twenty presses reach the end; the five extra presses keep the thumb pinned there
        // whatever rounding the steps have.
        for (int i = 0; i < 25; i++) { // the D-pad moves the thumb by a twentieth
            progress.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        }
        int next = episodes.getJSONObject(1).getInt("id");
        // The next episode counts as started only when its stream is requested and a different
        // media fragment is playing.
        waitUntil("the next episode", () -> !since(mark, "/api/stream?video_id=" + next + "&").isEmpty()
                && playing(player) != null && playing(player) != media);
        // An episode's title is the series title, a colon and a space, then the episode title.
        assertEquals(video(SERIES).getString("title") + ": " + episodes.getJSONObject(1).getString("title"),
                player.getSupportActionBar().getTitle().toString());
        // The new episode starts near its beginning rather than carrying over the old position.
        assertTrue(playing(player).getPosition() < 5000);
    }

    @Test
    public void playOnASeriesPlaysItsFirstEpisode() throws Exception {
        // Play on the series itself must choose the first episode of its first season.
        JSONObject episode = video(SERIES).getJSONArray("seasons").getJSONObject(0).getJSONArray("episodes").getJSONObject(0);
        int mark = received("/").size();
        PlayerActivity player = play(SERIES).get();
        media(player);
        assertEquals(video(SERIES).getString("title") + ": " + episode.getString("title"),
                player.getSupportActionBar().getTitle().toString());
        // The episode's own id, not the series id, appears in the playlist path.
        assertFalse(since(mark, "/media/vod/" + episode.getInt("id") + "/").isEmpty());
    }

    @Test
    public void reopeningResumesAtTheSavedPosition() throws Exception {
        int film = 1008;
        ActivityController<PlayerActivity> first = play(film);
        StandardMediaFragment media = advanced(first.get(), 3000);
        // The back press and the full lifecycle teardown give the player its chance to store the
        // position before it is read.
        first.get().onBackPressed();
        first.pause().stop().destroy();
        long saved = media.getPosition();
        assertTrue(saved >= 3000);
        // Finds the stored value that contains the film id in quotes; if none is found, the empty
        // fallback makes new JSONObject throw, which fails the test.
        String stored = RuntimeEnvironment.getApplication().getSharedPreferences("positioner", Context.MODE_PRIVATE)
                .getAll().values().stream().map(String::valueOf).filter(v -> v.contains("\"" + film + "\""))
                .findFirst().orElse("");
        // The stored position equals the fragment's last position exactly.
        assertEquals(saved, new JSONObject(stored).getLong("position"));

        // The details screen is still in the host, so tapping Play again starts a second player.
        host().getView().findViewById(R.id.play).performClick();
        PlayerActivity second = open(PlayerActivity.class).get();
        StandardMediaFragment resumed = media(second);
        assertTrue(resumed.getPosition() >= saved);
    }

    @Test
    public void choiceDialogListsTheAppPlayerAndHlsAppsAndHandsTheStreamOver() throws Exception {
        // Only with this preference set does Play offer a choice of players instead of opening the
        // app's own player.
        PreferenceManager.getDefaultSharedPreferences(main).edit()
                .putBoolean(main.getString(R.string.player_components__pref_key_allow_external_players), true).commit();
        installHlsPlayer();
        openDetails(FILM);
        int mark = received("/").size();
        host().getView().findViewById(R.id.play).performClick();

        AlertDialog dialog = dialog("SelectPlayerDialog");
        List<String> players = rows(dialog.getListView());
        // The app's own player comes first, followed by each installed app that can open HLS.
        assertEquals(List.of(main.getString(R.string.player_components__obretro_player), "HLS Player"), players);
        ListView list = dialog.getListView();
        // Row 1 is the installed app; the negative button then confirms the choice for this one
        // time.
        list.performItemClick(null, 1, list.getItemIdAtPosition(1));
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // "Just once"

        // The other app is started from the main activity, so its intent is queued on main's
        // shadow.
        waitUntil("the stream handed to the HLS app", () -> shadowOf(main).peekNextStartedActivity() != null);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(HLS_PLAYER, intent.getPackage());
        assertEquals(PlayerUtils.HLS_MIME_TYPE, intent.getType());
        // The intent carries the playlist address that came back from the stream request, which is
        // made exactly once.
        assertTrue(intent.getDataString(), intent.getDataString().contains("/media/vod/" + FILM + "/"));
        assertEquals(1, since(mark, "/api/stream?video_id=" + FILM + "&").size());
    }

    @Test
    public void settingsOpenTheStreamInAnotherApp() throws Exception {
        installHlsPlayer();
        PlayerActivity player = play(FILM).get();
        media(player);
        Uri stream = currentStream(player);

        settings(player).findViewById(R.id.change_player).performClick();
        AlertDialog dialog = dialog(player, "choose_external_player");
        // The list inside the player leaves out the app's own player and shows only other apps.
        assertEquals(List.of("HLS Player"), rows(dialog.getListView()));
        // Tapping row 0 hands the stream straight to that app, with no confirm button.
        dialog.getListView().performItemClick(null, 0, 0);

        Intent intent = shadowOf(player).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(HLS_PLAYER, intent.getPackage());
        // The other app gets the exact URI of the current playback.
        assertEquals(stream, intent.getData());
        assertEquals(PlayerUtils.HLS_MIME_TYPE, intent.getType());
        // The new-task flag must be set on the intent sent to the other app.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void mediaKeysHeadsetAndAudioFocusPauseAndResume() {
        PlayerActivity player = play(FILM).get();
        StandardMediaFragment media = media(player);

        // PAUSE and PLAY set the state directly, while HEADSETHOOK and PLAY_PAUSE toggle it, so
        // the four steps alternate.
        mediaKey(KeyEvent.KEYCODE_MEDIA_PAUSE);
        assertFalse(media.isPlaying());
        mediaKey(KeyEvent.KEYCODE_MEDIA_PLAY);
        assertTrue(media.isPlaying());
        mediaKey(KeyEvent.KEYCODE_HEADSETHOOK);
        assertFalse(media.isPlaying());
        mediaKey(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertTrue(media.isPlaying());

        // Plugging the headset in and then pulling it out must pause playback.
        headset(1);
        headset(0);
        assertFalse(media.isPlaying());
        // Playback is resumed first, so the focus loss below has something to pause.
        mediaKey(KeyEvent.KEYCODE_MEDIA_PLAY);

        ShadowAudioManager audio = shadowOf((AudioManager) player.getSystemService(Context.AUDIO_SERVICE));
        // The listener comes from the player's latest focus request, so a request must have been
        // made.
        AudioManager.OnAudioFocusChangeListener focus = audio.getLastAudioFocusRequest().listener;
        // A transient loss pauses playback, and regaining focus resumes it.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(media.isPlaying());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(media.isPlaying());
    }

    @Test
    public void watchStatisticsSessionCarriesTheDevice() throws Exception {
        int mark = received("/").size();
        ActivityController<PlayerActivity> player = play(FILM);
        media(player.get());
        waitUntil("the watch-stat session", () -> !since(mark, "/watchstat/session?").isEmpty());
        String session = since(mark, "/watchstat/session?").get(0);
        // The session query names the content as vod-<id>, carries the device fields, and has its
        // user placeholder replaced.
        assertTrue(session, session.contains("content=vod-" + FILM) && session.contains("d_type=mobile")
                && session.contains("d_os=android") && session.contains("d_app_version=1.0.0")
                && !session.contains("%user_id%"));
    }

    @Test
    public void drmAndNonHlsStreamsShowRetryThatRecovers() {
        // The server now answers with a stream the player refuses, so the player shows the retry
        // overlay instead of playing.
        AppHost.server().setStreamFormat("drm");
        PlayerActivity player = play(FILM).get();
        View retry = waitForRetry(player);
        // While the error shows, the control for switching to another player is hidden.
        assertEquals(View.GONE, player.findViewById(R.id.change_player).getVisibility());
        assertNull(playing(player));

        AppHost.server().setStreamFormat("mp4");
        int mark = received("/").size();
        retry.performClick();
        // Retrying makes exactly one new stream request, and an mp4 answer is refused as well,
        // bringing the retry button back.
        waitUntil("the second refusal", () -> since(mark, "/api/stream?").size() == 1 && retry.getVisibility() == View.VISIBLE);
        assertNull(playing(player));

        AppHost.server().setStreamFormat(null);
        retry.performClick();
        // With the default format the same retry button leads to playback, and the overlay is
        // hidden again.
        media(player);
        assertEquals(View.GONE, player.findViewById(R.id.retry_group).getVisibility());
    }

    // ---- rules ----

    @Test
    public void positionerKeepsTheFiveLatestPositivePositionsAndStoresThem() {
        Context context = RuntimeEnvironment.getApplication();
        // Trace: remembering ids 1 to 6 keeps the five latest, 2 to 6, so 1 drops out.
        StatefulPositioner positioner = new StatefulPositioner();
        for (int id = 1; id <= 6; id++) {
            positioner.remember(config(id, id * 1000));
        }
        PlayerConfig ended = config(7, 7000);
        // An ended config is not kept; if it were, id 2 would have been evicted.
        ended.markEnded();
        positioner.remember(ended);
        // Remembering position 0 removes the entry for id 5, which leaves 2, 3, 4 and 6.
        positioner.remember(config(5, 0)); // nothing to resume
        positioner.save(context);

        StatefulPositioner loaded = new StatefulPositioner();
        // A fresh positioner reads back what save wrote to the context.
        loaded.load(context);
        List<Long> positions = new ArrayList<>();
        for (int id = 1; id <= 7; id++) {
            PlayerConfig config = config(id, 0);
            // fill sets -1 for an id with no stored entry, which gives the expected list.
            loaded.fill(config);
            positions.add(config.getPosition());
        }
        assertEquals(List.of(-1L, 2000L, 3000L, 4000L, -1L, 6000L, -1L), positions);
    }

    @Test
    public void neighbourConfigsAndAudioTrackSelection() throws Exception {
        // Audio tracks sit at indexes 0 and 2, and the src's A/0 segment marks the active track 0.
        VideoStream stream = new VideoStream(new JSONObject()
                .put("video_id", 3002).put("title", "S: E2").put("prev", 3001).put("next", 3003)
                .put("src", "http://h/media/vod/3002/720/A/0/index.m3u8")
                .put("audio_tracks", new JSONArray()
                        .put(new JSONObject().put("index", 0).put("title", "RU").put("is_active", true))
                        .put(new JSONObject().put("index", 2).put("title", "EN"))));
        PlayerConfig config = new PlayerConfig.Builder().stream(stream).compat(true).forgetful(true).restart(true).build();

        PlayerConfig next = config.getNext();
        PlayerConfig previous = config.getPrevious();
        assertEquals(3003, next.getId());
        // The next config keeps the compat, forgetful and restart settings but has no media URI,
        // since only its id is known.
        assertTrue(next.isCompatibilityMode() && next.isForgetful() && next.isRestart() && !next.hasMediaUri());
        assertEquals(3001, previous.getId());
        // The previous config keeps compat and forgetful but does not restart.
        assertTrue(previous.isCompatibilityMode() && previous.isForgetful() && !previous.isRestart());

        config.selectAudioTrackByIndex(2);
        // Selecting index 2 rewrites /A/0/ as /a/2/ in the media URI.
        assertEquals("http://h/media/vod/3002/720/a/2/index.m3u8", config.getMediaUri().toString());
        // The active flag moves from the first track to the second.
        assertEquals(List.of(false, true), config.getAudioTracks().stream().map(t -> t.isActive()).collect(Collectors.toList()));

        // A stream marked as embed never builds a ready config, even though it has a src.
        assertFalse(new PlayerConfig.Builder().stream(new VideoStream(new JSONObject()
                .put("video_id", 5).put("src", "http://h/e.m3u8").put("is_embed", true))).build().isReady());
    }

    @Test
    public void debugValidatorFollowsThePlayersTransitions() {
        // obtain(true) gives the strict validator, which checks each step of the path below.
        PlaybackStateValidator debug = PlaybackStateValidator.obtain(true);
        int[] path = {PlaybackState.STATE_UNKNOWN, PlaybackState.STATE_CONFIG_PREPARING, PlaybackState.STATE_MEDIA_STARTING,
                PlaybackState.STATE_ROLLBLOCK, PlaybackState.STATE_MEDIA_STARTING, PlaybackState.STATE_MEDIA_PLAYING,
                PlaybackState.STATE_MEDIA_PAUSED, PlaybackState.STATE_MEDIA_RESUMED, PlaybackState.STATE_MEDIA_PLAYING,
                PlaybackState.STATE_MEDIA_ENDED, PlaybackState.STATE_CONFIG_PREPARING, PlaybackState.STATE_ERROR};
        // Each pair of neighbours in the path must be a valid transition, including a return to
        // MEDIA_STARTING after ROLLBLOCK.
        for (int i = 1; i < path.length; i++) {
            assertTrue(path[i - 1] + " -> " + path[i], debug.isValidStateTransition(path[i - 1], path[i]));
        }
        // Skipping preparation, playing after the end, and going from resumed to paused are all
        // rejected.
        assertFalse(debug.isValidStateTransition(PlaybackState.STATE_UNKNOWN, PlaybackState.STATE_MEDIA_PLAYING));
        assertFalse(debug.isValidStateTransition(PlaybackState.STATE_MEDIA_ENDED, PlaybackState.STATE_MEDIA_PLAYING));
        assertFalse(debug.isValidStateTransition(PlaybackState.STATE_MEDIA_RESUMED, PlaybackState.STATE_MEDIA_PAUSED));
        // The validator from obtain(false) accepts even a jump from UNKNOWN straight to ENDED.
        assertTrue(PlaybackStateValidator.obtain(false)
                .isValidStateTransition(PlaybackState.STATE_UNKNOWN, PlaybackState.STATE_MEDIA_ENDED));
    }

    // ---- helpers ----

    private Fragment host() {
        // The fragment now shown in the main activity's host container, or null.
        return main.getSupportFragmentManager().findFragmentById(R.id.host);
    }

    /** Opens the details of the video by deep link and waits for its Play button. */
    private void openDetails(int id) {
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("obretro://video/" + id)));
        // The arguments and a visible Play button show that the details have loaded, not just that
        // the fragment is there.
        waitUntil("the details of " + id, () -> host() instanceof VideoInfoFragment && host().getView() != null
                && ((VideoInfoFragment) host()).getArguments() != null
                && host().getView().findViewById(R.id.play).getVisibility() == View.VISIBLE);
    }

    /** Taps Play on the video's details and opens the player it starts. */
    private ActivityController<PlayerActivity> play(int id) {
        openDetails(id);
        host().getView().findViewById(R.id.play).performClick();
        return open(PlayerActivity.class);
    }

    /** Taps an episode of the series' first season on its details and opens the player. */
    private ActivityController<PlayerActivity> playEpisode(int series, int position) {
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("obretro://video/" + series)));
        // The adapter view inside the seasons pager must hold more items than position before a
        // tile can be tapped.
        waitUntil("the episodes of " + series, () -> host() instanceof VideoInfoFragment && host().getView() != null
                && AppHost.find(host().getView().findViewById(R.id.seasons_pager), AdapterView.class) != null
                && AppHost.find(host().getView().findViewById(R.id.seasons_pager), AdapterView.class).getAdapter() != null
                && AppHost.find(host().getView().findViewById(R.id.seasons_pager), AdapterView.class).getAdapter().getCount() > position);
        AdapterView<?> episodes = AppHost.find(host().getView().findViewById(R.id.seasons_pager), AdapterView.class);
        // Holding items is not enough; the tile must also be laid out as a child before its bounds
        // are read.
        waitUntil("the episode tiles", () -> episodes.getChildCount() > position);
        View tile = episodes.getChildAt(position);
        // Taps at the centre of the tile, in the coordinates of the adapter view that receives the
        // events.
        float x = tile.getLeft() + tile.getWidth() / 2f;
        float y = tile.getTop() + tile.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        episodes.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        episodes.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // The tap is only taken as a single tap after the double-tap window passes, so the looper
        // is run on by 500 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)); // a single tap once no second one follows
        return open(PlayerActivity.class);
    }

    /** Opens the activity the main screen started last, as the system would, keeping its lifecycle at hand. */
    private <T extends Activity> ActivityController<T> open(Class<T> type) {
        // Takes the newest started intent off main's shadow queue, so each started activity can be
        // opened only once.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertNotNull("no activity started", intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // Builds the activity from that very intent and records it for teardown in closePlayers.
        ActivityController<T> opened = Robolectric.buildActivity(type, intent).setup();
        this.opened.add(opened);
        return opened;
    }

    /** The media fragment once it plays. */
    private static StandardMediaFragment playing(PlayerActivity player) {
        Fragment content = player.getSupportFragmentManager().findFragmentById(R.id.content);
        // Returns null unless the content is a media fragment that is playing at this moment.
        return content instanceof StandardMediaFragment && ((StandardMediaFragment) content).isPlaying()
                ? (StandardMediaFragment) content : null;
    }

    private static StandardMediaFragment media(PlayerActivity player) {
        // Waits until a fragment plays, then reads it again, since playing only returns it while
        // it plays.
        waitUntil("playback", () -> playing(player) != null);
        return playing(player);
    }

    /** Waits until playback has passed the position (ms). */
    private static StandardMediaFragment advanced(PlayerActivity player, long position) {
        StandardMediaFragment media = media(player);
        waitUntil("position " + position, () -> {
            // Each poll moves the main looper on by 250 ms, and that is what moves playback time
            // forward.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            return media.getPosition() >= position;
        });
        return media;
    }

    /** Opens the playback settings through the toolbar's settings item. */
    private static View settings(PlayerActivity player) {
        MenuItem item = player.getToolbar().getMenu().findItem(R.id.action_settings);
        // The item must be visible and enabled, as a user's tap would require.
        assertTrue(item.isVisible() && item.isEnabled());
        // Calls the same handler a toolbar tap would reach.
        player.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item); // the toolbar hands a tap on here

        waitUntil("the settings", () -> {
            Fragment settings = player.getSupportFragmentManager().findFragmentById(R.id.settings);
            // A width above zero shows that the settings panel has been laid out, which touch
            // needs to work out its x.
            return settings != null && settings.getView() != null && settings.getView().getWidth() > 0;
        });
        return player.getSupportFragmentManager().findFragmentById(R.id.settings).getView();
    }

    /** Taps the seek bar at the step and lifts the finger there. */
    private static void touch(SeekBar bar, int step) {
        // x maps the step onto the track between the paddings; e.g. width 300, paddings 16 each
        // and max 4 give 16 + 268 * 1 / 4 = 83 for step 1.
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * step / (float) bar.getMax();
        float y = bar.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // The bar must land exactly on the step, or the test's choice of quality would be wrong.
        assertEquals(step, bar.getProgress());
    }

    private static Uri currentStream(PlayerActivity player) {
        // The media URI comes from the PlayerConfig in the fragment's arguments.
        return ((StandardMediaFragment) player.getSupportFragmentManager().findFragmentById(R.id.content))
                .getArguments().<PlayerConfig>getParcelable("extra_player_config").getMediaUri();
    }

    private static View waitForRetry(PlayerActivity player) {
        // The overlay counts as shown only when both its group and its button are visible.
        waitUntil("the error overlay", () -> player.findViewById(R.id.retry_group) != null
                && player.findViewById(R.id.retry_group).getVisibility() == View.VISIBLE
                && player.findViewById(R.id.retry_button).getVisibility() == View.VISIBLE);
        return player.findViewById(R.id.retry_button);
    }

    /** An app that opens HLS playlists, as the package manager would list it. */
    private static void installHlsPlayer() throws Exception {
        ComponentName component = new ComponentName(HLS_PLAYER, HLS_PLAYER + ".PlayerActivity");
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        // Registers the activity with the shadow package manager, as if the app were installed.
        ActivityInfo info = shadowOf(pm).addActivityIfNotPresent(component);
        info.nonLocalizedLabel = "HLS Player";
        // Both the activity label and the application label are set, so either lookup shows the
        // same name.
        info.applicationInfo.nonLocalizedLabel = "HLS Player";
        // The filter matches VIEW intents for HLS playlists over http or https, as the app's
        // queries for external players need.
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("http");
        filter.addDataScheme("https");
        filter.addDataType(PlayerUtils.HLS_MIME_TYPE);
        shadowOf(pm).addIntentFilterForActivity(component, filter);
    }

    private AlertDialog dialog(String tag) {
        return dialog(main, tag);
    }

    private static AlertDialog dialog(FragmentActivity activity, String tag) {
        // The fragment is found by its tag, and its dialog exists only after it has been shown.
        waitUntil("dialog " + tag, () -> activity.getSupportFragmentManager().findFragmentByTag(tag) != null
                && ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog() != null);
        return (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    /** The texts of a list's rows, as its adapter draws them. */
    private static List<String> rows(ListView list) {
        ListAdapter adapter = list.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // A null convertView makes the adapter build a fresh row, and its texts are joined
            // with spaces.
            rows.add(String.join(" ", texts(adapter.getView(i, null, list))));
        }
        return rows;
    }

    /** A press of a media button, as the system hands it to the registered receiver. */
    private static void mediaKey(int code) {
        Context app = RuntimeEnvironment.getApplication();
        // Each press is sent as a key-down and then a key-up broadcast.
        for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            // The explicit component sends the broadcast to the receiver directly.
            app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
                    .setComponent(new ComponentName(app, RemoteControlReceiver.class))
                    .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, code)));
        }
        AppHost.idle();
    }

    private static void headset(int state) {
        // A state of 1 means the headset is plugged in and 0 means it is pulled out.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", state));
        AppHost.idle();
    }

    private static PlayerConfig config(int id, long position) {
        return new PlayerConfig.Builder().id(id).title("video " + id).position(position).build();
    }

    private static List<String> received(String prefix) {
        return AppHost.server().received(prefix);
    }

    /** Requests with the prefix the server got after the first mark ones. */
    private static List<String> since(int mark, String prefix) {
        List<String> all = received("/");
        // Math.min keeps subList in range if the mark is larger than the current count.
        return all.subList(Math.min(mark, all.size()), all.size()).stream()
                .filter(line -> line.startsWith(prefix)).collect(Collectors.toList());
    }

    /** The bitrate of the last media request, from its path /media/vod/id/bitrate/... */
    private static int bitrateOf(List<String> media) {
        // Splitting "/media/vod/3002/720/..." on "/" gives "", "media", "vod", "3002", "720", so
        // element 4 is the bitrate.
        return Integer.parseInt(media.get(media.size() - 1).split("/")[4]);
    }

    private static JSONObject data() throws Exception {
        // The catalogue is parsed again on every call, and the stream is closed afterwards.
        try (InputStream in = PlayerTest.class.getResourceAsStream("/kz/mobikino/server/data.json")) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    private static JSONObject video(int id) throws Exception {
        JSONArray videos = data().getJSONArray("videos");
        for (int i = 0; i < videos.length(); i++) {
            if (videos.getJSONObject(i).getInt("id") == id) {
                return videos.getJSONObject(i);
            }
        }
        // An id missing from the catalogue fails the test instead of returning null.
        throw new AssertionError("no video " + id);
    }
}
