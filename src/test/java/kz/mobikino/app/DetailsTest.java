/*
 * Runs the video details screens of the app under Robolectric against the test server, opening
 * each video by deep link. Every expected title, count and order is computed from the server's
 * data.json, loaded once per test into data, and compared with the texts on screen. Server side
 * effects are checked by counting the API paths the server received. Tests that need a user log in
 * first through the drawer and the login form; the form's result is handed back to the main
 * activity by hand. Navigation is confirmed by polling which fragment the host container holds.
 */
package kz.mobikino.app;

import static kz.mobikino.app.testing.AppHost.clickText;
import static kz.mobikino.app.testing.AppHost.texts;
import static kz.mobikino.app.testing.AppHost.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.function.ToIntFunction;
import java.util.stream.Collectors;

import kz.mobikino.app.testing.AppHost;

import net.obretro.api.Api;
import net.obretro.api.model.Comment;
import net.obretro.api.model.Episode;
import net.obretro.api.model.Member;
import net.obretro.api.model.Season;
import net.obretro.api.model.Video;
import net.obretro.application.MainActivity;
import net.obretro.application.activities.AuthActivity;
import net.obretro.application.fragment.CommentsFragment;
import net.obretro.application.fragment.EpisodesListFragment;
import net.obretro.application.fragment.GalleryFragment;
import net.obretro.application.fragment.MemberInfoFragment;
import net.obretro.application.fragment.MembersListFragment;
import net.obretro.application.fragment.SeasonsListFragment;
import net.obretro.application.fragment.VideoInfoFragment;
import net.obretro.application.fragment.WatchLaterFragment;
import net.obretro.application.purchase.PurchaseActivity;
import net.obretro.application.view.ExtHorizontalList;
import net.obretro.application.view.HorizontalListView;
import net.obretro.player.PlayerActivity;
import net.obretro.player.PlayerConfig;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Video details jobs (issue 4) from the main screen against the replacement server: details,
 * watch later, votes, share, comments, cast, person page, seasons and episodes, gallery.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DetailsTest {

    private static final int SERIES = 1032; // free, three seasons, four comments
    private static final int FILM = 1001; // free, 25 comments, screenshots
    private static final int WATCH_LATER = 1015;
    private static final int VOTED = 1022;
    private static final int COMMENTED = 1043;
    private static final int PENDING = 1036; // free, no comments
    private static final int PAID_SERIES = 1030; // subscription series

    /**
     * Used to send deep links to the main activity that is already running.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    /**
     * The parsed data.json, the source of every expected value in this class.
     */
    private JSONObject data;

    @Before
    public void start() throws Exception {
        AppHost.server();
        try (InputStream in = DetailsTest.class.getResourceAsStream("/kz/mobikino/server/data.json")) {
            data = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        AppHost.idle();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        // Deep links are only sent once the home screen's fragment has a view.
        waitUntil("the home screen", () -> host() != null && host().getView() != null);
    }

    @Test
    public void detailsShowDataCastRecommendedSeasonsAndNewestComments() throws Exception {
        VideoInfoFragment details = openDetails(SERIES);
        JSONObject video = video(SERIES);
        List<JSONObject> newest = comments(SERIES);
        // Comments load separately from the details, so the test waits for the newest one before
        // taking a snapshot of the texts.
        waitUntil("the newest comments", () -> texts(details.getView()).contains(newest.get(0).optString("text")));
        List<String> shown = texts(details.getView());

        // The age limit shows with a trailing "+", and the like button holds the like count
        // formatted into its string.
        assertTrue(shown.containsAll(Arrays.asList(video.getString("title"), video.getString("description"),
                video.getString("age_limit") + "+", video.getString("year"), video.getString("country"),
                main.getString(R.string.btn_like, video.getInt("like")))));
        for (JSONObject credit : objects(video.getJSONArray("people"))) {
            // Only credits of type ROLE are expected on the details page itself.
            if ("ROLE".equals(credit.getString("type"))) {
                assertTrue(shown.contains(person(credit.getInt("id")).getString("name")));
            }
        }
        // The pager's items must match recommended() in content and in order.
        assertEquals(recommended(video), ids(items(details.getView().findViewById(R.id.recommended_pager))));

        JSONArray seasons = video.getJSONArray("seasons");
        assertTrue(shown.contains(seasons.getJSONObject(0).getString("title")));
        assertTrue(shown.contains(main.getString(R.string.seasons_all)));
        // Only the first season's title and its first episode are expected on the page, next to
        // the link to all seasons.
        assertTrue(shown.contains(seasons.getJSONObject(0).getJSONArray("episodes").getJSONObject(0).getString("title")));

        List<String> commentTexts = texts(details.getView().findViewById(R.id.comments));
        // The comment count appears as a text of its own.
        assertTrue(commentTexts.contains(String.valueOf(newest.size())));
        List<String> expected = newest.stream().limit(3).map(c -> c.optString("text")).collect(Collectors.toList());
        // Keeps only the texts that are comment bodies, so labels and counts do not disturb the
        // check that the three newest show in order.
        assertEquals(expected, commentTexts.stream().filter(t -> newest.stream().anyMatch(c -> c.optString("text").equals(t)))
                .collect(Collectors.toList()));

        int other = recommended(video).get(0);
        clickText(details.getView().findViewById(R.id.recommended_pager), video(other).getString("title"));
        // host() != details requires a new fragment instance; the id check confirms that it was
        // opened for the tapped video.
        waitUntil("details of the recommended video", () -> host() instanceof VideoInfoFragment && host() != details
                && ((Video) host().getArguments().getParcelable(VideoInfoFragment.EXTRA_VIDEO)).getId() == other);
    }

    @Test
    public void watchLaterAddsAndRemoves() throws Exception {
        logIn();
        VideoInfoFragment details = openDetails(WATCH_LATER);
        String title = video(WATCH_LATER).getString("title");
        // Baseline count, so the wait below only passes on a new add request.
        int added = server("user/favorite/add", "video_id=" + WATCH_LATER);
        tapMenu(R.id.action_favorite);
        waitUntil("the add request", () -> server("user/favorite/add", "video_id=" + WATCH_LATER) > added);
        waitUntil("the added toast", () -> main.getString(R.string.toast_favorited).equals(toast()));

        WatchLaterFragment later = openFromDrawer(R.string.fragment_watchlater, WatchLaterFragment.class);
        waitUntil("the video in watch later", () -> texts(later.getView()).contains(title));

        openDetails(WATCH_LATER);
        tapMenu(R.id.action_favorite);
        waitUntil("the removed toast", () -> main.getString(R.string.toast_unfavorited).equals(toast()));
        // Exactly one delete request, so the second tap removes the video and does not add it
        // again.
        assertEquals(1, server("user/favorite/delete", "video_id=" + WATCH_LATER));
        WatchLaterFragment again = openFromDrawer(R.string.fragment_watchlater, WatchLaterFragment.class);
        // Waits for a fresh favourites fetch before checking that the title has gone.
        waitUntil("watch later without the video", () -> server("user/favorites", "") > 0
                && again.getView() != null && !texts(again.getView()).contains(title));
    }

    @Test
    public void likeRaisesTheCountAndDisablesTheButton() throws Exception {
        logIn();
        VideoInfoFragment details = openDetails(VOTED);
        View like = details.getView().findViewById(R.id.like);
        TextView likeText = (TextView) details.getView().findViewById(R.id.like_text);
        int likes = video(VOTED).getInt("like");
        // The label starts at the count from data.json.
        assertEquals(main.getString(R.string.btn_like, likes), likeText.getText().toString());

        like.performClick();
        waitUntil("the vote", () -> server("vote/add", "video_id=" + VOTED) == 1);
        // The like is sent as like=1 on the same request that carries the video id.
        assertEquals(1, server("vote/add", "like=1"));
        waitUntil("the new count", () -> main.getString(R.string.btn_like, likes + 1).equals(likeText.getText().toString()));
        // After a counted vote the like button stays disabled.
        assertFalse(like.isEnabled());

        // a second vote is refused by the server and the screen goes back to the counted vote
        TextView dislikeText = (TextView) details.getView().findViewById(R.id.dislike_text);
        int dislikes = video(VOTED).getInt("dislike");
        details.getView().findViewById(R.id.dislike).performClick();
        // The dislike count rises at once, before the server answers.
        assertEquals(main.getString(R.string.btn_dislike, dislikes + 1), dislikeText.getText().toString());
        // The server refuses the second vote (like=-1), and the count falls back to the value in
        // data.json.
        waitUntil("the refused vote", () -> server("vote/add", "like=-1") == 1
                && main.getString(R.string.btn_dislike, dislikes).equals(dislikeText.getText().toString()));
        assertEquals(main.getString(R.string.btn_like, likes + 1), likeText.getText().toString());
        assertFalse(like.isEnabled());
    }

    @Test
    public void loggedOutWatchLaterLikeAndCommentAskForLogin() throws Exception {
        VideoInfoFragment details = openDetails(PENDING);
        details.getView().findViewById(R.id.like).performClick();
        // A logged-out like opens the login screen; it is closed without logging in.
        AppHost.next(main, AuthActivity.class).finish();

        Fragment comments = openComments(details);
        View logIn = comments.getView().findViewById(R.id.log_in);
        assertTrue(logIn.isShown());
        // Logged out, the comments page shows the login button in place of the comment field.
        assertFalse(comments.getView().findViewById(R.id.comment).isShown());
        logIn.performClick();
        AppHost.next(main, AuthActivity.class).finish();
        main.onBackPressed();
        waitUntil("the details again", () -> host() == details && details.getView() != null);

        // watch later waits for the login, then adds the video
        tapMenu(R.id.action_favorite);
        // No request is sent before the login completes.
        assertEquals(0, server("user/favorite/add", "video_id=" + PENDING));
        completeLogin(AppHost.next(main, AuthActivity.class));
        waitUntil("the pending watch later", () -> server("user/favorite/add", "video_id=" + PENDING) == 1);
        // The like tapped before logging in is not sent later, unlike the watch-later request.
        assertEquals(0, server("vote/add", "video_id=" + PENDING));
    }

    @Test
    public void unavailableSeriesAsksToBuyInsteadOfSeasons() throws Exception {
        VideoInfoFragment details = openDetails(PAID_SERIES);
        details.getView().findViewById(R.id.seasons_all).performClick();
        // Logged out, "all seasons" of a paid series asks for a login first; cancelling it leaves
        // the same details page in place.
        AppHost.next(main, AuthActivity.class).finish();
        AppHost.idle();
        assertSame(details, host());

        logIn();
        openDetails(PAID_SERIES).getView().findViewById(R.id.seasons_all).performClick();
        // Logged in, the same tap opens the purchase screen in place of the season list.
        AppHost.next(main, PurchaseActivity.class);
    }

    @Test
    public void loadedSeasonsSurviveParcelling() throws Exception {
        VideoInfoFragment details = openDetails(SERIES);
        Bundle state = new Bundle();
        // Saves the fragment's state and puts the stored video through a real Parcel round trip.
        details.onSaveInstanceState(state);
        Parcel parcel = Parcel.obtain();
        state.<Video>getParcelable(VideoInfoFragment.EXTRA_VIDEO).writeToParcel(parcel, 0);
        // Rewinds the parcel so that reading starts at what was written.
        parcel.setDataPosition(0);
        Video copy = Video.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        JSONArray seasons = video(SERIES).getJSONArray("seasons");
        assertEquals(seasons.length(), copy.getSeasons().size());
        for (int i = 0; i < seasons.length(); i++) {
            Season season = copy.getSeasons().get(i);
            assertEquals(seasons.getJSONObject(i).getInt("id"), season.getId());
            assertEquals(seasons.getJSONObject(i).getString("title"), season.getTitle());
            // only the first season comes with its episodes
            JSONArray episodes = seasons.getJSONObject(i).getJSONArray("episodes");
            // Only season 0 carries its episodes after the round trip; the others have none until
            // they are loaded.
            assertEquals(i == 0 ? episodes.length() : 0, season.getEpisodes().size());
        }
        Episode first = copy.getSeasons().get(0).getEpisodes().get(0);
        JSONObject expected = video(SERIES).getJSONArray("seasons").getJSONObject(0).getJSONArray("episodes").getJSONObject(0);
        assertEquals(expected.getInt("id"), first.getId());
        assertEquals(expected.getString("title"), first.getTitle());
        assertTrue(first.getImage().startsWith("http"));
        assertFalse(first.isEmbed());
    }

    @Test
    public void shareListsTheShareTargets() throws Exception {
        openDetails(FILM);
        for (String app : Arrays.asList("Messenger", "Mail")) {
            // Builds two share targets and registers them for ACTION_SEND with text/plain, the
            // intent the share menu resolves.
            ResolveInfo info = new ResolveInfo();
            info.activityInfo = new ActivityInfo();
            info.activityInfo.packageName = "com.example." + app.toLowerCase();
            info.activityInfo.name = info.activityInfo.packageName + ".Send";
            info.activityInfo.applicationInfo = new ApplicationInfo();
            info.activityInfo.applicationInfo.packageName = info.activityInfo.packageName;
            info.nonLocalizedLabel = app;
            shadowOf(main.getPackageManager()).addResolveInfoForIntent(
                    new Intent(Intent.ACTION_SEND).setType("text/plain"), info);
        }
        tapMenu(R.id.action_share);
        waitUntil("the share dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertTrue(texts(dialog).containsAll(Arrays.asList(main.getString(R.string.share_via), "Messenger", "Mail")));

        ListView targets = AppHost.find(dialog, ListView.class);
        // The index in the list's texts is used as the item position, so this holds only while
        // each row shows a single text.
        int mail = texts(targets).indexOf("Mail");
        targets.performItemClick(targets.getChildAt(mail), mail, targets.getItemIdAtPosition(mail));
        Intent sent = shadowOf(main).getNextStartedActivity();
        // The chosen target is started by its explicit component, and its text includes the film's
        // title.
        assertEquals("com.example.mail.Send", sent.getComponent().getClassName());
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).contains(video(FILM).getString("title")));
    }

    @Test
    public void commentsListPagesThroughAll() throws Exception {
        VideoInfoFragment details = openDetails(FILM);
        Fragment comments = openComments(details);
        // Top-level comment ids, newest first, as comments() orders them.
        List<Integer> roots = comments(FILM).stream().map(c -> c.optInt("id")).collect(Collectors.toList());
        ListView list = (ListView) comments.getView().findViewById(R.id.list);
        waitUntil("all comments", () -> {
            // Each poll scrolls to the last row so the list loads its next page, until every
            // top-level comment is present.
            list.setSelection(list.getCount() - 1);
            return shownRoots(list, roots).size() == roots.size();
        });
        assertEquals(roots, shownRoots(list, roots));
    }

    @Test
    public void postedCommentAppearsOnTopAndEmptyIsRefused() throws Exception {
        logIn();
        VideoInfoFragment details = openDetails(COMMENTED);
        Fragment comments = openComments(details);
        EditText field = (EditText) comments.getView().findViewById(R.id.comment);
        View post = comments.getView().findViewById(R.id.post_comment);
        // The post button is disabled while the field is empty.
        assertFalse(post.isEnabled());

        field.setText("   ");
        post.performClick();
        // Text made only of spaces is refused with a toast, and nothing is posted.
        assertEquals(main.getString(R.string.comment_empty_not_allowed), ShadowToast.getTextOfLatestToast());

        field.setText("  A fine film.  ");
        post.performClick();
        ListView list = (ListView) comments.getView().findViewById(R.id.list);
        // The new comment must be the first item after the header rows, with its surrounding
        // spaces trimmed.
        waitUntil("the posted comment on top", () -> list.getCount() > list.getHeaderViewsCount()
                && list.getItemAtPosition(list.getHeaderViewsCount()) instanceof Comment
                && "A fine film.".contentEquals(((Comment) list.getItemAtPosition(list.getHeaderViewsCount())).getText()));
        assertEquals(1, server("comment/add", "video_id=" + COMMENTED));
        // The form body encodes spaces as "+", so the trimmed text reads "A+fine+film.".
        assertEquals(1, server("comment/add", "text=A+fine+film."));
        // The field is cleared after a successful post.
        assertEquals("", field.getText().toString());
    }

    @Test
    public void castListOpensPersonPageWithFilmography() throws Exception {
        VideoInfoFragment details = openDetails(FILM);
        JSONObject video = video(FILM);
        details.getView().findViewById(R.id.people_title).performClick();
        waitUntil("the cast list", () -> host() instanceof MembersListFragment && host().getView() != null);
        // grouped in the order of the app's member types, each under its caption
        String[] types = main.getResources().getStringArray(R.array.member_types);
        String[] captions = main.getResources().getStringArray(R.array.member_type_names);
        // Builds the expected sequence: member types in the app's order, each caption once,
        // followed by the names credited under that type in data.json order.
        List<String> expected = new ArrayList<>();
        for (int i = 0; i < types.length; i++) {
            for (JSONObject credit : objects(video.getJSONArray("people"))) {
                if (credit.getString("type").equals(types[i])) {
                    if (!expected.contains(captions[i])) {
                        expected.add(captions[i]);
                    }
                    expected.add(person(credit.getInt("id")).getString("name"));
                }
            }
        }
        List<String> shown = new ArrayList<>();
        for (String text : texts(host().getView())) {
            // Keeps only the expected texts, and skips a text equal to the one kept just before
            // it, so a repeated label in adjacent views counts once.
            if (expected.contains(text) && (shown.isEmpty() || !shown.get(shown.size() - 1).equals(text))) {
                shown.add(text);
            }
        }
        assertEquals(expected, shown);
        // The first credit of the film, whatever its type, is the person opened below.
        JSONObject first = person(video.getJSONArray("people").getJSONObject(0).getInt("id"));

        clickText(host().getView(), first.getString("name"));
        String title = video.getString("title");
        waitUntil("the person page", () -> host() instanceof MemberInfoFragment && host().getView() != null
                && texts(host().getView()).contains(title));
        List<Integer> filmography = new ArrayList<>();
        for (JSONObject other : objects(data.getJSONArray("videos"))) {
            for (JSONObject credit : objects(other.getJSONArray("people"))) {
                // Filmography is every video crediting the person, in data.json order, each video
                // once even with several credits.
                if (credit.getInt("id") == first.getInt("id") && !filmography.contains(other.getInt("id"))) {
                    filmography.add(other.getInt("id"));
                }
            }
        }
        assertTrue(texts(host().getView()).contains(first.getString("description")));
        assertEquals(filmography, ids(items(host().getView().findViewById(R.id.filmography_pager))));

        // a person without a photo ("avatar": null) is read with an empty image
        Member noPhoto = new Member(new JSONObject("{\"id\": 1, \"name\": \"A\", \"name_original\": \"A\", \"avatar\": null}"));
        // A null avatar gives an image whose small URL is null, and no exception.
        assertNull(noPhoto.getAvatar().small);
    }

    @Test
    public void seriesOpensSeasonsAndEpisodes() throws Exception {
        VideoInfoFragment details = openDetails(SERIES);
        JSONArray seasons = video(SERIES).getJSONArray("seasons");
        details.getView().findViewById(R.id.seasons_all).performClick();
        waitUntil("the seasons", () -> host() instanceof SeasonsListFragment && host().getView() != null);
        List<String> titles = new ArrayList<>();
        for (JSONObject season : objects(seasons)) {
            titles.add(season.getString("title"));
        }
        assertTrue(texts(host().getView()).containsAll(titles));


        JSONObject second = seasons.getJSONObject(1);
        ListView list = (ListView) host().getView().findViewById(R.id.list);
        // The second season's row is one past the header rows.
        int position = list.getHeaderViewsCount() + 1;
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
        List<String> episodes = new ArrayList<>();
        for (JSONObject episode : objects(second.getJSONArray("episodes"))) {
            episodes.add(episode.getString("title"));
        }
        waitUntil("the episodes of " + second.getString("title"), () -> host() instanceof EpisodesListFragment
                && host().getView() != null && episodeTitles(host()).equals(episodes));
        // Exactly one episodes request, for the second season's id, because only the first season
        // arrives with its episodes.
        assertEquals(1, server("video/episodes", "id=" + second.getInt("id")));

        int episode = second.getJSONArray("episodes").getJSONObject(0).getInt("id");
        clickText(host().getView(), episodes.get(0));
        Intent player = shadowOf(main).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
        // The episode is played by its own id, which is read back from the player config bundle in
        // the intent.
        assertEquals(episode, PlayerConfig.fromBundle(player.getBundleExtra("extra_player_config")).getId());
    }

    @Test
    public void screenshotOpensGallery() throws Exception {
        VideoInfoFragment details = openDetails(FILM);
        HorizontalListView shots = AppHost.find(details.getView().findViewById(R.id.screenshots_pager), HorizontalListView.class);
        int count = video(FILM).optInt("screenshots");
        // Waits until the adapter holds as many screenshots as data.json gives for the film.
        waitUntil("the screenshots", () -> shots.getAdapter() != null && shots.getAdapter().getCount() == count);
        // The horizontal list reacts to touches, so a tap is dispatched to it in place of
        // performClick.
        tap(shots.getChildAt(1));
        waitUntil("the gallery", () -> host() instanceof GalleryFragment && host().getView() != null);
        ViewPager pager = AppHost.find(host().getView(), ViewPager.class);
        assertEquals(count, pager.getAdapter().getCount());
        // The gallery opens at the tapped screenshot: the second visible child, one past the first
        // visible position.
        assertEquals(shots.getFirstVisiblePosition() + 1, pager.getCurrentItem());
    }

    // ---- helpers ----

    private Fragment host() {
        return main.getSupportFragmentManager().findFragmentById(R.id.host);
    }

    /** Opens the video's details by the app's deep link and waits for the server's data on screen. */
    private VideoInfoFragment openDetails(int id) throws Exception {
        // The details count as loaded once the description from data.json is on screen, not just
        // once the fragment exists.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("obretro://video/" + id)));
        String description = video(id).getString("description");
        waitUntil("details of video " + id, () -> host() instanceof VideoInfoFragment
                && host().getView() != null && texts(host().getView()).contains(description));
        return (VideoInfoFragment) host();
    }

    private Fragment openComments(VideoInfoFragment details) {
        View comments = details.getView().findViewById(R.id.comments);
        // A video with comments offers "all comments"; one without offers only "leave a comment".
        // Both lead to the same comments page.
        View link = comments.findViewById(R.id.comments_all).isShown()
                ? comments.findViewById(R.id.comments_all) : comments.findViewById(R.id.leave_comment);
        link.performClick();
        waitUntil("the comments", () -> host() instanceof CommentsFragment && host().getView() != null);
        return host();
    }

    /** Taps the drawer item tagged with the screen's tag and waits for that screen. */
    private <T extends Fragment> T openFromDrawer(int tag, Class<T> type) {
        // Drawer entries are found by a tag equal to the screen's title string.
        main.menuClicked(main.findViewById(R.id.drawer_menu).findViewWithTag(main.getString(tag)));
        waitUntil(type.getSimpleName(), () -> type.isInstance(host()) && host().getView() != null);
        return type.cast(host());
    }

    /** Taps an item of the toolbar's options menu. */
    private void tapMenu(int id) {
        Toolbar toolbar = (Toolbar) main.findViewById(R.id.toolbar);
        // The menu item may be added after the details load, so the test waits for it.
        // performIdentifierAction returns true only if the item handled the tap.
        waitUntil("menu item " + main.getResources().getResourceEntryName(id), () -> toolbar.getMenu().findItem(id) != null);
        assertTrue(toolbar.getMenu().performIdentifierAction(id, 0));
        AppHost.idle();
    }

    /** Logs in as a user does: drawer Login, then the login form. */
    private void logIn() {
        main.findViewById(R.id.login).performClick();
        completeLogin(AppHost.next(main, AuthActivity.class));
    }

    /** Fills and sends the login form, then hands its result back to the main screen. */
    private void completeLogin(AuthActivity auth) {
        // Waits until the form is shown before filling it in.
        waitUntil("the login form", () -> auth.findViewById(R.id.login_button).isShown());
        ((EditText) auth.findViewById(R.id.login_phone)).setText("501234567");
        ((EditText) auth.findViewById(R.id.login_pass)).setText("secret1");
        auth.findViewById(R.id.login_button).performClick();
        waitUntil("the login", auth::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(auth).getResultCode());
        // Robolectric does not pass an activity's result back by itself, so the login result is
        // delivered to the main activity here.
        shadowOf(main).receiveResult(auth.getIntent(), shadowOf(auth).getResultCode(), shadowOf(auth).getResultIntent());
        // The login has taken effect once Api holds a user.
        waitUntil("the user", () -> Api.getInstance().getUser() != null);
    }

    /** Ids of the listed comments that are top-level ones, in list order. */
    private static List<Integer> shownRoots(ListView list, List<Integer> roots) {
        List<Integer> shown = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            // Header rows and replies are skipped; only ids found among the top-level ones are
            // kept.
            if (item instanceof Comment && roots.contains(((Comment) item).getId())) {
                shown.add(((Comment) item).getId());
            }
        }
        return shown;
    }

    /** Taps the middle of the view as a finger would (down, then up). */
    private static void tap(View view) {
        View parent = (View) view.getParent();
        // The view's own bounds are in its parent's coordinates, so the parent receives the events
        // at the view's centre.
        float x = view.getLeft() + view.getWidth() / 2f;
        float y = view.getTop() + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        parent.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up event comes 50 ms after the down, so the two form a short tap and not a long
        // press.
        parent.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static String toast() {
        Toast toast = ShadowToast.getLatestToast();
        if (toast == null) {
            return null;
        }
        // A toast with its own view yields the last text in that view; otherwise the toast's plain
        // text is used.
        List<String> shown = toast.getView() == null ? Arrays.asList(ShadowToast.getTextOfLatestToast()) : texts(toast.getView());
        return shown.isEmpty() ? null : shown.get(shown.size() - 1);
    }

    /** How many requests for the API path the server got, with the parameter text when given. */
    private static int server(String path, String param) {
        return (int) AppHost.server().received("/api/" + path).stream()
                .filter(line -> line.matches("/api/" + path + "([? ].*)?") && line.contains(param)).count();
    }

    private static List<String> episodeTitles(Fragment episodes) {
        // Reads the episode items behind the list's grid rows and returns their titles in order.
        return AppHost.gridItems((ListView) episodes.getView()).stream().map(e -> ((Episode) e).getTitle())
                .collect(Collectors.toList());
    }

    /** The items of a horizontal list. */
    private static List<Object> items(View view) {
        android.widget.ListAdapter adapter = ((ExtHorizontalList) view).getAdapter();
        List<Object> result = new ArrayList<>();
        // A list with no adapter yet gives an empty list.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            result.add(adapter.getItem(i));
        }
        return result;
    }

    private static List<Integer> ids(List<Object> videos) {
        return videos.stream().map(v -> ((Video) v).getId()).collect(Collectors.toList());
    }

    // ---- the server's data ----

    private JSONObject video(int id) {
        return byId("videos", id);
    }

    private JSONObject person(int id) {
        return byId("people", id);
    }

    private JSONObject byId(String list, int id) {
        for (JSONObject object : objects(data.optJSONArray(list))) {
            // optInt gives 0 for a missing id, so an id of 0 would match an entry that has none.
            if (object.optInt("id") == id) {
                return object;
            }
        }
        throw new AssertionError("no " + list + " " + id);
    }

    /** Top-level comments of a video in data.json, newest first. */
    private List<JSONObject> comments(int videoId) {
        // parent_id 0 marks top-level comments. The reverse applies to the whole comparator, so
        // the latest date comes first, and within one date the higher id comes first; dates are
        // compared as strings.
        return objects(data.optJSONArray("comments")).stream()
                .filter(c -> c.optInt("video_id") == videoId && c.optInt("parent_id") == 0)
                .sorted(Comparator.comparing((JSONObject c) -> c.optString("date"))
                        .thenComparingInt(c -> c.optInt("id")).reversed())
                .collect(Collectors.toList());
    }

    /** The server's recommendation: up to 8 videos of the category, most shared genres first. */
    private List<Integer> recommended(JSONObject video) {
        List<Integer> genres = ints(video.optJSONArray("genres"));
        // Counts the genres another video shares with this one. For genres [1, 2], a video with
        // [2, 3] scores 1.
        ToIntFunction<JSONObject> shared = other -> (int) ints(other.optJSONArray("genres")).stream()
                .filter(genres::contains).count();
        // Keeps videos of the same category, other than this one, that share at least one genre.
        // The sort is stable, so videos with equal scores keep their data.json order before the
        // cut to 8.
        return objects(data.optJSONArray("videos")).stream()
                .filter(o -> o.optInt("id") != video.optInt("id") && o.optInt("category_id") == video.optInt("category_id")
                        && shared.applyAsInt(o) > 0)
                .sorted(Comparator.comparingInt(o -> -shared.applyAsInt(o)))
                .limit(8).map(o -> o.optInt("id")).collect(Collectors.toList());
    }

    private static List<JSONObject> objects(JSONArray array) {
        List<JSONObject> result = new ArrayList<>();
        // A null array gives an empty list. optJSONObject puts null in the list for an element
        // that is not an object.
        for (int i = 0; array != null && i < array.length(); i++) {
            result.add(array.optJSONObject(i));
        }
        return result;
    }

    private static List<Integer> ints(JSONArray array) {
        List<Integer> result = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            // optInt turns an element that is not a number into 0.
            result.add(array.optInt(i));
        }
        return result;
    }
}
