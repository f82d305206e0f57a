/*
 * Drives MainActivity under Robolectric against the local test server and checks that the
 * catalogue screens show what that server's data holds. Before each test, start() records how long
 * the server's request log already is, loads the server's video data into an id-keyed map and
 * waits until the home screen is hosted. Each test then opens a screen through the drawer, a menu
 * item, a broadcast or an intent, polls with waitUntil for the fragment in R.id.host and its grid,
 * and compares the shown ids with ids computed from the same data.json. Request checks go through
 * requests(), which reads only log lines after the recorded count, so traffic from earlier tests
 * is never counted.
 */
package kz.mobikino.app;

import static kz.mobikino.app.testing.AppHost.clickText;
import static kz.mobikino.app.testing.AppHost.gridItems;
import static kz.mobikino.app.testing.AppHost.texts;
import static kz.mobikino.app.testing.AppHost.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.content.LocalBroadcastManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kz.mobikino.app.testing.AppHost;

import net.obretro.api.model.Collection;
import net.obretro.api.model.Video;
import net.obretro.application.MainActivity;
import net.obretro.application.nav.Navigation;
import net.obretro.application.fragment.CategoryFragment;
import net.obretro.application.fragment.CollectionDetailsFragment;
import net.obretro.application.fragment.CollectionsFragment;
import net.obretro.application.fragment.FilterFragment;
import net.obretro.application.fragment.HomeFragment;
import net.obretro.application.fragment.MemberInfoFragment;
import net.obretro.application.fragment.MembersListFragment;
import net.obretro.application.fragment.MenuFragment;
import net.obretro.application.fragment.ObretroPlusFragment;
import net.obretro.application.fragment.PremieresFragment;
import net.obretro.application.fragment.VideoInfoFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * Catalogue jobs (issue 3) from the main screen against the replacement server: drawer screens,
 * category paging, sort and genre filter, premieres, collections, deep links and home tiles.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CatalogueTest {

    /**
     * Kept so that deep-link tests can call newIntent on the same running activity instead of
     * starting a new one.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    /**
     * Videos of data.json keyed by id, in file order (LinkedHashMap); the expected id lists built
     * from it rely on that order.
     */
    private Map<Integer, JSONObject> videos;
    /**
     * Length of the server's request log before this test's activity started; requests() skips
     * that many lines.
     */
    private int received;

    @Before
    public void start() throws Exception {
        // Recorded before the activity is built, so every request the activity makes falls after
        // this index.
        received = AppHost.server().received("").size();
        videos = data("videos");
        AppHost.idle(); // the display draws activities opened from now on
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        // Tests assume the home screen is hosted first; several compare the host against it or
        // count back-stack entries from it.
        waitUntil("the home screen", () -> host() instanceof HomeFragment);
    }

    @Test
    public void filmsPageOnScroll() throws Exception {
        // Category 16 is films, matching the drawer table in drawerOpensEachCatalogueScreen.
        CategoryFragment films = openFromDrawer(R.string.fragment_films, CategoryFragment.class);
        // 20 is the size of the first page, which the request check below confirms as limit 20.
        waitUntil("the first page of films", () -> shown(films).size() >= 20);
        assertTrue(categoryOf(shown(films)).stream().allMatch(c -> c == 16));

        // A row with 7 children is a grid row: 3 cells plus 4 gap views, so child 1 is the first
        // cell.
        ListView list = list(films);
        // a cell of the 3-column grid (3 cells between 4 gaps) takes more than a quarter of its row
        LinearLayout row = (LinearLayout) IntStream.range(0, list.getChildCount())
                .mapToObj(list::getChildAt).filter(v -> v instanceof LinearLayout
                        && ((LinearLayout) v).getChildCount() == 7).findFirst().get();
        // At xhdpi the 360dp width is 720px, so a cell must be wider than 180px to pass.
        assertTrue(row.getChildAt(1).getWidth() * 4 > row.getWidth());

        // Selecting the last adapter position scrolls to the end, which is what makes the list
        // request its next page.
        list.setSelection(list.getAdapter().getCount() - 1);
        waitUntil("the second page of films", () -> shown(films).size() > 20);
        // Every film in the data, in file order, must now be shown, so the second page has to
        // bring in all the rest.
        assertEquals(ids(videos.values().stream().filter(v -> v.optInt("category_id") == 16)
                .collect(Collectors.toList())), ids(shown(films)));

        // the first page asks for 20, the next for 50 from the count held (a repeat is dropped);
        // all held: no more pages
        list.setSelection(list.getAdapter().getCount() - 1);
        // Idling several times gives a third page request time to go out; the check below then
        // proves none did.
        for (int i = 0; i < 10; i++) {
            AppHost.idle();
        }
        // Only film requests count; other categories may be fetched by other screens, such as the
        // home rows.
        List<Map<String, String>> pages = requests("/api/video?").stream()
                .filter(r -> "16".equals(r.get("category_id"))).collect(Collectors.toList());
        // distinct() folds repeated identical requests, so the list is exactly offset 0 limit 20
        // followed by offset 20 limit 50.
        assertEquals(Arrays.asList("0:20", "20:50"), pages.stream()
                .map(r -> r.get("offset") + ":" + r.get("limit")).distinct().collect(Collectors.toList()));
    }

    @Test
    public void sortModeReordersFilms() throws Exception {
        CategoryFragment films = openFromDrawer(R.string.fragment_films, CategoryFragment.class);
        waitUntil("the first page of films", () -> shown(films).size() >= 20);
        // The default order is captured before sorting, so the test can show later that the sort
        // really changed it.
        List<Integer> recommended = firstPage(films);

        Spinner spinner = (Spinner) main.findViewById(R.id.toolbar_spinner);
        spinner.setSelection(3); // "rating"
        // Expected order: films by descending rating_imdb, a missing rating counting as 0, ties
        // broken by ascending id, first 20 only.
        List<Integer> byRating = ids(videos.values().stream()
                .filter(v -> v.optInt("category_id") == 16)
                .sorted(Comparator.comparingDouble((JSONObject v) -> -v.optDouble("rating_imdb", 0))
                        .thenComparingInt(v -> v.optInt("id")))
                .limit(20)
                .collect(Collectors.toList()));
        waitUntil("films by rating", () -> firstPage(films).equals(byRating));
        // Without this check the test would also pass if the server's default order happened to
        // equal the rating order.
        assertFalse(byRating.equals(recommended));
    }

    @Test
    public void genreFilterNarrowsFilms() throws Exception {
        CategoryFragment films = openFromDrawer(R.string.fragment_films, CategoryFragment.class);
        waitUntil("the first page of films", () -> shown(films).size() >= 20);

        // The genre menu item replaces the films screen with the filter screen; the films fragment
        // stays the instance that comes back.
        shadowOf(main).clickMenuItem(R.id.menu_genres);
        waitUntil("the genre filter", () -> host() instanceof FilterFragment);
        Fragment filter = host();
        ListView genres = (ListView) filter.getView().findViewById(R.id.list);
        int position = -1;
        int genre = 0;
        List<Integer> expected = null;
        // Header rows are skipped, so every position read here holds a FilterFragment.Source.
        for (int i = genres.getHeaderViewsCount(); i < genres.getCount(); i++) {
            int id = ((FilterFragment.Source) genres.getItemAtPosition(i)).id;
            List<Integer> withGenre = videos.values().stream()
                    .filter(v -> v.optInt("category_id") == 16 && ints(v.optJSONArray("genres")).contains(id))
                    .map(v -> v.optInt("id")).collect(Collectors.toList());
            // Picks the first genre with between 1 and 19 films: never empty, and small enough to
            // fit one page and differ from the unfiltered first page of 20.
            if (!withGenre.isEmpty() && withGenre.size() < 20) {
                position = i;
                genre = id;
                expected = withGenre;
                break;
            }
        }
        assertTrue("a genre that narrows the films", position >= 0);
        // Clicking the row selects the genre; nothing is sent until the apply button is pressed
        // below.
        genres.performItemClick(null, position, genres.getItemIdAtPosition(position));
        filter.getView().findViewById(R.id.filter_apply).performClick();

        // A copy is needed because expected is assigned in the loop, so it is not effectively
        // final and cannot be used in the lambda.
        List<Integer> narrowed = expected;
        // Requires the same films instance to be hosted again, so the filter must be applied to
        // the existing screen rather than a new one.
        waitUntil("films of genre " + genre, () -> host() == films
                && films.getView() != null && ids(shown(films)).equals(narrowed));
    }

    @Test
    public void premieresFromDrawer() throws Exception {
        PremieresFragment premieres = openFromDrawer(R.string.fragment_premieres, PremieresFragment.class);
        // a short first page pages on at once (or comes from the memory cache with the next)
        long count = videos.values().stream().filter(v -> v.optBoolean("premiere")).count();
        waitUntil("all premieres", () -> shown(premieres).size() == count);
        // Guards against the count matching by chance with videos that are not premieres.
        assertTrue(shown(premieres).stream().allMatch(v -> videos.get(v.getId()).optBoolean("premiere")));
    }

    @Test
    public void collectionOpensItsVideos() throws Exception {
        CollectionsFragment collections = openFromDrawer(R.string.fragment_collections, CollectionsFragment.class);
        waitUntil("collections", () -> !gridItems(list(collections)).isEmpty());
        // The grid of this screen holds Collection objects, not Video, so the cast differs from
        // shown().
        Collection first = (Collection) gridItems(list(collections)).get(0);
        // The first collection in data.json must come first on screen.
        assertEquals(data("collections").keySet().iterator().next().intValue(), first.getId());

        clickText(collections.getView(), first.getTitle().toString());
        waitUntil("the collection's videos", () -> host() instanceof CollectionDetailsFragment
                && host().getView() != null && !shown(host()).isEmpty());
        // The collection's videos must appear in the order of its "videos" array in the data.
        assertEquals(collectionVideos(first.getId()), ids(shown(host())));
    }

    @Test
    public void deepLinksOpenVideoAndCollectionAndIgnoreMalformed() throws Exception {
        Fragment home = host();
        // A non-numeric id: after idling, the home screen must still be hosted and nothing may
        // have been pushed.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("obretro://video/abc")));
        for (int i = 0; i < 10; i++) {
            AppHost.idle();
        }
        assertSame(home, host());
        assertEquals(0, main.getSupportFragmentManager().getBackStackEntryCount());

        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("obretro://video/1001")));
        waitUntil("details of video 1001", () -> host() instanceof VideoInfoFragment);
        // The details screen gets its video as a parcelable argument; its id must be the one from
        // the link.
        assertEquals(1001, ((Video) host().getArguments().getParcelable(VideoInfoFragment.EXTRA_VIDEO)).getId());

        // The second collection in the data is used, so this link does not just repeat the one the
        // other test opens.
        int collectionId = data("collections").keySet().stream().skip(1).findFirst().get();
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("obretro://collection/" + collectionId)));
        waitUntil("videos of collection " + collectionId, () -> host() instanceof CollectionDetailsFragment
                && host().getView() != null && !shown(host()).isEmpty());
        List<Integer> expected = collectionVideos(collectionId);
        // Each poll scrolls to the end once more, loading further pages until every video of the
        // collection is shown.
        waitUntil("all videos of collection " + collectionId, () -> {
            ListView list = list(host());
            list.setSelection(list.getAdapter().getCount() - 1);
            return ids(shown(host())).equals(expected);
        });
    }

    @Test
    public void homeTileOpensDetails() throws Exception {
        View decor = main.getWindow().getDecorView();
        // Maps each fixture title to its id; when titles repeat, the later video's id replaces the
        // earlier one.
        Map<String, Integer> titles = new LinkedHashMap<>();
        videos.values().forEach(v -> titles.put(v.optString("title"), v.optInt("id")));
        // Waits until any fixture title appears among the home screen's texts, i.e. at least one
        // row has loaded.
        waitUntil("home rows", () -> texts(host().getView()).stream().anyMatch(titles::containsKey));
        String title = texts(host().getView()).stream().filter(titles::containsKey).findFirst().get();

        // Clicked through the whole decor view, so the tap reaches the tile wherever the home rows
        // put it.
        clickText(decor, title);
        waitUntil("details of " + title, () -> host() instanceof VideoInfoFragment);
        Video video = host().getArguments().getParcelable(VideoInfoFragment.EXTRA_VIDEO);
        assertEquals(title, video.getTitle().toString());
        assertEquals(titles.get(title).intValue(), video.getId());
    }

    @Test
    public void analyticsRecordsScreenViewsAndTheOpenedVideo() throws Exception {
        CategoryFragment films = openFromDrawer(R.string.fragment_films, CategoryFragment.class);
        waitUntil("the first page of films", () -> shown(films).size() >= 20);
        // The title of the first film shown is what the OpenVideo event must carry.
        String title = shown(films).get(0).getTitle().toString();
        clickText(films.getView(), title);
        waitUntil("details of " + title, () -> host() instanceof VideoInfoFragment);

        // Screen views must be exactly Main, Movies, VideoPage in that order, plus one
        // Click/OpenVideo event labelled with the film's title.
        waitUntil("the screen views and the opened video in the analytics store", () -> {
            List<Uri> hits = hits();
            return hits.stream().filter(h -> "screenview".equals(h.getQueryParameter("t")))
                    .map(h -> h.getQueryParameter("cd")).collect(Collectors.toList())
                    .equals(Arrays.asList("Main", "Movies", "VideoPage"))
                    && hits.stream().anyMatch(h -> "event".equals(h.getQueryParameter("t"))
                    && "Click".equals(h.getQueryParameter("ec")) && "OpenVideo".equals(h.getQueryParameter("ea"))
                    && title.equals(h.getQueryParameter("el")));
        });
    }

    /** The hits the analytics library keeps in its local store until it dispatches them, in order. */
    private List<Uri> hits() {
        // Hits are read from the library's own SQLite store, so the test needs no network
        // dispatch.
        List<Uri> hits = new ArrayList<>();
        File file = main.getDatabasePath("google_analytics_v4.db");
        // Until a hit has been stored there may be no file; the empty list then makes waitUntil
        // poll again.
        if (file.exists()) {
            try (SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
                 Cursor cursor = db.rawQuery("SELECT hit_string FROM hits2 ORDER BY hit_id", null)) {
                while (cursor.moveToNext()) {
                    // The stored hit is a bare query string; the leading "?" makes Uri parse it as
                    // a query, so getQueryParameter works.
                    hits.add(Uri.parse("?" + cursor.getString(0)));
                }
            }
        }
        return hits;
    }

    @Test
    public void drawerOpensEachCatalogueScreen() throws Exception {
        // Each row gives the drawer item's tag string, the expected fragment class and a category
        // id, where 0 means no category check.
        Object[][] screens = {
                {R.string.fragment_premieres, PremieresFragment.class, 0},
                {R.string.fragment_films, CategoryFragment.class, 16},
                {R.string.fragment_series, CategoryFragment.class, 4},
                {R.string.fragment_cartoons, CategoryFragment.class, 6},
                {R.string.fragment_tvshows, CategoryFragment.class, 9},
                {R.string.fragment_collections, CollectionsFragment.class, 0},
                {R.string.fragment_obretro_plus, ObretroPlusFragment.class, 0},
                {R.string.fragment_home, HomeFragment.class, 0},
        };
        for (Object[] screen : screens) {
            // Every row opens a screen different from the current one, as openFromDrawer waits for
            // a new host fragment.
            Fragment opened = openFromDrawer((Integer) screen[0], (Class<? extends Fragment>) screen[1]);
            // The hosted fragment's tag is the same string that tags its drawer item.
            assertEquals(main.getString((Integer) screen[0]), opened.getTag());
            // Drawer screens replace the host without pushing, so the back stack stays empty after
            // each one.
            assertEquals(0, main.getSupportFragmentManager().getBackStackEntryCount());
            int category = (Integer) screen[2];
            if (category > 0) {
                // category is declared inside the loop, so each lambda captures the value for its
                // own row.
                waitUntil("videos of category " + category, () -> !shown(opened).isEmpty());
                assertTrue(categoryOf(shown(opened)).stream().allMatch(c -> c == category));
            }
        }
    }

    @Test
    public void plusCatalogueShowsSubscriptionVideosAndFiltersByCategory() throws Exception {
        ObretroPlusFragment plus = openFromDrawer(R.string.fragment_obretro_plus, ObretroPlusFragment.class);
        // Subscriptions are keyed by subscription_id, not id; the first one is the subscription
        // the Plus screen lists.
        int subscription = data("subscriptions", "subscription_id").keySet().iterator().next();
        // Videos whose svod field equals that subscription, in file order, make up the whole Plus
        // catalogue.
        List<JSONObject> inPlus = videos.values().stream().filter(v -> v.optInt("svod") == subscription)
                .collect(Collectors.toList());
        waitUntil("the first page of the Plus catalogue", () -> shown(plus).size() >= 20);
        // The first 20 Plus videos must open the screen, in data order.
        assertEquals(ids(inPlus.subList(0, 20)), firstPage(plus));
        // logged out: subscription/info has no expiry, so the header offers Buy and Code
        View header = plus.getView();
        assertEquals(View.VISIBLE, header.findViewById(R.id.obretro_plus_purchase_button).getVisibility());
        assertEquals(View.VISIBLE, header.findViewById(R.id.code_button).getVisibility());
        assertEquals(View.GONE, header.findViewById(R.id.expiration).getVisibility());

        // Scrolling to the end loads the remaining Plus videos.
        ListView list = list(plus);
        list.setSelection(list.getAdapter().getCount() - 1);
        waitUntil("the whole Plus catalogue", () -> ids(shown(plus)).equals(ids(inPlus)));
        // Taken now, so the check at the end can show that applying the filter asked for the info
        // again.
        int infos = requests("/api/subscription/info").size();
        // reduce((a, b) -> b) takes the last matching request, the page fetched by the scroll.
        Map<String, String> page = requests("/api/subscription?").stream().reduce((a, b) -> b).get();
        // Plus pages like films: offset 20 (the count held) with limit 50.
        assertEquals("20:50", page.get("offset") + ":" + page.get("limit"));

        // This menu item opens a category filter instead of the genre filter.
        shadowOf(main).clickMenuItem(R.id.obretro_plus);
        waitUntil("the category filter", () -> host() instanceof FilterFragment && host().getView() != null);
        Fragment filter = host();
        // There is no apply button here; clicking a category applies it, as the wait below shows.
        assertEquals(View.GONE, filter.getView().findViewById(R.id.filter_apply).getVisibility());
        ListView categories = (ListView) filter.getView().findViewById(R.id.list);
        List<Integer> offered = new ArrayList<>();
        for (int i = categories.getHeaderViewsCount(); i < categories.getCount(); i++) {
            offered.add(((FilterFragment.Source) categories.getItemAtPosition(i)).id);
        }
        // The categories offered must be exactly those of the data, in the same order.
        assertEquals(new ArrayList<>(data("categories").keySet()), offered);
        // Category 6 is cartoons, as in the drawer table; the header count turns its index into a
        // list position.
        int position = categories.getHeaderViewsCount() + offered.indexOf(6);
        categories.performItemClick(null, position, categories.getItemIdAtPosition(position));

        List<Integer> cartoons = ids(inPlus.stream().filter(v -> v.optInt("category_id") == 6)
                .collect(Collectors.toList()));
        waitUntil("Plus cartoons", () -> host() == plus && plus.getView() != null
                && ids(shown(plus)).equals(cartoons));
        // The last subscription request carries the chosen category.
        assertEquals("6", requests("/api/subscription?").stream().reduce((a, b) -> b).get().get("category_id"));
        // a first page asks for the subscription info again, whether or not one is known
        assertTrue(requests("/api/subscription/info").size() > infos);
    }

    @Test
    public void deepLinksOpenActorCategoryPremieresAndPlus() throws Exception {
        // People are keyed by id; actor 16's page must show this person's description.
        JSONObject person = data("people").get(16);
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("obretro://actor/16")));
        waitUntil("the page of actor 16", () -> host() instanceof MemberInfoFragment && host().getView() != null
                && texts(host().getView()).contains(person.optString("description")));
        // The first video in the data that lists person 16 among its people; its title must be on
        // the actor page.
        String film = videos.values().stream().filter(v -> IntStream.range(0, v.optJSONArray("people").length())
                .anyMatch(i -> v.optJSONArray("people").optJSONObject(i).optInt("id") == 16))
                .findFirst().get().optString("title");
        assertTrue(texts(host().getView()).contains(film));

        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("obretro://category/9")));
        waitUntil("TV shows", () -> host() instanceof CategoryFragment && host().getView() != null
                && !shown(host()).isEmpty());
        assertTrue(categoryOf(shown(host())).stream().allMatch(c -> c == 9));
        // Both deep links pushed their screens, the actor page and then the TV shows, giving two
        // back-stack entries.
        assertEquals(2, main.getSupportFragmentManager().getBackStackEntryCount());

        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("obretro://premieres")));
        waitUntil("premieres", () -> host() instanceof PremieresFragment);
        // Premieres is a drawer screen, so this link clears the back stack instead of pushing.
        assertEquals(0, main.getSupportFragmentManager().getBackStackEntryCount());

        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("obretro://subscriptions")));
        waitUntil("the Plus catalogue", () -> host() instanceof ObretroPlusFragment);
        assertEquals(0, main.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void externalVideoIdOpensDetailsAloneAndBackFinishes() throws Exception {
        // The key of the external video id extra comes from a config string resource.
        String key = main.getString(R.string.config__details_activity_vod_id_extra_key);
        Intent intent = new Intent(main, MainActivity.class).putExtra(key, 1003);
        // A separate activity is built with the extra, so it starts on details rather than home.
        ActivityController<MainActivity> externalController = Robolectric.buildActivity(MainActivity.class, intent).setup();
        MainActivity turned = externalController.get();
        waitUntil("details of video 1003", () -> turned.getSupportFragmentManager()
                .findFragmentById(R.id.host) instanceof VideoInfoFragment);
        // turning the screen, or opening the cast list over the details, leaves the activity open
        MainActivity external = externalController.recreate().get();
        assertFalse(turned.isFinishing());
        waitUntil("details of video 1003", () -> external.getSupportFragmentManager()
                .findFragmentById(R.id.host) instanceof VideoInfoFragment);
        Fragment details = external.getSupportFragmentManager().findFragmentById(R.id.host);
        assertEquals(1003, ((Video) details.getArguments().getParcelable(VideoInfoFragment.EXTRA_VIDEO)).getId());
        // The recreated activity must not add the home screen under the details.
        assertTrue(external.getSupportFragmentManager().getFragments().stream()
                .noneMatch(f -> f instanceof HomeFragment));
        // After handling, the activity's intent carries -1 under the key, so the id is not acted
        // on a second time.
        assertEquals(-1, external.getIntent().getIntExtra(key, 0));
        // Tapping the cast title pushes the cast list over the details screen.
        details.getView().findViewById(R.id.people_title).performClick();
        waitUntil("the cast list", () -> external.getSupportFragmentManager()
                .findFragmentById(R.id.host) instanceof MembersListFragment);
        assertFalse(external.isFinishing());
        // Back from the cast list returns to details, and the activity stays open.
        external.onBackPressed();
        waitUntil("details again", () -> external.getSupportFragmentManager()
                .findFragmentById(R.id.host) instanceof VideoInfoFragment);

        // With no home screen underneath, back from details finishes the activity.
        external.onBackPressed();
        waitUntil("the activity to finish", external::isFinishing);
    }

    @Test
    public void navigationIgnoresBadArgumentsAndPrefersTheUriExtra() throws Exception {
        Fragment home = host();
        // In turn: a negative id, no id, an unknown host, an extra path segment and another
        // scheme; each must leave home hosted.
        for (String link : new String[] {"obretro://video/-1", "obretro://video", "obretro://nowhere/1001",
                "obretro://collection/1/x", "http://video/1001"}) {
            controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
            for (int i = 0; i < 5; i++) {
                AppHost.idle();
            }
            // assertSame needs the identical home instance, so even replacing home with a new copy
            // fails.
            assertSame(link, home, host());
        }

        // the "uri" extra of a navigation intent wins over its data; the last segment is the id
        controller.newIntent(new Intent(Navigation.ACTION_NAVIGATION, Uri.parse("obretro://video/1001"))
                .putExtra(Navigation.EXTRA_NAVIGATION_URI, "obretro://video/7/1004"));
        waitUntil("details of video 1004", () -> host() instanceof VideoInfoFragment);
        // 1004 is the last segment of the extra's URI, not 1001 from the intent data.
        assertEquals(1004, ((Video) host().getArguments().getParcelable(VideoInfoFragment.EXTRA_VIDEO)).getId());
    }

    @Test
    public void menuTagsAndCategoryIdsMapBothWays() {
        Resources res = main.getResources();
        for (MenuFragment fragment : MenuFragment.values()) {
            // Every screen's tag maps back to the same screen.
            assertSame(fragment, MenuFragment.fromTag(res, fragment.getTag(res)));
        }
        // The four category screens must carry a category id that maps back to them and their
        // title as the title argument.
        for (MenuFragment fragment : new MenuFragment[] {MenuFragment.FILMS, MenuFragment.SERIES,
                MenuFragment.CARTOONS, MenuFragment.TV_SHOWS}) {
            Bundle args = fragment.instantiate(main).getArguments();
            assertSame(fragment, MenuFragment.fromCatId(args.getInt(CategoryFragment.EXTRA_CATEGORY_ID)));
            assertEquals(fragment.getTitle(res), args.getString("title"));
        }
        // Premieres is not a category screen, so it has no category id argument.
        assertFalse(MenuFragment.PREMIERES.instantiate(main).getArguments().containsKey(CategoryFragment.EXTRA_CATEGORY_ID));
        assertThrows(IllegalArgumentException.class, () -> MenuFragment.fromTag(res, "nowhere"));
        // 5 is not the category of any screen in this test, so fromCatId must reject it.
        assertThrows(IllegalArgumentException.class, () -> MenuFragment.fromCatId(5));
    }

    @Test
    public void genreFilterDropsNonPositiveIds() throws Exception {
        CategoryFragment films = openFromDrawer(R.string.fragment_films, CategoryFragment.class);
        waitUntil("the first page of films", () -> shown(films).size() >= 20);
        int genre = data("genres").keySet().iterator().next();
        // The result is broadcast directly, skipping the filter UI, with 0 and -2 on either side
        // of a real genre id.
        Intent result = new Intent(FilterFragment.ACTION_RESULT)
                .putIntegerArrayListExtra(FilterFragment.EXTRA_SELECTED, new ArrayList<>(Arrays.asList(0, genre, -2)));
        LocalBroadcastManager.getInstance(main).sendBroadcast(result);
        // The expected first page is built from the real genre alone, so it only matches if 0 and
        // -2 had no effect.
        List<Integer> expected = videos.values().stream()
                .filter(v -> v.optInt("category_id") == 16 && ints(v.optJSONArray("genres")).contains(genre))
                .map(v -> v.optInt("id")).limit(20).collect(Collectors.toList());
        waitUntil("films of genre " + genre, () -> firstPage(films).equals(expected));
        // The last video request must carry just that genre id, showing the non-positive ids were
        // left out of the request.
        assertEquals(String.valueOf(genre), requests("/api/video?").stream().reduce((a, b) -> b).get().get("genre"));
    }

    // ---- helpers ----

    private Fragment host() {
        // The screen currently in the main container; tests compare it by type or by identity.
        return main.getSupportFragmentManager().findFragmentById(R.id.host);
    }

    /** Taps the drawer item tagged with the screen's tag and waits for that new screen. */
    private <T extends Fragment> T openFromDrawer(int tag, Class<T> type) {
        // Drawer items are found by their tag string, the same string used as the fragment tag.
        View item = main.findViewById(R.id.drawer_menu).findViewWithTag(main.getString(tag));
        Fragment before = host();
        main.menuClicked(item);
        // Waiting for a fragment other than the one before, with its view created, stops the old
        // screen from satisfying the wait.
        waitUntil(type.getSimpleName(), () -> host() != before && type.isInstance(host()) && host().getView() != null);
        return type.cast(host());
    }

    private static ListView list(Fragment fragment) {
        return (ListView) fragment.getView().findViewById(R.id.list);
    }

    private static List<Video> shown(Fragment fragment) {
        // Every grid item is cast to Video; a grid holding anything else throws
        // ClassCastException.
        return gridItems(list(fragment)).stream().map(Video.class::cast).collect(Collectors.toList());
    }

    /** The first page (20) of a list that may already page on by itself while it is that short. */
    private static List<Integer> firstPage(Fragment fragment) {
        // Only the first 20 ids are compared, because a short list may already have loaded its
        // next page on its own.
        return ids(shown(fragment)).stream().limit(20).collect(Collectors.toList());
    }

    private List<Integer> categoryOf(List<Video> shown) {
        // Each shown video's category is read from the data, not from the Video object.
        return shown.stream().map(v -> videos.get(v.getId()).optInt("category_id")).collect(Collectors.toList());
    }

    private static List<Integer> ids(List<?> list) {
        // Accepts shown Video objects and fixture JSONObjects alike, so both sides of a comparison
        // go through the same mapping.
        return list.stream().map(o -> o instanceof Video ? ((Video) o).getId() : ((JSONObject) o).optInt("id"))
                .collect(Collectors.toList());
    }

    private List<Integer> collectionVideos(int id) throws Exception {
        // The collection's "videos" array lists its video ids in display order.
        return ints(data("collections").get(id).getJSONArray("videos"));
    }

    private static List<Integer> ints(JSONArray array) {
        List<Integer> result = new ArrayList<>();
        // A null array gives an empty list, so a video without genres just matches no genre.
        for (int i = 0; array != null && i < array.length(); i++) {
            result.add(array.optInt(i));
        }
        return result;
    }

    /** The decoded parameters of each request under the prefix the server received in this test, in order. */
    private List<Map<String, String>> requests(String prefix) {
        List<Map<String, String>> result = new ArrayList<>();
        List<String> lines = AppHost.server().received("");
        // Only log lines after the count recorded in start() are read.
        for (String line : lines.subList(received, lines.size())) {
            if (!line.startsWith(prefix)) {
                continue;
            }
            Map<String, String> params = new HashMap<>();
            // The text before the first space is the request path; only its encoded query is split
            // into name=value pairs.
            for (String pair : Uri.parse(line.split(" ")[0]).getEncodedQuery().split("&")) {
                String[] nameValue = pair.split("=", 2);
                // Values are URL-decoded; a name without "=" maps to an empty string, and a
                // repeated name keeps its last value.
                params.put(nameValue[0], nameValue.length > 1 ? Uri.decode(nameValue[1]) : "");
            }
            result.add(params);
        }
        return result;
    }

    /** Objects of a list in the replacement server's data, by id, in order. */
    private static Map<Integer, JSONObject> data(String name) throws Exception {
        return data(name, "id");
    }

    private static Map<Integer, JSONObject> data(String name, String key) throws Exception {
        // data.json is read again on every call; the LinkedHashMap keeps file order, and a
        // repeated key keeps the later object.
        try (InputStream in = CatalogueTest.class.getResourceAsStream("/kz/mobikino/server/data.json")) {
            JSONArray array = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray(name);
            Map<Integer, JSONObject> result = new LinkedHashMap<>();
            for (int i = 0; i < array.length(); i++) {
                result.put(array.getJSONObject(i).getInt(key), array.getJSONObject(i));
            }
            return result;
        }
    }
}
