package kz.mobikino.app;

import static kz.mobikino.app.testing.AppHost.texts;
import static kz.mobikino.app.testing.AppHost.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kz.mobikino.app.testing.AppHost;

import net.obretro.api.model.Collection;
import net.obretro.api.model.Video;
import net.obretro.application.MainActivity;
import net.obretro.application.fragment.CategoryFragment;
import net.obretro.application.fragment.CollectionDetailsFragment;
import net.obretro.application.fragment.CollectionsFragment;
import net.obretro.application.fragment.FilterFragment;
import net.obretro.application.fragment.HomeFragment;
import net.obretro.application.fragment.PremieresFragment;
import net.obretro.application.fragment.VideoInfoFragment;
import net.obretro.application.view.adapter.List2GridAdapter;
import net.obretro.application.view.holder.List2GridRow;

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

    private ActivityController<MainActivity> controller;
    private MainActivity main;
    private Map<Integer, JSONObject> videos;

    @Before
    public void start() throws Exception {
        AppHost.server();
        videos = data("videos");
        AppHost.idle(); // the display draws activities opened from now on
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        waitUntil("the home screen", () -> host() instanceof HomeFragment);
    }

    @Test
    public void filmsPageOnScroll() throws Exception {
        CategoryFragment films = openFromDrawer(R.string.fragment_films, CategoryFragment.class);
        waitUntil("the first page of films", () -> shown(films).size() == 20);
        assertTrue(categoryOf(shown(films)).stream().allMatch(c -> c == 16));

        ListView list = list(films);
        list.setSelection(list.getAdapter().getCount() - 1);
        waitUntil("the second page of films", () -> shown(films).size() > 20);
        assertEquals(ids(videos.values().stream().filter(v -> v.optInt("category_id") == 16)
                .collect(Collectors.toList())), ids(shown(films)));
    }

    @Test
    public void sortModeReordersFilms() throws Exception {
        CategoryFragment films = openFromDrawer(R.string.fragment_films, CategoryFragment.class);
        waitUntil("the first page of films", () -> shown(films).size() == 20);
        List<Integer> recommended = ids(shown(films));

        Spinner spinner = (Spinner) main.findViewById(R.id.toolbar_spinner);
        spinner.setSelection(3); // "rating"
        List<Integer> byRating = ids(videos.values().stream()
                .filter(v -> v.optInt("category_id") == 16)
                .sorted(Comparator.comparingDouble((JSONObject v) -> -v.optDouble("rating_imdb", 0))
                        .thenComparingInt(v -> v.optInt("id")))
                .limit(20)
                .collect(Collectors.toList()));
        waitUntil("films by rating", () -> ids(shown(films)).equals(byRating));
        assertFalse(byRating.equals(recommended));
    }

    @Test
    public void genreFilterNarrowsFilms() throws Exception {
        CategoryFragment films = openFromDrawer(R.string.fragment_films, CategoryFragment.class);
        waitUntil("the first page of films", () -> shown(films).size() == 20);

        shadowOf(main).clickMenuItem(R.id.menu_genres);
        waitUntil("the genre filter", () -> host() instanceof FilterFragment);
        Fragment filter = host();
        ListView genres = (ListView) filter.getView().findViewById(R.id.list);
        int position = -1;
        int genre = 0;
        List<Integer> expected = null;
        for (int i = genres.getHeaderViewsCount(); i < genres.getCount(); i++) {
            int id = ((FilterFragment.Source) genres.getItemAtPosition(i)).id;
            List<Integer> withGenre = videos.values().stream()
                    .filter(v -> v.optInt("category_id") == 16 && ints(v.optJSONArray("genres")).contains(id))
                    .map(v -> v.optInt("id")).collect(Collectors.toList());
            if (!withGenre.isEmpty() && withGenre.size() < 20) {
                position = i;
                genre = id;
                expected = withGenre;
                break;
            }
        }
        assertTrue("a genre that narrows the films", position >= 0);
        genres.performItemClick(null, position, genres.getItemIdAtPosition(position));
        filter.getView().findViewById(R.id.filter_apply).performClick();

        List<Integer> narrowed = expected;
        waitUntil("films of genre " + genre, () -> host() == films
                && films.getView() != null && ids(shown(films)).equals(narrowed));
    }

    @Test
    public void premieresFromDrawer() throws Exception {
        PremieresFragment premieres = openFromDrawer(R.string.fragment_premieres, PremieresFragment.class);
        waitUntil("premieres", () -> !shown(premieres).isEmpty());
        List<Video> shown = shown(premieres);
        assertEquals(Math.min(20, videos.values().stream().filter(v -> v.optBoolean("premiere")).count()),
                shown.size());
        assertTrue(shown.stream().allMatch(v -> videos.get(v.getId()).optBoolean("premiere")));
    }

    @Test
    public void collectionOpensItsVideos() throws Exception {
        CollectionsFragment collections = openFromDrawer(R.string.fragment_collections, CollectionsFragment.class);
        waitUntil("collections", () -> !items(list(collections)).isEmpty());
        Collection first = (Collection) items(list(collections)).get(0);
        assertEquals(data("collections").keySet().iterator().next().intValue(), first.getId());

        clickText(collections.getView(), first.getTitle().toString());
        waitUntil("the collection's videos", () -> host() instanceof CollectionDetailsFragment
                && host().getView() != null && !shown(host()).isEmpty());
        assertEquals(collectionVideos(first.getId()), ids(shown(host())));
    }

    @Test
    public void deepLinksOpenVideoAndCollectionAndIgnoreMalformed() throws Exception {
        Fragment home = host();
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("obretro://video/abc")));
        for (int i = 0; i < 10; i++) {
            AppHost.idle();
        }
        assertSame(home, host());
        assertEquals(0, main.getSupportFragmentManager().getBackStackEntryCount());

        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("obretro://video/1001")));
        waitUntil("details of video 1001", () -> host() instanceof VideoInfoFragment);
        assertEquals(1001, ((Video) host().getArguments().getParcelable(VideoInfoFragment.EXTRA_VIDEO)).getId());

        int collectionId = data("collections").keySet().stream().skip(1).findFirst().get();
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("obretro://collection/" + collectionId)));
        waitUntil("videos of collection " + collectionId, () -> host() instanceof CollectionDetailsFragment
                && host().getView() != null && !shown(host()).isEmpty());
        List<Integer> expected = collectionVideos(collectionId);
        waitUntil("all videos of collection " + collectionId, () -> {
            ListView list = list(host());
            list.setSelection(list.getAdapter().getCount() - 1);
            return ids(shown(host())).equals(expected);
        });
    }

    @Test
    public void homeTileOpensDetails() throws Exception {
        View decor = main.getWindow().getDecorView();
        Map<String, Integer> titles = new LinkedHashMap<>();
        videos.values().forEach(v -> titles.put(v.optString("title"), v.optInt("id")));
        waitUntil("home rows", () -> texts(host().getView()).stream().anyMatch(titles::containsKey));
        String title = texts(host().getView()).stream().filter(titles::containsKey).findFirst().get();

        clickText(decor, title);
        waitUntil("details of " + title, () -> host() instanceof VideoInfoFragment);
        Video video = host().getArguments().getParcelable(VideoInfoFragment.EXTRA_VIDEO);
        assertEquals(title, video.getTitle().toString());
        assertEquals(titles.get(title).intValue(), video.getId());
    }

    // ---- helpers ----

    private Fragment host() {
        return main.getSupportFragmentManager().findFragmentById(R.id.host);
    }

    /** Taps the drawer item tagged with the screen's tag and waits for that screen. */
    private <T extends Fragment> T openFromDrawer(int tag, Class<T> type) {
        View item = main.findViewById(R.id.drawer_menu).findViewWithTag(main.getString(tag));
        main.menuClicked(item);
        waitUntil(type.getSimpleName(), () -> type.isInstance(host()) && host().getView() != null);
        return type.cast(host());
    }

    private static ListView list(Fragment fragment) {
        return (ListView) fragment.getView().findViewById(R.id.list);
    }

    /** The items of a grid list, in order. */
    private static List<Object> items(ListView list) {
        ListAdapter adapter = list.getAdapter();
        if (adapter instanceof HeaderViewListAdapter) {
            adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
        }
        List<Object> result = new ArrayList<>();
        if (adapter instanceof List2GridAdapter) {
            for (int row = 0; row < adapter.getCount(); row++) {
                List2GridRow<?> items = (List2GridRow<?>) adapter.getItem(row);
                for (int i = 0; i < items.getCount(); i++) {
                    result.add(items.get(i));
                }
            }
        }
        return result;
    }

    private static List<Video> shown(Fragment fragment) {
        return items(list(fragment)).stream().map(Video.class::cast).collect(Collectors.toList());
    }

    private List<Integer> categoryOf(List<Video> shown) {
        return shown.stream().map(v -> videos.get(v.getId()).optInt("category_id")).collect(Collectors.toList());
    }

    private static List<Integer> ids(List<?> list) {
        return list.stream().map(o -> o instanceof Video ? ((Video) o).getId() : ((JSONObject) o).optInt("id"))
                .collect(Collectors.toList());
    }

    private List<Integer> collectionVideos(int id) throws Exception {
        return ints(data("collections").get(id).getJSONArray("videos"));
    }

    /** Clicks the nearest clickable view holding the text. */
    private static void clickText(View root, String text) {
        View view = findText(root, text);
        assertTrue("no view shows " + text, view != null);
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    private static View findText(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static List<Integer> ints(JSONArray array) {
        List<Integer> result = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            result.add(array.optInt(i));
        }
        return result;
    }

    /** Objects of a list in the replacement server's data, by id, in order. */
    private static Map<Integer, JSONObject> data(String name) throws Exception {
        try (InputStream in = CatalogueTest.class.getResourceAsStream("/kz/mobikino/server/data.json")) {
            JSONArray array = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray(name);
            Map<Integer, JSONObject> result = new LinkedHashMap<>();
            for (int i = 0; i < array.length(); i++) {
                result.put(array.getJSONObject(i).getInt("id"), array.getJSONObject(i));
            }
            return result;
        }
    }
}
