/*
 * Runs the app's advert handling end to end under Robolectric, against the test server that
 * AppHost exposes. A film with adverts is opened from the main screen by deep link. The player's
 * content fragment is then polled until an ImageAdvertFragment shows, and the server's list of
 * received request paths is compared before and after each step to prove which tracking pings and
 * log posts went out. Expected titles, times and links are read from the server's data.json, so
 * the tests follow that file. The last three tests call AdvertManager, AdvertBlockMatcher and the
 * VAST parser directly, with positions in milliseconds.
 */
package kz.mobikino.app;

import static kz.mobikino.app.testing.AppHost.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import kz.mobikino.app.testing.AppHost;

import net.obretro.api.ModelUtils;
import net.obretro.api.kibana.KibanaEvent;
import net.obretro.api.model.TrackingEvent;
import net.obretro.api.player.Adlist;
import net.obretro.api.player.Advert;
import net.obretro.api.player.Vast;
import net.obretro.application.MainActivity;
import net.obretro.application.activities.SettingsActivity;
import net.obretro.application.fragment.VideoInfoFragment;
import net.obretro.player.PlayerActivity;
import net.obretro.player.PlayerConfig;
import net.obretro.player.PrerollPlayerActivity;
import net.obretro.player.StandardMediaFragment;
import net.obretro.player.advert.AdvertBlock;
import net.obretro.player.advert.AdvertBlockMatcher;
import net.obretro.player.advert.AdvertManager;
import net.obretro.player.advert.ImageAdvertFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * Advert jobs (issue 10) from the main screen against the replacement server: pre-rolls and
 * mid-rolls in the built-in player, ad controls, pre-rolls before an external player, error
 * telemetry.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AdvertTest {

    /** A film delivered with adverts (advod): its stream carries the ad list URL. */
    private static final int ADVOD_VIDEO = 1004;
    /**
     * Package name that the shadow package manager is taught to resolve in
     * externalPlayerGetsPreRollFirst, so no such app has to be installed.
     */
    private static final String EXTERNAL_PLAYER = "org.example.hlsplayer";

    /**
     * Kept so that helpers can deliver deep-link intents to the already running main activity.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void start() {
        // Obtains the shared test server before MainActivity is built; the returned object is not
        // kept here.
        AppHost.server();
        AppHost.idle();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
    }

    @After
    public void stop() {
        // Runs after every test, even a failing one, so the ad list is answered again for the next
        // test.
        AppHost.server().setAdServerDown(false);
    }

    @Test
    public void preRollPlaysSendsPingsSkipsThenVideo() {
        // Baseline count: since() only looks at requests after this index, so pings left over from
        // earlier tests cannot satisfy the waits below.
        int pings = pings("/track/ad/1/").size();
        PlayerActivity player = play(ADVOD_VIDEO);
        ImageAdvertFragment ad = waitForAdvert(player);
        waitUntil("the start ping", () -> since(pings, "/track/ad/1/").contains("/track/ad/1/start"));
        assertTrue(AppHost.texts(ad.getView()).contains(advert(1).optString("title")));
        View skip = ad.getView().findViewById(R.id.ad_skip);
        assertFalse("skip before the skip time", skip.isEnabled());

        long shown = System.currentTimeMillis(); // the ad counts wall-clock time
        waitUntil("skip enabled", skip::isEnabled);
        // Allows one second of slack. With a skip_time of "00:05", seconds() gives 5, so at least
        // 4000 ms must pass between showing the advert and enabling skip.
        assertTrue(System.currentTimeMillis() - shown >= seconds(advert(1).optString("skip_time")) * 1000 - 1000);
        skip.performClick();
        // Skipping the last pre-roll must replace the advert fragment with the video fragment in
        // the same content slot.
        waitUntil("the video", () -> content(player) instanceof StandardMediaFragment);
        waitUntil("the skip ping", () -> since(pings, "/track/ad/1/").contains("/track/ad/1/skipAd"));
    }

    @Test
    public void midRollPlaysAtItsPositionAndLinksToAdvertiser() throws Exception {
        // the setting that waives the minimum ad-free interval since the pre-roll, ticked in the settings
        SettingsActivity settings = AppHost.openSettings(main);
        // The preference is ticked through the settings screen, as a user would do it, before
        // playing. Without it the mid-roll would fall inside the ad-free interval that follows the
        // pre-roll.
        AppHost.clickText(settings.getWindow().getDecorView(), main.getString(R.string.pref_title_ignore_advert_timeouts));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(main).getBoolean("pref_key_ignore_advert_timeouts", false));
        PlayerActivity player = play(ADVOD_VIDEO);
        View skip = waitForAdvert(player).getView().findViewById(R.id.ad_skip);
        waitUntil("skip enabled", skip::isEnabled);
        skip.performClick();
        waitUntil("the video", () -> content(player) instanceof StandardMediaFragment
                && content(player).getView() != null);
        View video = content(player).getView();
        TextView length = video.findViewById(R.id.time);
        // "1:39:00" is 99 minutes, or 5940000 ms, the same length the manager tests use. The seek
        // waits for it because timed blocks are not placed until the content's length is known.
        waitUntil("the video's length", () -> length.getText().toString().equals("1:39:00"));

        JSONObject midRoll = adBlock("midroll");
        int pings = pings("/track/ad/").size();
        SeekBar bar = video.findViewById(R.id.mediacontroller_progress);
        // Calls the bar's listener directly with fromUser true, the way a drag reports. The
        // progress passed is ten times time_start, which the manager test treats as a percentage
        // of the film.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, midRoll.getInt("time_start") * 10, true);
        ImageAdvertFragment ad = waitForAdvert(player);
        // The mid-roll block lists advert ids; the first one is the advert expected on screen.
        int id = midRoll.getJSONArray("adverts").getInt(0);
        waitUntil("the mid-roll's start ping", () -> since(pings, "/track/ad/").contains("/track/ad/" + id + "/start"));
        assertTrue(AppHost.texts(ad.getView()).contains(advert(id).optString("title")));

        ad.getView().findViewById(R.id.ad_link).performClick();
        // The advertiser link is opened as a separate VIEW activity from the player, not inside
        // it.
        Intent landing = shadowOf(player).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, landing.getAction());
        // The click target in data.json is a path on the server, so the server's base address is
        // put in front of it.
        assertEquals("http://127.0.0.1:" + AppHost.PORT + advert(id).optString("click"), landing.getDataString());
    }

    @Test
    public void failedAdListLetsVideoPlayAndReachesLogOnce() throws Exception {
        // With the ad server down, the ad list request fails. The video must still start, and the
        // failure is reported once to the log path.
        AppHost.server().setAdServerDown(true);
        int logged = AppHost.server().received("/log/").size();
        PlayerActivity player = play(ADVOD_VIDEO);
        waitUntil("the video", () -> content(player) instanceof StandardMediaFragment);
        waitUntil("the log event", () -> AppHost.server().received("/log/").size() > logged);
        // Extra idle rounds after the first log post give any second report a chance to arrive
        // before the count is checked.
        for (int i = 0; i < 50; i++) {
            AppHost.idle();
        }
        List<String> events = since(logged, "/log/");
        assertEquals(1, events.size());
        assertTrue(events.get(0).startsWith("/log/android_app text=ApiParseError&"));
        // The JSON payload follows "&data=" (6 characters) and is URL-encoded, so it is decoded
        // before its api_url field is read.
        String data = URLDecoder.decode(events.get(0).substring(events.get(0).indexOf("&data=") + 6), "UTF-8");
        assertEquals("http://127.0.0.1:" + AppHost.PORT + "/ads/list?video_id=" + ADVOD_VIDEO,
                new JSONObject(data).getString("api_url"));
        // the guard against reporting the log post's own failure knows the sink, and only the sink
        assertTrue(KibanaEvent.isKibanaEventRequest(KibanaEvent.getUrl()));
        // An ordinary API address is not treated as the log request, so that request's own
        // failures are still reported.
        assertFalse(KibanaEvent.isKibanaEventRequest(AppHost.server().baseUrl() + "stream"));
    }

    @Test
    public void externalPlayerGetsPreRollFirst() throws Exception {
        // Both settings are needed for the hand-off: the switch that allows external players and
        // the chosen player's package in the "player" preferences.
        PreferenceManager.getDefaultSharedPreferences(main).edit()
                .putBoolean(main.getString(R.string.player_components__pref_key_allow_external_players), true).commit();
        main.getSharedPreferences("player", 0).edit().putString("package", EXTERNAL_PLAYER).commit();
        // Registers the activity and a VIEW filter for the HLS type over http and https, so the
        // app's intent resolves to the chosen package.
        ComponentName component = new ComponentName(EXTERNAL_PLAYER, EXTERNAL_PLAYER + ".PlayerActivity");
        shadowOf(main.getPackageManager()).addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("application/vnd.apple.mpegurl");
        filter.addDataScheme("http");
        filter.addDataScheme("https");
        shadowOf(main.getPackageManager()).addIntentFilterForActivity(component, filter);

        tapPlay(ADVOD_VIDEO);
        // The pre-roll screen starts first; the external player is only started from it after the
        // advert.
        waitUntil("the pre-roll screen", () -> shadowOf(main).peekNextStartedActivity() != null);
        PrerollPlayerActivity preroll = AppHost.next(main, PrerollPlayerActivity.class);
        View skip = waitForAdvert(preroll).getView().findViewById(R.id.ad_skip);
        // Nothing is started while the advert is on screen, so the film cannot begin behind it.
        assertTrue(shadowOf(preroll).peekNextStartedActivity() == null);
        waitUntil("skip enabled", skip::isEnabled);
        skip.performClick();
        waitUntil("the external player", () -> shadowOf(preroll).peekNextStartedActivity() != null);
        Intent external = shadowOf(preroll).getNextStartedActivity();
        assertEquals(EXTERNAL_PLAYER, external.getPackage());
        assertEquals(Intent.ACTION_VIEW, external.getAction());
        assertTrue(external.getDataString().contains("/media/vod/" + ADVOD_VIDEO + "/"));
        // The pre-roll screen closes itself once it has handed the stream over.
        assertTrue(preroll.isFinishing());
    }

    @Test
    public void managerLoadsAheadPlaysInItsWindowAndKeepsTheAdFreeInterval() throws Exception {
        // 99 minutes in ms, matching the "1:39:00" the player shows.
        long duration = 5940000;
        // time_start is a percentage of the content. With a time_start of 30, for example, start
        // is 30 * 5940000 / 100 = 1782000 ms.
        long start = adBlock("midroll").getInt("time_start") * duration / 100;
        AdvertManager manager = manager();
        // A pre-roll is due at position 0 at once; the block reports PRE_ROLL as its prepared
        // type.
        assertEquals(Advert.Type.PRE_ROLL, search(manager, Advert.Type.PRE_ROLL, 0, AdvertManager.BlockRequest.ACTION_LOAD_BLOCK).getPreparedType());
        // timed blocks wait for the content's length
        search(manager, Advert.Type.MID_ROLL, start, AdvertManager.BlockRequest.ACTION_UNDEFINED);
        manager.setContentDuration(duration);
        // Once the length is known, the seek bar labels hold the mid-roll's percentage, and
        // nothing else.
        assertArrayEquals(new double[] {adBlock("midroll").getInt("time_start")}, manager.getAdvertLabels(), 0);

        // loaded up to 10 s ahead, played only once its window is reached, and only once
        search(manager, Advert.Type.MID_ROLL, start - 11000, AdvertManager.BlockRequest.ACTION_UNDEFINED);
        AdvertBlock midRoll = search(manager, Advert.Type.MID_ROLL, start - 9000, AdvertManager.BlockRequest.ACTION_LOAD_BLOCK);
        // Reports a successful load; the manager then waits for the block's window instead of
        // asking again.
        manager.onBlockPrepared(midRoll, true);
        search(manager, Advert.Type.MID_ROLL, start - 1000, AdvertManager.BlockRequest.ACTION_UNDEFINED);
        // Only at or after the start is the loaded block played, and it is the same instance that
        // was loaded.
        assertSame(midRoll, search(manager, Advert.Type.MID_ROLL, start + 1000, AdvertManager.BlockRequest.ACTION_PLAY_BLOCK));
        // A played mid-roll is not offered again, even though its position is still near.
        search(manager, Advert.Type.MID_ROLL, start + 2000, AdvertManager.BlockRequest.ACTION_UNDEFINED);

        // right after an advert the block's timeout keeps the next one away, unless timeouts are ignored
        manager = manager();
        manager.setContentDuration(duration);
        // Starts the ad-free interval, so a mid-roll at its own start is held back.
        manager.onAdvertEnded();
        search(manager, Advert.Type.MID_ROLL, start, AdvertManager.BlockRequest.ACTION_UNDEFINED);
        manager.setIgnoreTimeouts(true);
        // With timeouts ignored, the same search asks to load the block at once.
        search(manager, Advert.Type.MID_ROLL, start, AdvertManager.BlockRequest.ACTION_LOAD_BLOCK);
        // the look-ahead counts the playback still to pass before the block starts
        assertTrue(AdvertBlockMatcher.isAdvanceTimeoutMatches(midRoll, start - 300000, 10000, 0));
        assertFalse(AdvertBlockMatcher.isAdvanceTimeoutMatches(midRoll, start - 299000, 10000, 0));
        // 299 s of elapsed time alone is not enough for the block's own timeout either.
        assertFalse(AdvertBlockMatcher.isTimeoutMatches(midRoll, 299000));
    }

    @Test
    public void stickyPauseRollComesBackAfterAFailedLoadAndAfterPlaying() throws Exception {
        AdvertManager manager = manager();
        manager.setContentDuration(5940000);
        AdvertBlock pauseRoll = search(manager, Advert.Type.PAUSE_ROLL, 0, AdvertManager.BlockRequest.ACTION_LOAD_BLOCK);
        // While the block is loading, a repeated search asks for nothing, so no second load
        // starts.
        search(manager, Advert.Type.PAUSE_ROLL, 0, AdvertManager.BlockRequest.ACTION_UNDEFINED);
        // A failed load hands the block back, and the next search asks to load it again.
        manager.onBlockPrepared(pauseRoll, false);
        pauseRoll = search(manager, Advert.Type.PAUSE_ROLL, 0, AdvertManager.BlockRequest.ACTION_LOAD_BLOCK);
        manager.onBlockPrepared(pauseRoll, true);
        assertSame(pauseRoll, search(manager, Advert.Type.PAUSE_ROLL, 0, AdvertManager.BlockRequest.ACTION_PLAY_BLOCK));
        // After playing, a pause-roll is offered again, unlike the mid-roll above.
        manager.onBlockEnded(pauseRoll);
        search(manager, Advert.Type.PAUSE_ROLL, 0, AdvertManager.BlockRequest.ACTION_LOAD_BLOCK);
    }

    @Test
    public void vastParserReadsTheServersAdAndWrapperMergesTracking() throws Exception {
        String base = "http://127.0.0.1:" + AppHost.PORT;
        JSONObject source = advert(2);
        // Fetches the server's VAST for advert 2; each value is checked against that advert's
        // entry in data.json.
        Vast vast = vast(get(base + "/vast/2.xml"));
        // Durations in data.json are "mm:ss" or "hh:mm:ss" text; the parser gives milliseconds.
        assertEquals(seconds(source.getString("duration")) * 1000, vast.getDuration());
        assertTrue(vast.isSkipPostponed());
        assertEquals(seconds(source.getString("skip_time")) * 1000, vast.getSkipButtonStartTime());
        assertFalse(vast.isClosePostponed() || vast.isCloseImmediatelyAvailable());
        assertTrue(vast.hasImageFile() && !vast.hasVideoFile());
        // The click-through in the VAST is absolute, while data.json holds only the path.
        assertEquals(base + source.getString("click"), vast.getAdvertiserUri());
        assertEquals(source.getString("title"), vast.getTitle());
        assertEquals(base + "/track/ad/2/impression", vast.getEventCallback(TrackingEvent.IMPRESSION));
        assertEquals(base + "/track/ad/2/skipAd", vast.getEventCallback(TrackingEvent.SKIP_AD));
        assertFalse(vast.isWrapper());

        // The tag URI sits in CDATA padded with spaces, and the next assertion requires the parser
        // to trim them.
        Vast wrapper = vast("<VAST version=\"2.0\"><Ad><Wrapper>"
                + "<VASTAdTagURI><![CDATA[ " + base + "/vast/2.xml ]]></VASTAdTagURI>"
                + "<Impression>" + base + "/track/wrapper/impression</Impression>"
                + "<Extensions><Extension type=\"skipAd\">" + base + "/track/wrapper/skipAd</Extension></Extensions>"
                + "</Wrapper></Ad></VAST>");
        assertTrue(wrapper.isWrapper());
        assertEquals(base + "/vast/2.xml", wrapper.getWrappedAdvertUrl());
        // The assertions below show how wrapping merges events: impressions are appended after the
        // inner ones, while the wrapper's skipAd replaces the inner skipAd URL.
        vast.wrap(wrapper);
        assertEquals(Arrays.asList(base + "/track/ad/2/impression", base + "/track/wrapper/impression"),
                vast.getEventCallbacks(TrackingEvent.IMPRESSION));
        assertEquals(Arrays.asList(base + "/track/wrapper/skipAd"), vast.getEventCallbacks(TrackingEvent.SKIP_AD));

        // a skip time in neither mm:ss form spoils the whole document
        assertNull(vast("<VAST><Ad><InLine><Extensions>"
                + "<Extension type=\"skipTime\">5 s</Extension></Extensions></InLine></Ad></VAST>"));
        // a link text with a bare percent sign is kept as it reads
        assertEquals("Save 50% today", vast("<VAST><Ad><InLine><Extensions>"
                + "<Extension type=\"linkTxt\">save 50% today</Extension></Extensions></InLine></Ad></VAST>").getLinkText());
    }

    // ---- helpers ----

    /** Opens the video's details by deep link and taps Play. */
    private void tapPlay(int id) {
        // The deep link is delivered as a new intent to the running activity, not by starting a
        // new one.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("obretro://video/" + id)));
        // Waits until the Play button is laid out and visible, so the click reaches a live view.
        waitUntil("details of video " + id, () -> host() instanceof VideoInfoFragment && host().getView() != null
                && host().getView().findViewById(R.id.play) != null
                && host().getView().findViewById(R.id.play).isShown());
        host().getView().findViewById(R.id.play).performClick();
        AppHost.idle();
    }

    /** Taps Play on the video's details and opens the player it starts. */
    private PlayerActivity play(int id) {
        tapPlay(id);
        // Returns the PlayerActivity that the Play tap started, as AppHost.next builds it.
        return AppHost.next(main, PlayerActivity.class);
    }


    /**
     * Polls the player's content slot and returns only once the fragment there is an advert that
     * already has its view, so callers can look up its buttons.
     */
    private static ImageAdvertFragment waitForAdvert(FragmentActivity player) {
        waitUntil("an advert", () -> content(player) instanceof ImageAdvertFragment && content(player).getView() != null);
        return (ImageAdvertFragment) content(player);
    }

    /** A manager set up with the replacement server's ad list, as the player gets it. */
    private static AdvertManager manager() throws Exception {
        // Fetches the ad list without a video_id and parses it with the same creator the app uses.
        Adlist adlist = Adlist.CREATOR.createFromJSON(new JSONObject(get("http://127.0.0.1:" + AppHost.PORT + "/ads/list")));
        AdvertManager manager = new AdvertManager();
        manager.setup(new PlayerConfig.Builder().id(ADVOD_VIDEO).adlist(adlist.getAdverts()).build());
        return manager;
    }

    /** Searches for a block of the type at the position and checks what the manager asks for. */
    private static AdvertBlock search(AdvertManager manager, Advert.Type type, long position, int action) {
        // The request is filled with type and position and passed to search(). The action it comes
        // back with is compared, with a message such as "MID_ROLL at 1000". The block is returned
        // and may be null when none matches.
        AdvertManager.BlockRequest request = new AdvertManager.BlockRequest();
        request.prepare(type, position);
        manager.search(request);
        assertEquals(type + " at " + position, action, request.action);
        return request.block;
    }

    /** A VAST document parsed as the loader parses an answer. */
    @SuppressWarnings("unchecked")
    private static Vast vast(String xml) {
        // The cast gives access to createFromString; the tests show that it returns null for a
        // document that fails to parse.
        return ((ModelUtils.StringCreator<Vast>) Vast.CREATOR).createFromString(xml);
    }

    private static String get(String url) throws Exception {
        // The stream is closed by try-with-resources even when reading throws.
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Seconds of an "hh:mm:ss" or "mm:ss" time. */
    private static long seconds(String time) {
        long seconds = 0;
        for (String part : time.split(":")) {
            // Folds each part in base 60: "01:39:00" gives 1, then 99, then 5940. Integer.parseInt
            // throws on a part that is not a number.
            seconds = seconds * 60 + Integer.parseInt(part);
        }
        return seconds;
    }

    private static JSONObject advert(int id) {
        return data("adverts", "id", id);
    }

    private static JSONObject adBlock(String type) {
        return data("ad_blocks", "type", type);
    }

    /** The first object of a list in the replacement server's data whose key has the value. */
    private static JSONObject data(String list, String key, Object value) {
        // Reads data.json from the classpath on every call; nothing is cached between lookups.
        try (InputStream in = AdvertTest.class.getResourceAsStream("/kz/mobikino/server/data.json")) {
            JSONArray array = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray(list);
            for (int i = 0; i < array.length(); i++) {
                // Compares as strings, so the int id 2 matches a stored "2" or 2 alike.
                if (String.valueOf(value).equals(array.getJSONObject(i).optString(key))) {
                    return array.getJSONObject(i);
                }
            }
            // Thrown inside the try, so the catch below wraps it again as the cause of a new
            // AssertionError.
            throw new AssertionError("no " + key + " " + value + " in " + list);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The requests with the prefix that the server received after the first ones. */
    private static List<String> since(int first, String prefix) {
        List<String> all = AppHost.server().received(prefix);
        // If fewer than first requests are recorded, the result is empty instead of an exception.
        return all.subList(Math.min(first, all.size()), all.size());
    }

    private static List<String> pings(String prefix) {
        return AppHost.server().received(prefix);
    }

    private Fragment host() {
        // The main screen's current page sits in the host container.
        return main.getSupportFragmentManager().findFragmentById(R.id.host);
    }

    private static Fragment content(FragmentActivity player) {
        // Adverts and the video take turns in this one container of the player.
        return player.getSupportFragmentManager().findFragmentById(R.id.content);
    }
}
