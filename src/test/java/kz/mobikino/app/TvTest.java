/*
 * Drives the TV features under Robolectric: the TV screen opened from the drawer menu, TvActivity
 * for a tapped channel, its overlays, and the restart into PlayerActivity. start() parses
 * data.json into data, and the expected titles, schedule slots and times come from it. Time checks
 * work out what airs now in the data's own "timezone" and allow a few seconds of tolerance. Two
 * tests call ScheduleCache and PendingTimerHelper directly with programmes built in the test.
 */
package kz.mobikino.app;

import static kz.mobikino.app.testing.AppHost.clickText;
import static kz.mobikino.app.testing.AppHost.texts;
import static kz.mobikino.app.testing.AppHost.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import kz.mobikino.app.testing.AppHost;

import net.obretro.api.Api;
import net.obretro.api.model.TvChannel;
import net.obretro.api.model.TvPackage;
import net.obretro.api.model.epg.EpgChannel;
import net.obretro.api.model.epg.EpgProgram;
import net.obretro.application.MainActivity;
import net.obretro.application.activities.AuthActivity;
import net.obretro.application.fragment.HomeFragment;
import net.obretro.application.fragment.TvFragment;
import net.obretro.application.purchase.PurchaseActivity;
import net.obretro.application.view.ExtHorizontalList;
import net.obretro.application.view.adapter.TvSectionedGridAdapter;
import net.obretro.player.ChannelsFragment;
import net.obretro.player.PlayerActivity;
import net.obretro.player.ScheduleFragment;
import net.obretro.player.StandardMediaFragment;
import net.obretro.player.TvActivity;
import net.obretro.player.TvMediaFragment;
import net.obretro.player.tv.PlayerPendingAction;
import net.obretro.player.tv.TvScheduleAdapter;
import net.obretro.player.utils.ExpiringTvProgram;
import net.obretro.player.utils.PendingTimerHelper;
import net.obretro.player.utils.ScheduleCache;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * TV jobs (issue 8) from the main screen against the replacement server: the packages screen, a
 * live channel and its switching, the channel grid and guide overlays, restart of the current
 * programme, channel favourites and the login gate of an unavailable channel.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class TvTest {

    private MainActivity main;
    /**
     * Parsed in start() for each test; the expectations read titles, channels, schedules and the
     * time zone from it.
     */
    private JSONObject data;

    @Before
    public void start() throws Exception {
        AppHost.server();
        try (InputStream in = TvTest.class.getResourceAsStream("/kz/mobikino/server/data.json")) {
            data = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        AppHost.idle();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Tests begin only once the host container holds HomeFragment.
        waitUntil("the home screen", () -> host() instanceof HomeFragment);
    }

    @Test
    public void tvScreenListsPackagesAndChannels() throws Exception {
        TvFragment tv = openTv();
        TvSectionedGridAdapter adapter = grid(tv);
        List<String> packages = new ArrayList<>();
        for (TvPackage tvPackage : adapter.getPackages()) {
            packages.add(tvPackage.getTitle());
        }
        // Packages appear in the order of the data's tv.packages array, and channels in the order
        // of its channels array.
        assertEquals(titles(data.getJSONObject("tv").getJSONArray("packages")), packages);
        assertEquals(titles(data.getJSONArray("channels")), channelTitles(adapter));
        waitUntil("the premium package's Buy", () -> texts(tv.getView()).contains(main.getString(R.string.buy_package)));
    }

    @Test
    public void freeChannelPlaysInTvActivity() throws Exception {
        TvActivity tv = watch("Khabar");
        assertEquals(501, tv.getTvConfig().getChannelId());
        assertEquals("Khabar", tv.getTvConfig().getChannel().getTitle());
    }

    @Test
    public void nextAndPreviousSwitchChannels() throws Exception {
        TvActivity tv = watch("Khabar");
        tv.findViewById(R.id.next).performClick();
        // Waiting on playing() together with the id makes the test wait for the new stream to be
        // ready, not just for the id to change.
        waitUntil("the next channel playing", () -> tv.getTvConfig().getChannelId() == 502 && playing(tv));
        tv.findViewById(R.id.prev).performClick();
        waitUntil("the previous channel playing", () -> tv.getTvConfig().getChannelId() == 501 && playing(tv));
    }

    @Test
    public void channelGridShowsChannelsAndSwitches() throws Exception {
        TvActivity tv = watch("Khabar");
        tv.findViewById(R.id.channels).performClick();
        waitUntil("the channel grid", () -> overlay(tv) instanceof ChannelsFragment && overlay(tv).getView() != null
                && texts(overlay(tv).getView()).contains("24KZ"));
        clickText(overlay(tv).getView(), "24KZ");
        // A null overlay means the grid closed itself after the pick.
        waitUntil("24KZ playing", () -> overlay(tv) == null && tv.getTvConfig().getChannelId() == 503
                && playing(tv));
    }

    @Test
    public void guideShowsTodaysProgrammes() throws Exception {
        // the device's midnight falls inside the programme on air, which then began "yesterday"
        ZoneId zone = ZoneId.of(data.getString("timezone"));
        ZonedDateTime now = ZonedDateTime.now(zone);
        ZonedDateTime start = now.with(LocalTime.parse(slotOnAir("general").getString("start")));
        // A slot whose start time today is later than now began yesterday, so one day is taken
        // off.
        long began = (start.isAfter(now) ? start.minusDays(1) : start).toInstant().toEpochMilli();
        // Midpoint between the slot's start and now: a start of 10:00 and a now of 11:00 give
        // 10:30.
        long midnight = began + (now.toInstant().toEpochMilli() - began) / 2;
        // Minus the midpoint's milliseconds since UTC midnight, so a zone with this offset has its
        // midnight at the midpoint; a midpoint of 10:30 UTC gives -10.5 h.
        long offset = -Math.floorMod(midnight, 86400000L);
        // Offsets below -12 h get a day added and keep the same midnight instant: -13 h becomes
        // +11 h, while -10.5 h stays as it is.
        TimeZone.setDefault(new SimpleTimeZone((int) (offset < -43200000L ? offset + 86400000L : offset), "device"));
        try {
            TvActivity tv = watch("Khabar");
            tv.findViewById(R.id.schedule).performClick();
            waitUntil("the guide", () -> overlay(tv) instanceof ScheduleFragment && overlay(tv).getView() != null
                    && list(overlay(tv)).getVisibility() == View.VISIBLE);
            TvScheduleAdapter adapter = (TvScheduleAdapter) list(overlay(tv)).getAdapter();
            // The entry closest to now must be the slot on air, even though in device time that
            // slot began the day before.
            assertEquals(slotOnAir("general").getString("title"),
                    adapter.getItem(adapter.getClosestToNowProgramPosition()).getTitle());
            assertTrue(texts(overlay(tv).getView()).contains(slotOnAir("general").getString("title")));
        } finally {
            // Passing null restores the default zone, so later tests do not run in the shifted
            // zone.
            TimeZone.setDefault(null);
        }
    }

    @Test
    public void favouriteIsAddedAndRemoved() throws Exception {
        // Favourites need a signed-in user.
        login();
        TvActivity tv = watch("Qazaqstan");
        shadowOf(tv).clickMenuItem(R.id.action_manage_favs);
        waitUntil("the favourite added", () -> !received("user/favorite/tv/add").isEmpty());
        // Closing the player returns to the main activity so the TV screen can be reopened.
        tv.finish();
        TvFragment screen = reopenTv();
        // Favourites appear as the first package, so the first channel title in the grid is the
        // one just added.
        waitUntil("the favourites section", () -> channelTitles(grid(screen)).get(0).equals("Qazaqstan")
                && grid(screen).getPackages().get(0).getTitle().equals(main.getString(R.string.title_favorite)));

        TvActivity again = watch("Qazaqstan");
        shadowOf(again).clickMenuItem(R.id.action_manage_favs);
        waitUntil("the favourite removed", () -> !received("user/favorite/tv/delete").isEmpty());
        again.finish();
        TvFragment after = reopenTv();
        // Once the favourite is removed, only the data's two packages remain.
        waitUntil("no favourites section", () -> grid(after).getPackages().size() == 2);
    }

    @Test
    public void unavailableChannelLoggedOutAsksForLogin() throws Exception {
        openTv();
        clickChannel("Sport Plus");
        // A logged-out tap on an unavailable channel starts AuthActivity instead of the player.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(AuthActivity.class.getName(), intent.getComponent().getClassName());
    }

    @Test
    public void buyStartsPackagePurchase() throws Exception {
        login();
        TvFragment tv = openTv();
        waitUntil("the Buy button", () -> texts(tv.getView()).contains(main.getString(R.string.buy_package)));
        clickText(tv.getView(), main.getString(R.string.buy_package));
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(PurchaseActivity.class.getName(), intent.getComponent().getClassName());
    }

    @Test
    public void vodChannelCountsDownToTheNextProgramme() throws Exception {
        openTv();
        clickChannel("Cinema");
        TvActivity tv = AppHost.next(main, TvActivity.class);
        waitUntil("the countdown", () -> tv.findViewById(R.id.player_core__current_pending_action) != null
                && ((TextView) tv.findViewById(R.id.player_core__current_pending_action)).getText().toString().matches("[\\d:]+"));
        String shown = ((TextView) tv.findViewById(R.id.player_core__current_pending_action)).getText().toString();
        long left = secondsToNextSlot("cinema");
        // Three seconds of slack allow for time passing between reading the text and computing the
        // remaining time.
        assertTrue(shown + " for " + left + " s", Math.abs(seconds(shown) - left) <= 3);
    }

    @Test
    @Config(qualifiers = "w720dp-h400dp-xhdpi") // the restart button shows from 600 dp
    public void restartPlaysTheProgrammeFromItsStart() throws Exception {
        TvActivity tv = watch("Cinema");
        waitUntil("the restart button", () -> tv.findViewById(R.id.restart).getVisibility() == View.VISIBLE);
        // the channel plays the object from where its slot is; every cinema slot lasts 90 minutes
        long shown = seconds(((TextView) tv.findViewById(R.id.player_core__current_position)).getText().toString());
        // With 1200 s left in a 5400 s slot, the position should be 4200 s.
        long intoSlot = 90 * 60 - secondsToNextSlot("cinema");
        assertTrue(shown + " s for " + intoSlot + " s", Math.abs(shown - intoSlot) <= 5);

        tv.findViewById(R.id.restart).performClick();
        PlayerActivity player = AppHost.next(tv, PlayerActivity.class);
        waitUntil("the programme playing", () -> player.getSupportFragmentManager().findFragmentById(R.id.content)
                instanceof StandardMediaFragment && ((StandardMediaFragment) player.getSupportFragmentManager()
                .findFragmentById(R.id.content)).isPlaying());
        List<String> streams = received("stream");
        // The last stream request names the on-air slot's object_id, so the restart plays that
        // object.
        assertTrue(streams.get(streams.size() - 1).contains("video_id=" + slotOnAir("cinema").getInt("object_id")));
        assertTrue(((StandardMediaFragment) player.getSupportFragmentManager().findFragmentById(R.id.content))
                .getPosition() < 5000);
    }

    @Test
    public void homeTvRowPlaysAFreeChannelAndAsksAGuestToLogIn() throws Exception {
        // a tap does nothing until the home has the subscription info, so it is repeated until one opens the player
        waitUntil("Khabar opened from the home's TV row", () -> {
            if (texts(host().getView()).contains("Khabar")) {
                clickText(host().getView(), "Khabar");
            }
            return shadowOf(main).peekNextStartedActivity() != null;
        });
        TvActivity tv = AppHost.next(main, TvActivity.class);
        waitUntil("Khabar playing", () -> playing(tv));
        assertEquals(501, tv.getTvConfig().getChannelId());

        View row = AppHost.findText(host().getView(), "Khabar");
        // Climbs from the matched text view up through its parents to the horizontal row that
        // holds it.
        while (!(row instanceof ExtHorizontalList)) {
            row = (View) row.getParent();
        }
        ((ExtHorizontalList) row).setCurrentX(10000);
        waitUntil("a premium channel in the row", () -> texts(host().getView()).contains("Sport Plus"));
        clickText(host().getView(), "Sport Plus");
        assertEquals(AuthActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void scheduleCacheMergesChunksAndFindsWhatAirsNow() {
        long now = System.currentTimeMillis();
        long min = 60000;
        TvChannel channel = new TvChannel(501, 11, "Khabar", false, null);
        ScheduleCache cache = ScheduleCache.getInstance();
        // ScheduleCache is a singleton shared across tests, so it is emptied first and again at
        // the end.
        cache.clear();
        assertEquals(null, cache.getCurrentProgram(channel));

        EpgProgram news = new EpgProgram(1, "News", now - 60 * min, now + 30 * min);
        EpgProgram film = new EpgProgram(2, "Film", now + 20 * min, now + 120 * min);
        cache.put(new EpgChannel(11, "Khabar", new ArrayList<>(Arrays.asList(film))));
        cache.put(new EpgChannel(11, "Khabar", new ArrayList<>(Arrays.asList(
                new EpgProgram(1, "News", now - 60 * min, now + 30 * min), news))));
        ExpiringTvProgram current = cache.getCurrentProgram(channel);
        assertEquals("News", current.getEpgProgram().getTitle());
        // News would end 30 minutes from now, but the merged schedule ends it where Film begins.
        assertEquals(now + 20 * min, current.getExpirationTime()); // cut where the film starts

        cache.clear();
        cache.put(new EpgChannel(11, "Khabar", new ArrayList<>(Arrays.asList(
                new EpgProgram(3, "Morning", now - 120 * min, now - 60 * min),
                new EpgProgram(4, "Evening", now + 60 * min, now + 120 * min)))));
        current = cache.getCurrentProgram(channel);
        // Nothing airs between Morning and Evening, so a gap programme stands in until Evening
        // starts.
        assertTrue(current.getEpgProgram().isGap());
        assertEquals(now + 60 * min, current.getExpirationTime());

        cache.clear();
        cache.put(new EpgChannel(11, "Khabar", new ArrayList<>(Arrays.asList(
                new EpgProgram(5, "Late", now - 120 * min, now - 60 * min)))));
        // With only past programmes known, no gap is made after the last one and the result is
        // null.
        assertEquals(null, cache.getCurrentProgram(channel));
        cache.clear();
    }

    @Test
    public void pendingSwitchCountsDownAndGoesStaleWhenDueOrDone() {
        TextView text = new TextView(main);
        PendingTimerHelper timer = PendingTimerHelper.create(text);
        // 3725900 ms is 1 h 2 min 5.9 s; after the small delay before display, this shows as
        // 1:02:05.
        PlayerPendingAction later = new PlayerPendingAction(System.currentTimeMillis() + 3725900);
        timer.setup(later);
        AppHost.idle();
        assertEquals("1:02:05", text.getText().toString());
        assertFalse(later.isStale());
        later.execute();
        // Executing marks the action stale.
        assertTrue(later.isStale());

        PlayerPendingAction due = new PlayerPendingAction(System.currentTimeMillis() - 1);
        // An action whose time has already passed is stale before it is ever executed.
        assertTrue(due.isStale());
        timer.setup(due);
        AppHost.idle();
        assertEquals("executing...", text.getText().toString());
        timer.clean();
        // clean() hides the text view.
        assertEquals(View.GONE, text.getVisibility());
    }

    // ---- helpers ----

    private Fragment host() {
        return main.getSupportFragmentManager().findFragmentById(R.id.host);
    }

    private TvFragment openTv() {
        // The drawer item is found by its tag, the fragment_tv string, and passed straight to
        // menuClicked.
        View item = main.findViewById(R.id.drawer_menu).findViewWithTag(main.getString(R.string.fragment_tv));
        main.menuClicked(item);
        waitUntil("the TV screen", () -> host() instanceof TvFragment && host().getView() != null
                && grid((TvFragment) host()) != null && grid((TvFragment) host()).getPackages().size() >= 2);
        return (TvFragment) host();
    }

    /** Comes back to the main screen after the player and waits for the TV screen's fresh data. */
    private TvFragment reopenTv() {
        // Lets the main activity resume after the player has finished.
        AppHost.idle();
        return openTv();
    }

    private static TvSectionedGridAdapter grid(TvFragment tv) {
        return (TvSectionedGridAdapter) ((android.widget.GridView) tv.getView().findViewById(R.id.grid)).getAdapter();
    }

    private static List<String> channelTitles(TvSectionedGridAdapter adapter) {
        List<String> result = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof TvChannel) {
                result.add(((TvChannel) adapter.getItem(i)).getTitle());
            }
        }
        return result;
    }

    private void clickChannel(String title) {
        android.widget.GridView view = (android.widget.GridView) host().getView().findViewById(R.id.grid);
        TvSectionedGridAdapter adapter = grid((TvFragment) host());
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof TvChannel && title.equals(((TvChannel) adapter.getItem(i)).getTitle())) {
                // Clicks the first channel with the title, using its adapter position and id with
                // no item view.
                view.performItemClick(null, i, adapter.getItemId(i));
                return;
            }
        }
        throw new AssertionError("no channel " + title);
    }

    /** Taps the channel on the TV screen and waits for its player to play. */
    private TvActivity watch(String title) {
        openTv();
        clickChannel(title);
        TvActivity tv = AppHost.next(main, TvActivity.class);
        waitUntil(title + " playing", () -> playing(tv));
        return tv;
    }

    /** The player is ready: the progress shown while the stream loads and buffers is gone. */
    private static boolean playing(TvActivity tv) {
        // Ready means the media fragment is resumed and the progress view is not visible.
        return media(tv) != null && media(tv).isResumed() && tv.getProgressView().getVisibility() != View.VISIBLE;
    }

    private static TvMediaFragment media(TvActivity tv) {
        return (TvMediaFragment) tv.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    private static Fragment overlay(TvActivity tv) {
        // Channel grid and guide overlays share the R.id.tv container; null when none is shown.
        return tv.getSupportFragmentManager().findFragmentById(R.id.tv);
    }

    private static StickyListHeadersListView list(Fragment schedule) {
        return (StickyListHeadersListView) schedule.getView().findViewById(R.id.list);
    }

    private static List<String> received(String path) {
        return AppHost.server().received("/api/" + path);
    }

    private void login() {
        Api.getInstance().withoutCallback().login("380501234567", "secret1");
        // The login call passes no callback, so the test polls until the user reports that it is
        // logged in.
        waitUntil("sign-in", () -> Api.getInstance().getUser() != null && Api.getInstance().getUser().isLoggedIn());
    }

    /** The slot of a schedule of data.json that airs now, in the data's time zone. */
    private JSONObject slotOnAir(String schedule) throws Exception {
        LocalTime now = LocalTime.now(ZoneId.of(data.getString("timezone")));
        JSONArray slots = data.getJSONObject("schedules").getJSONArray(schedule);
        // Begins with the last slot so that a time before the first start falls in the previous
        // day's last slot.
        JSONObject slot = slots.getJSONObject(slots.length() - 1);
        for (int i = 0; i < slots.length(); i++) {
            if (!LocalTime.parse(slots.getJSONObject(i).getString("start")).isAfter(now)) {
                // Keeps the last slot whose start is not after now; with slots at 06:00, 12:00 and
                // 18:00 and now 03:00, the 18:00 slot is kept.
                slot = slots.getJSONObject(i);
            }
        }
        return slot;
    }

    /** Seconds from now until the slot after the one on air starts, in the data's time zone. */
    private long secondsToNextSlot(String schedule) throws Exception {
        LocalTime now = LocalTime.now(ZoneId.of(data.getString("timezone")));
        JSONArray slots = data.getJSONObject("schedules").getJSONArray(schedule);
        for (int i = 0; i < slots.length(); i++) {
            LocalTime start = LocalTime.parse(slots.getJSONObject(i).getString("start"));
            if (start.isAfter(now)) {
                return java.time.Duration.between(now, start).getSeconds();
            }
        }
        // When no slot starts later today, counts to midnight: at 23:00 this is 3600 s.
        return 86400 - now.toSecondOfDay();
    }

    /** Seconds of an H:MM:SS or MM:SS text. */
    private static long seconds(String text) {
        long result = 0;
        for (String part : text.split(":")) {
            // "1:02:05" gives ((1 × 60) + 2) × 60 + 5 = 3725.
            result = result * 60 + Long.parseLong(part);
        }
        return result;
    }

    private static List<String> titles(JSONArray array) throws Exception {
        List<String> result = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            // getString throws for an entry without a title, failing the test.
            result.add(array.getJSONObject(i).getString("title"));
        }
        return result;
    }

}
