/*
 * Drives MainActivity under Robolectric through the toolbar's SearchView. A test types into the
 * view's text field and presses search, then hands the intent the view started back to the same
 * activity through controller.newIntent. Expected results are ids computed locally from the
 * data.json catalogue, which matching() filters by title. They are compared with the result grid,
 * the suggestion cursor and the provider's call() answers. start() prepares the server and the
 * home screen before each test, and the helpers share the controller, main and videos fields. The
 * provider test bypasses the view and queries SuggestionsProvider directly while watching its
 * change notifications.
 */
package kz.mobikino.app;

import static kz.mobikino.app.testing.AppHost.find;
import static kz.mobikino.app.testing.AppHost.texts;
import static kz.mobikino.app.testing.AppHost.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.inputmethod.EditorInfo;
import android.widget.ListView;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import kz.mobikino.app.testing.AppHost;
import kz.mobikino.app.testing.SearchableShadow;

import net.obretro.api.model.Video;
import net.obretro.application.MainActivity;
import net.obretro.application.SuggestionsProvider;
import net.obretro.application.fragment.HomeFragment;
import net.obretro.application.fragment.SearchFragment;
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
 * Search jobs (issue 5) from the main screen against the replacement server: a query typed in the
 * toolbar's search view and submitted, the suggestions shown while typing (recent queries and the
 * server's videos) and a picked video suggestion.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = SearchableShadow.class)
public class SearchTest {

    /**
     * Recent-queries table read by history(); its rows carry the saved text in a "query" column.
     */
    private static final Uri HISTORY_URI = Uri.withAppendedPath(SuggestionsProvider.SUGGESTION_URI, "suggestions");

    /**
     * Kept so deliverStarted() can pass each started intent to this same activity instance instead
     * of building a new one.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    /**
     * Catalogue parsed from data.json for each test; matching() and titlesOf() search it in its
     * stored order.
     */
    private List<JSONObject> videos;

    @Before
    public void start() throws Exception {
        // Called before the activity is built so the activity's first requests have the server in
        // place.
        AppHost.server();
        videos = videos();
        AppHost.idle(); // the display draws activities opened from now on
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        AppHost.showWindow(main);
        // Tests begin only once the host container holds HomeFragment.
        waitUntil("the home screen", () -> host() instanceof HomeFragment);
    }

    @Test
    public void searchShowsMatchesAndPages() throws Exception {
        List<Integer> expected = matching("the");
        // More than 20 matches are required so that a second page exists to be loaded.
        assertTrue(expected.size() > 20);

        submit("the");
        SearchFragment search = searchScreen();
        // The first page holds exactly 20 results, in catalogue order.
        waitUntil("the first page of results", () -> shown(search).size() == 20);
        assertEquals(expected.subList(0, 20), shown(search));
        assertEquals("the", main.getSupportActionBar().getTitle());

        ListView list = list(search);
        // Selecting the last adapter position scrolls to the end of the list, which is what makes
        // the screen ask for the next page.
        list.setSelection(list.getAdapter().getCount() - 1);
        waitUntil("the next page of results", () -> shown(search).size() > 20);
        // Comparing with the full expected list holds only if every match fits in the first two
        // pages.
        assertEquals(expected, shown(search));
        // Lets layout settle before the scroll position is read.
        AppHost.idle();
        // the next page leaves the list where it was, more than a screen below the top
        assertTrue(list.getFirstVisiblePosition() > list.getChildCount());
    }

    @Test
    public void queryMatchingNothingShowsEmptyView() throws Exception {
        // Precondition: no catalogue title contains the text, so the empty view is the only right
        // outcome.
        assertTrue(matching("zzyzx").isEmpty());

        submit("zzyzx");
        SearchFragment search = searchScreen();
        waitUntil("the empty view", () -> texts(search.getView()).contains(main.getString(R.string.no_search_results)));
        assertTrue(shown(search).isEmpty());
    }

    @Test
    public void oneCharacterQueryIsOnlySavedToHistory() throws Exception {
        // Kept to prove later that the home screen was not replaced.
        Fragment home = host();
        submit("W");
        waitUntil("W in the search history", () -> history().contains("W"));
        // Ten idle passes give any navigation queued by the submit a chance to run before the test
        // checks that nothing happened.
        for (int i = 0; i < 10; i++) {
            AppHost.idle();
        }
        assertSame(home, host());
        // No back stack entry means no search screen was pushed.
        assertEquals(0, main.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void typingSuggestsRecentQueryAndPickedVideoOpensDetails() throws Exception {
        // The first search saves "Witness" to the history, which makes it reappear later as a
        // recent-query suggestion.
        submit("Witness");
        waitUntil("results for Witness", () -> !shown(searchScreen()).isEmpty());

        openSearchView();
        type("wit");
        List<String> titles = titlesOf(matching("wit"));
        // The recent query comes first, then the matching video titles in catalogue order.
        waitUntil("the recent query and the videos found", () -> suggestions().equals(join("Witness", titles)));

        // Row 0 is the recent query, so a title at index 2 of titles sits at row 3.
        int row = 1 + titles.indexOf("The Winter Witness");
        pick(row);
        Intent intent = deliverStarted();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // A video suggestion carries its id as a string in EXTRA_DATA_KEY.
        assertEquals("1005", intent.getStringExtra(SearchManager.EXTRA_DATA_KEY));
        waitUntil("details of The Winter Witness", () -> host() instanceof VideoInfoFragment);
        // The details screen receives the picked video as a parcelable argument.
        Video video = host().getArguments().getParcelable(VideoInfoFragment.EXTRA_VIDEO);
        assertEquals(1005, video.getId());
        assertEquals("The Winter Witness", video.getTitle().toString());
    }

    @Test
    public void recentQuerySuggestionSearchesAgainInPlace() throws Exception {
        submit("Witness");
        SearchFragment search = searchScreen();
        waitUntil("results for Witness", () -> !shown(search).isEmpty());
        // Depth recorded after the first search; searching again must not push another screen.
        int depth = main.getSupportFragmentManager().getBackStackEntryCount();

        submit("garden");
        // The same fragment object reloads, which is why shown(search) can be polled on the
        // instance kept from before.
        waitUntil("results for garden in place", () -> shown(search).equals(matching("garden")));

        openSearchView();
        type("wit");
        // Waiting for more than one row makes sure the video rows have arrived as well, not only
        // the recent query.
        waitUntil("the recent query first", () -> suggestions().size() > 1 && suggestions().get(0).equals("Witness"));
        pick(0);
        Intent intent = deliverStarted();
        assertEquals(Intent.ACTION_SEARCH, intent.getAction());
        assertEquals("Witness", intent.getStringExtra(SearchManager.QUERY));
        // A recent-query row starts a plain search with no extra data.
        assertNull(intent.getStringExtra(SearchManager.EXTRA_DATA_KEY));
        waitUntil("results for Witness in place", () -> shown(search).equals(matching("Witness")));
        assertSame(search, host());
        assertEquals(depth, main.getSupportFragmentManager().getBackStackEntryCount());
        assertEquals("Witness", main.getSupportActionBar().getTitle());
    }

    /**
     * The provider as the search view and MainActivity use it: only the answer for the text typed
     * last is kept and offered to call(); an emptied text drops the videos.
     */
    @Test
    public void providerKeepsOnlyTheAnswerForTheLastText() throws Exception {
        // Collects the URIs of change notifications; notifyForDescendants is false, so only
        // notifications for exactly this URI count.
        List<Uri> changes = new ArrayList<>();
        main.getContentResolver().registerContentObserver(SuggestionsProvider.ALL_OBRETRO_SUGGESTIONS_URI, false,
                new ContentObserver(new Handler(Looper.getMainLooper())) {
                    @Override
                    public void onChange(boolean selfChange, Uri uri) {
                        changes.add(uri);
                    }
                });
        suggest("signal");
        suggest(""); // the text is cleared before the answer comes
        // Waits until the request for "signal" has reached the server, so its answer can arrive
        // after the text was cleared.
        waitUntil("the search for signal", () -> !AppHost.server().received("/api/search?text=signal&").isEmpty());
        suggest("garden");
        List<Integer> garden = matching("garden");
        waitUntil("the videos for garden", () -> videoRows().equals(garden));
        // Exactly one notification is expected, the one for garden's answer; neither the cleared
        // text nor the late "signal" answer may notify.
        assertEquals(Collections.singletonList(SuggestionsProvider.ALL_OBRETRO_SUGGESTIONS_URI), changes);

        // call() returns a Bundle whose "video" parcel is the video with the asked id.
        assertEquals(garden.get(0).intValue(), ((Video) call(garden.get(0)).getParcelable("video")).getId());
        // The "signal" answer was dropped, so its first match gives null; this needs at least one
        // catalogue title containing "signal".
        assertNull(call(matching("signal").get(0)));

        suggest("");
        // Emptying the text removes the video rows and makes call() return null for ids it
        // answered before.
        assertTrue(videoRows().isEmpty());
        assertNull(call(garden.get(0)));
    }

    // ---- helpers ----

    private Fragment host() {
        // Null while the container holds no fragment.
        return main.getSupportFragmentManager().findFragmentById(R.id.host);
    }

    private SearchFragment searchScreen() {
        // Also waits for the fragment's view, because list() reads widgets from it.
        waitUntil("the search screen", () -> host() instanceof SearchFragment && host().getView() != null);
        return (SearchFragment) host();
    }

    private MenuItem searchItem() {
        return ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_search);
    }

    private SearchView searchView() {
        return (SearchView) MenuItemCompat.getActionView(searchItem());
    }

    private SearchView.SearchAutoComplete field() {
        return find(searchView(), SearchView.SearchAutoComplete.class);
    }

    /** Taps the toolbar's search item, which expands its search view. */
    private void openSearchView() {
        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.menu_search, 0);
        // Lets the expansion run before checking that the item's action view is expanded.
        AppHost.idle();
        assertTrue(MenuItemCompat.isActionViewExpanded(searchItem()));
    }

    private void type(String text) {
        field().setText(text);
        // Runs work queued by the text change before the caller checks the suggestions.
        AppHost.idle();
    }

    /** Types the query into the search view and presses the keyboard's search key. */
    private void submit(String query) {
        openSearchView();
        type(query);
        // Takes the same path as the keyboard's search key, after which the SearchView starts the
        // search intent.
        field().onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Intent intent = deliverStarted();
        assertEquals(Intent.ACTION_SEARCH, intent.getAction());
    }

    /** Hands the intent the search view started to the single-top MainActivity, as the system does. */
    private Intent deliverStarted() {
        // getNextStartedActivity removes the intent from the shadow's queue, so each started
        // intent is delivered only once.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertNotNull("the search view started nothing", intent);
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        // Calls onNewIntent on the existing activity, as the system does for a single-top
        // activity.
        controller.newIntent(intent);
        return intent;
    }

    /** Taps the suggestion row. */
    private void pick(int row) {
        // The listener is called directly with a null parent and view; the row serves as both
        // position and id.
        field().getOnItemClickListener().onItemClick(null, null, row, row);
    }

    /** The texts of the suggestion rows the search view holds. */
    private List<String> suggestions() {
        Cursor cursor = searchView().getSuggestionsAdapter().getCursor();
        List<String> result = new ArrayList<>();
        // Before any suggestions the cursor can be null, and a cursor that was swapped out can be
        // closed; both cases give an empty list.
        if (cursor != null && !cursor.isClosed()) {
            // Rewinds first so that reading starts at row 0, wherever the adapter left the cursor.
            for (cursor.moveToPosition(-1); cursor.moveToNext(); ) {
                result.add(cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));
            }
        }
        return result;
    }

    /** Queries the suggestions for the text as the search view does, and closes the answer. */
    private void suggest(String text) {
        main.getContentResolver().query(Uri.withAppendedPath(SuggestionsProvider.SUGGESTION_URI,
                SearchManager.SUGGEST_URI_PATH_QUERY), null, " ?", new String[]{text}, null).close();
    }

    /** Ids of the video rows MainActivity's observer would show. */
    private List<Integer> videoRows() {
        List<Integer> result = new ArrayList<>();
        try (Cursor cursor = main.getContentResolver().query(SuggestionsProvider.ALL_OBRETRO_SUGGESTIONS_URI,
                null, null, null, null)) {
            while (cursor.moveToNext()) {
                String action = cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_ACTION));
                // Only ACTION_VIEW rows are videos; recent-query rows are skipped.
                if (Intent.ACTION_VIEW.equals(action)) {
                    // The id is stored as a string in the extra-data column and is parsed here.
                    result.add(Integer.valueOf(cursor.getString(
                            cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_EXTRA_DATA))));
                }
            }
        }
        return result;
    }

    private Bundle call(int videoId) {
        // Returns null when the provider has no video with that id in the answer it kept.
        return main.getContentResolver().call(SuggestionsProvider.SUGGESTION_URI, "obretro_suggestions",
                String.valueOf(videoId), null);
    }

    /** The saved recent queries. */
    private List<String> history() {
        List<String> result = new ArrayList<>();
        try (Cursor cursor = main.getContentResolver().query(HISTORY_URI, null, null, null, null)) {
            while (cursor.moveToNext()) {
                result.add(cursor.getString(cursor.getColumnIndex("query")));
            }
        }
        return result;
    }

    private static ListView list(Fragment fragment) {
        return (ListView) fragment.getView().findViewById(R.id.list);
    }

    /** Ids of the videos shown in a result grid, in order. */
    private static List<Integer> shown(Fragment fragment) {
        // Each grid item is a Video; only its id is compared.
        return AppHost.gridItems(list(fragment)).stream().map(v -> ((Video) v).getId()).collect(Collectors.toList());
    }

    /** Ids of the server's videos whose title holds the text, case aside, in the catalogue's order. */
    private List<Integer> matching(String text) {
        // Locale.ROOT keeps the lower-casing independent of the default locale.
        String needle = text.toLowerCase(Locale.ROOT);
        return videos.stream()
                .filter(v -> v.optString("title").toLowerCase(Locale.ROOT).contains(needle)
                        || v.optString("title_original").toLowerCase(Locale.ROOT).contains(needle))
                .map(v -> v.optInt("id")).collect(Collectors.toList());
    }

    private List<String> titlesOf(List<Integer> ids) {
        // get() would throw for an id absent from the catalogue, but the ids passed come from
        // matching() over the same list.
        return ids.stream().map(id -> videos.stream().filter(v -> v.optInt("id") == id).findFirst().get()
                .optString("title")).collect(Collectors.toList());
    }

    private static List<String> join(String first, List<String> rest) {
        List<String> result = new ArrayList<>();
        result.add(first);
        result.addAll(rest);
        return result;
    }

    private static List<JSONObject> videos() throws Exception {
        try (InputStream in = SearchTest.class.getResourceAsStream("/kz/mobikino/server/data.json")) {
            // The catalogue is the "videos" array under the root object, decoded as UTF-8.
            JSONArray array = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("videos");
            List<JSONObject> result = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                result.add(array.getJSONObject(i));
            }
            return result;
        }
    }
}
