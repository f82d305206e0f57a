/*
 * Runs the app's purchase flows end to end: each test stops any server left from before, gets one
 * from AppHost, builds the main activity and walks the UI to a film or the subscription screen and
 * into the purchase activity. Helpers do what a real browser and activity stack would. The shadow
 * WebView records what the page is posted, page and fetch request that page over HTTP, and follow
 * checks a link is in it before handing it to the fragment's WebViewClient. The open and back
 * helpers share the request field, so each back must come after the open of the activity it
 * finishes.
 */
package kz.mobikino.app;

import static kz.mobikino.app.testing.AppHost.findText;
import static kz.mobikino.app.testing.AppHost.texts;
import static kz.mobikino.app.testing.AppHost.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kz.mobikino.app.testing.AppHost;

import net.obretro.api.Api;
import net.obretro.api.ApiCallback;
import net.obretro.api.DataType;
import net.obretro.api.model.PaymentResult;
import net.obretro.api.model.Video;
import net.obretro.application.MainActivity;
import net.obretro.application.activities.AuthActivity;
import net.obretro.application.fragment.CategoryFragment;
import net.obretro.application.fragment.HomeFragment;
import net.obretro.application.fragment.ObretroPlusFragment;
import net.obretro.application.fragment.VideoInfoFragment;
import net.obretro.application.purchase.PurchaseActivity;
import net.obretro.application.purchase.fragment.WebPurchaseFragment;
import net.obretro.application.purchase.model.Product;
import net.obretro.application.purchase.model.Tier;
import net.obretro.player.PlayerActivity;
import net.obretro.player.PlayerConfig;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

/**
 * Purchase jobs (issue 7) from the main screen against the replacement server: the web purchase
 * page of a video or a subscription, payment results, pending-payment validation, the Code button
 * and the trailer link. Robolectric's WebView runs no page, so the test fetches the page the
 * fragment posts to and hands the fragment the navigation a tap on one of its links makes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = PurchaseTest.PostingWebView.class)
public class PurchaseTest {

    private static final Pattern LINK = Pattern.compile("href=\"(mobikino://[^\"]+)\"");

    /**
     * Drives main's lifecycle: open pauses and stops it, back restarts and resumes it around the
     * delivered result.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void start() {
        // Must come before AppHost.server(), so the server holding the previous test's purchases
        // is stopped and the next call gets a new one.
        freshServer();
        AppHost.server();
        AppHost.idle();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        // Every test starts once the host container holds the home fragment.
        waitUntil("the home screen", () -> host() instanceof HomeFragment);
    }

    /** Purchases stay on the server while it runs: each test, and the classes after this one, get a new one. */
    @AfterClass
    public static void freshServer() {
        // The property is removed before its Runnable runs, so a second call finds nothing and
        // does nothing; a value that is not a Runnable is just dropped.
        Object stop = System.getProperties().remove("kz.mobikino.server.stop");
        if (stop instanceof Runnable) {
            ((Runnable) stop).run();
        }
    }

    @Test
    public void buyAsksForLoginFirst() throws Exception {
        VideoInfoFragment details = openFilm("Last Garden");
        // Drains every start recorded so far; the condition does the work, so the next read sees
        // only what the Play tap starts.
        while (shadowOf(main).getNextStartedActivity() != null) {
            // the details screen asks on its own when the video loads locked
        }
        tap(details.getView().findViewById(R.id.play));
        // Exactly one start, the login screen, then nothing else, and no payment request reached
        // the server.
        assertEquals(AuthActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(main).getNextStartedActivity());
        assertTrue(AppHost.server().received("/api/partner/payments").isEmpty());
    }

    @Test
    public void rentalDeclinedReportsFailureAndVideoStaysLocked() throws Exception {
        login();
        VideoInfoFragment details = openFilm("Last Garden");
        PurchaseActivity purchase = buy(details);
        // Also asserts the page was posted to the setting's URL for rentals and purchases.
        JSONObject posted = posted(purchase, R.string.purchase_tvod_dto_quality_url);
        assertEquals(1003, posted.getInt("video_id"));
        assertEquals(8003, posted.getInt("trailer_id"));
        // Each entry reads quality, tariff, period, price: HD 11 2 590 is HD, tariff 11, period 2,
        // price 590.
        assertEquals("[HD 11 2 590, SD 12 2 390]", options(posted.getJSONArray("tvod")));
        // Purchases forever carry Integer.MAX_VALUE as their period, printed as the number.
        assertEquals("[HD 15 " + Integer.MAX_VALUE + " 2490, SD 16 " + Integer.MAX_VALUE + " 1790]",
                options(posted.getJSONArray("dto")));

        follow(purchase, "mobikino://tvod/11");
        // The link tap must have made the app send the payment request for video 1003 with tariff
        // 11.
        assertTrue(last("/api/partner/payments/video").contains("video_id=1003&tariff_id=11"));
        // No outcome was set on the server here, and the fragment's browser lands on the error URL
        // with the decline text.
        String result = page(purchase, R.string.purchase_error_url);
        assertTrue(result, result.contains("The payment was declined"));
        follow(purchase, "mobikino://error_purchase");
        assertEquals(PurchaseActivity.RESULT_FAILED, back(purchase));

        // The video is still locked, so Play opens the purchase screen again.
        tap(details.getView().findViewById(R.id.play));
        assertEquals(PurchaseActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void paidPurchaseReportsSuccessAndReloadsDetails() throws Exception {
        login();
        // From here the server accepts payments, so the page moves to the success URL.
        AppHost.server().setPaymentOutcome("ok");
        VideoInfoFragment details = openFilm("Last Garden");
        PurchaseActivity purchase = buy(details);
        follow(purchase, "mobikino://dto/15");
        assertTrue(last("/api/partner/payments/video").contains("video_id=1003&tariff_id=15"));
        page(purchase, R.string.purchase_success_url);
        follow(purchase, "mobikino://success_purchase");
        // Counted before back, so the wait below can tell a new details request from earlier ones.
        int requests = AppHost.server().received("/api/video/info").size();
        assertEquals(PurchaseActivity.RESULT_SUCCESS, back(purchase));
        // Needs both a new details request and the forever poster text, so a stale screen does not
        // pass.
        waitUntil("the details reloaded as bought", () -> AppHost.server().received("/api/video/info").size() > requests
                && texts(details.getView()).contains(main.getString(R.string.purchase_poster_forever)));
        // started drops the other activities main started until it finds the player.
        waitUntil("the film to play", () -> started(PlayerActivity.class));
    }

    @Test
    public void pendingSubscriptionIsValidatedByPolling() throws Exception {
        login();
        // The pending outcome leaves the page without a result link; the app has to check the
        // subscription itself.
        AppHost.server().setPaymentOutcome("pending");
        VideoInfoFragment details = openFilm("Wild Border");
        PurchaseActivity purchase = buy(details);
        JSONObject posted = posted(purchase, R.string.purchase_services_url);
        assertEquals(22771, posted.getInt("subscription_id"));
        assertEquals("[21 1490, 22 14900]", options(posted.getJSONArray("svod")));

        // Counted before the tap, so growth after it shows validation polled the subscription
        // info.
        int polls = AppHost.server().received("/api/subscription/info").size();
        follow(purchase, "mobikino://subscription/21");
        assertTrue(last("/api/partner/payments/subscription").contains("tariff_id=21"));
        // No result page is followed; the purchase activity finishes on its own once validation
        // ends.
        waitUntil("validation to end the purchase", purchase::isFinishing);
        assertTrue(purchase.findViewById(R.id.empty_view).isShown()); // the pending text
        assertTrue(AppHost.server().received("/api/subscription/info").size() > polls);
        int requests = AppHost.server().received("/api/video/info").size();
        assertEquals(PurchaseActivity.RESULT_SUCCESS, back(purchase));
        waitUntil("the details reloaded", () -> AppHost.server().received("/api/video/info").size() > requests
                && details.getView().findViewById(R.id.play).isShown());
    }

    @Test
    public void plusScreenBuysTheCatalogueSubscription() throws Exception {
        login();
        // The same subscription page as the details of a subscription film, opened from the
        // catalogue's buy button.
        PurchaseActivity purchase = fromPlusScreen(R.id.obretro_plus_purchase_button);
        JSONObject posted = posted(purchase, R.string.purchase_services_url);
        assertEquals(22771, posted.getInt("subscription_id"));
        assertEquals("[21 1490, 22 14900]", options(posted.getJSONArray("svod")));
        follow(purchase, "mobikino://subscription/22");
        assertTrue(last("/api/partner/payments/subscription").contains("tariff_id=22"));
        // Only checks the declined payment lands on the error URL.
        page(purchase, R.string.purchase_error_url);
    }

    @Test
    public void codeButtonOpensTheSameSubscriptionPage() throws Exception {
        login();
        PurchaseActivity purchase = fromPlusScreen(R.id.code_button);
        JSONObject posted = posted(purchase, R.string.purchase_services_url);
        assertEquals(22771, posted.getInt("subscription_id"));
        assertEquals("[21 1490, 22 14900]", options(posted.getJSONArray("svod")));
    }

    @Test
    public void trailerLinkPlaysTheTrailer() throws Exception {
        login();
        PurchaseActivity purchase = buy(openFilm("Last Garden"));
        follow(purchase, "mobikino://watch_trailer/8003");
        // The player is started by the purchase activity, not by main.
        Intent player = shadowOf(purchase).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
        PlayerConfig config = PlayerConfig.fromBundle(player.getBundleExtra("extra_player_config"));
        // The trailer id comes from the link, 8003, and the config marks it as a trailer.
        assertEquals(8003, config.getId());
        assertTrue(config.isTrailer());
        // Watching the trailer leaves the purchase open.
        assertFalse(purchase.isFinishing());
    }

    @Test
    public void codePaymentCallsAnswerFromTheServer() throws Exception {
        login();
        List<Object> answers = new ArrayList<>();
        // Both callbacks append to answers in arrival order, the data on success or the message on
        // error, so answers.size() counts the calls answered.
        ApiCallback callback = new ApiCallback(new Handler(), true) {
            @Override
            public void onReceive(DataType type, Parcelable data, Bundle extras) {
                answers.add(type.getData(data));
            }

            @Override
            public void onError(DataType type, int code, CharSequence message, Bundle extras) {
                answers.add(message);
            }
        };
        // Each call waits for its answer before the next, so the server's received list is in the
        // order MK1, MK2, MK3.
        Api.getInstance().withCallbacks(callback).purchaseMovieByCode("MK1", 1003, 11);
        waitUntil("the movie code answer", () -> answers.size() == 1);
        Api.getInstance().withCallbacks(callback).purchaseSubscriptionByCode("MK2", 22771);
        waitUntil("the subscription code answer", () -> answers.size() == 2);
        Api.getInstance().withCallbacks(callback).purchaseSubscriptionByCodeUsingGet("MK3", 22771, "dev-1");
        waitUntil("the GET code answer", () -> answers.size() == 3);

        List<String> sent = AppHost.server().received("/api/payments/code");
        // The first two are matched with a space after the path, the third, sent by the GET
        // variant, with its fields in a query after ?.
        assertTrue(sent.get(0), sent.get(0).matches("/api/payments/code \\S*code=MK1&video_id=1003&tariff_id=11\\S*"));
        assertTrue(sent.get(1), sent.get(1).matches("/api/payments/code \\S*code=MK2&subscription_id=22771\\S*"));
        assertTrue(sent.get(2), sent.get(2).matches("/api/payments/code\\?\\S*code=MK3&subscription_id=22771&promo_device_id=dev-1\\S*"));
        for (Object answer : answers) {
            // The cast fails if an error message was added, so an onError answer also fails the
            // test.
            assertFalse(((PaymentResult) answer).isSuccess());
            assertEquals("The payment was declined", ((PaymentResult) answer).getMessage());
        }
    }

    @Test
    public void backOnPageStepsToInitThenFailsAndResultPageBackAnswersByPage() throws Exception {
        login();
        VideoInfoFragment details = openFilm("Last Garden");
        PurchaseActivity purchase = buy(details);
        PostingWebView page = browser(purchase);
        ((WebPurchaseFragment.AndroidCallback) page.getJavascriptInterface("androidClient")).onViewStateChanged("tariffs");
        // From the tariffs state, back steps the page back to init through a javascript: URL
        // instead of closing.
        purchase.onBackPressed();
        assertFalse(purchase.isFinishing());
        assertEquals("javascript:setPurchaseViewState('init');", page.getLastLoadedUrl());
        // From init, back finishes the purchase as failed.
        purchase.onBackPressed();
        assertEquals(PurchaseActivity.RESULT_FAILED, back(purchase));

        purchase = buy(details);
        follow(purchase, "mobikino://tvod/12");
        page(purchase, R.string.purchase_error_url);
        // On the error result page, back answers failed; on the success page below it answers
        // success.
        purchase.onBackPressed();
        assertEquals(PurchaseActivity.RESULT_FAILED, back(purchase));

        AppHost.server().setPaymentOutcome("ok");
        purchase = buy(details);
        follow(purchase, "mobikino://tvod/12");
        page(purchase, R.string.purchase_success_url);
        purchase.onBackPressed();
        assertEquals(PurchaseActivity.RESULT_SUCCESS, back(purchase));
    }

    @Test
    public void productTakesTheSubscriptionFirstAndTiersPerOffer() throws Exception {
        // Videos by id, filled by the callback; errors are ignored, so a video that fails to load
        // times out in the wait.
        Map<Integer, Video> loaded = new HashMap<>();
        ApiCallback callback = new ApiCallback(new Handler(), true) {
            @Override
            public void onReceive(DataType type, Parcelable data, Bundle extras) {
                Video video = type.getData(data);
                loaded.put(video.getId(), video);
            }

            @Override
            public void onError(DataType type, int code, CharSequence message, Bundle extras) {
            }
        };
        // Loaded one at a time: each wait checks that id before the next request goes out.
        for (int id : new int[] {1002, 1006, 1007, 1015}) {
            Api.getInstance().withCallbacks(callback).getVideo(id);
            waitUntil("video " + id, () -> loaded.containsKey(id));
        }

        // 1002 is a subscription film: it carries the subscription id and trailer, and no rental
        // tier.
        Product subscription = Product.from(loaded.get(1002));
        assertEquals(Product.Type.SUBSCRIPTION, subscription.getType());
        assertEquals(22771, subscription.getSubscriptionId());
        assertEquals(8002, subscription.getTrailerId());
        assertNull(subscription.tvod());

        Product rental = Product.from(loaded.get(1006));
        assertEquals(Product.Type.VIDEO, rental.getType());
        assertNull(rental.dto());
        Tier tvod = rental.tvod();
        // The current option starts at tariff 13, and selecting SD moves it to tariff 14 with
        // period 3.
        assertEquals(13, tvod.getCurrentOption().getTariffId());
        assertEquals("KZT", tvod.getCurrentOption().getCurrency());
        tvod.selectOption("SD");
        assertEquals(14, tvod.getCurrentOption().getTariffId());
        assertEquals(3, tvod.getCurrentOption().getPeriod());
        assertNull(tvod.getOptionsByQuality("3D"));
        // Selecting a quality the tier lacks throws IllegalArgumentException and keeps the earlier
        // choice, still tariff 14.
        try {
            tvod.selectOption("3D");
            fail("an unknown quality was selected");
        } catch (IllegalArgumentException expected) {
            assertEquals(14, tvod.getCurrentOption().getTariffId());
        }

        // 1007 offers only a purchase forever, whose period is Integer.MAX_VALUE.
        Product bought = Product.from(loaded.get(1007));
        assertNull(bought.tvod());
        assertEquals(Tier.Type.DTO, bought.dto().getType());
        assertEquals(Integer.MAX_VALUE, bought.dto().getOptionsByQuality("HD").getPeriod());

        // 1015 is a video with no tier of either kind and no trailer.
        Product free = Product.from(loaded.get(1015));
        assertEquals(Product.Type.VIDEO, free.getType());
        assertNull(free.tvod());
        assertNull(free.dto());
        assertFalse(free.hasTrailer());
    }

    // ---- helpers ----

    private Fragment host() {
        // Whatever fragment the main screen's host container holds now; null before the first is
        // added.
        return main.getSupportFragmentManager().findFragmentById(R.id.host);
    }

    /** Logs in from the drawer header as a user does. */
    private void login() {
        // The login button sits in the drawer header and starts the login screen for a result.
        tap(main.findViewById(R.id.login));
        AuthActivity auth = open(AuthActivity.class);
        EditText phone = (EditText) auth.findViewById(R.id.login_phone);
        EditText password = (EditText) auth.findViewById(R.id.login_pass);
        // The fields are typed into only once the password field is visible.
        waitUntil("the login form", () -> password.getVisibility() == View.VISIBLE);
        phone.setText("501234567");
        password.setText("secret1");
        tap(auth.findViewById(R.id.login_button));
        waitUntil("the login", auth::isFinishing);
        // Hands main the login result, which must be RESULT_OK.
        assertEquals(Activity.RESULT_OK, back(auth));
    }

    /** Opens the subscription catalogue from the drawer and taps one of its header buttons. */
    private PurchaseActivity fromPlusScreen(int button) {
        // The drawer item is found by its tag, the fragment name string.
        View item = main.findViewById(R.id.drawer_menu).findViewWithTag(main.getString(R.string.fragment_obretro_plus));
        main.menuClicked(item);
        // The screen's buttons appear only after its content loads, so the wait needs the button
        // shown, not just the fragment.
        waitUntil("the subscription screen", () -> host() instanceof ObretroPlusFragment && host().getView() != null
                && main.findViewById(button) != null && main.findViewById(button).isShown());
        tap(main.findViewById(button));
        PurchaseActivity purchase = open(PurchaseActivity.class);
        waitUntil("the purchase page", () -> fragment(purchase) instanceof WebPurchaseFragment);
        return purchase;
    }

    /** Taps Play on the loaded details of a video not yet bought; opens the purchase screen. */
    private PurchaseActivity buy(VideoInfoFragment details) {
        // Drains starts recorded so far, so the purchase opened below is the one the Play tap
        // started.
        while (shadowOf(main).getNextStartedActivity() != null) {
            // the details screen opens the purchase on its own when the video loads locked
        }
        tap(details.getView().findViewById(R.id.play));
        PurchaseActivity purchase = open(PurchaseActivity.class);
        waitUntil("the purchase page", () -> fragment(purchase) instanceof WebPurchaseFragment);
        return purchase;
    }

    /**
     * The intent main last started for a result, set by open and handed back with the result by
     * back; a second open before back replaces it.
     */
    private Intent request;

    /** Opens the activity main started for a result, main going to the background. */
    private <T extends Activity> T open(Class<T> type) {
        // peek reads the intent without taking it from main's queue.
        request = shadowOf(main).peekNextStartedActivityForResult().intent;
        // Main goes through pause and stop as it would with another activity in front.
        controller.pause().stop();
        return AppHost.next(main, type);
    }

    /** Hands main the result of the finished activity and brings main back; returns the result code. */
    private int back(Activity finished) {
        // The activity must have finished before its result is read.
        assertTrue(finished.isFinishing());
        int code = shadowOf(finished).getResultCode();
        // Restart, result, then resume, as Android hands a result to an activity before it
        // resumes.
        controller.restart();
        shadowOf(main).receiveResult(request, code, shadowOf(finished).getResultIntent());
        controller.resume();
        // Lets work started by the result run before the caller checks the screen.
        AppHost.idle();
        return code;
    }

    /** Whether main started an activity of the type (the others it started are dropped). */
    private boolean started(Class<? extends Activity> type) {
        Intent intent;
        // Takes intents from main's queue until one matches; those before it are lost, those after
        // it stay queued.
        while ((intent = shadowOf(main).getNextStartedActivity()) != null) {
            if (type.getName().equals(intent.getComponent().getClassName())) {
                return true;
            }
        }
        return false;
    }

    private static Fragment fragment(PurchaseActivity purchase) {
        return purchase.getSupportFragmentManager().findFragmentById(R.id.holder);
    }

    private static PostingWebView browser(PurchaseActivity purchase) {
        // Shadow.extract returns the recording shadow, as the class configuration installs
        // PostingWebView for every WebView.
        return Shadow.extract(fragment(purchase).getView().findViewById(R.id.browser));
    }

    /** What the purchase page was posted, after checking it went to the setting's URL. */
    private static JSONObject posted(PurchaseActivity purchase, int url) throws Exception {
        PostingWebView browser = browser(purchase);
        // The body is decoded as UTF-8 and must be a JSON object.
        assertEquals(purchase.getString(url), browser.postedUrl);
        return new JSONObject(new String(browser.postedData, StandardCharsets.UTF_8));
    }

    /** The page the fragment's browser shows, fetched as the WebView would, after checking it is the setting's URL (0: any). */
    private static String page(PurchaseActivity purchase, int url) throws Exception {
        PostingWebView browser = browser(purchase);
        // A posted page is taken before the last loaded URL, and its body is sent again, so the
        // fetch gets what the WebView would.
        String address = browser.postedUrl != null ? browser.postedUrl : browser.getLastLoadedUrl();
        // follow passes 0 and skips this check.
        if (url != 0) {
            assertEquals(purchase.getString(url), address);
        }
        return fetch(address, browser.postedData);
    }

    /** Taps the link of the shown page: checks the page has it, then hands the fragment the navigation. */
    private static void follow(PurchaseActivity purchase, String link) throws Exception {
        List<String> links = new ArrayList<>();
        // Collects every mobikino link in the page as it is now.
        Matcher m = LINK.matcher(page(purchase, 0));
        while (m.find()) {
            links.add(m.group(1));
        }
        // On failure the message lists the links found.
        assertTrue(links + " has " + link, links.contains(link));
        // Kept so the wait can tell a replaced fragment from the old one.
        Fragment before = fragment(purchase);
        WebView view = (WebView) before.getView().findViewById(R.id.browser);
        // The fragment's client must claim the link, returning true, so the app handles it and not
        // the browser.
        assertTrue(browser(purchase).getWebViewClient().shouldOverrideUrlLoading(view, link));
        // Ends on the first answer: the activity finishing, the fragment replaced or gone, or its
        // progress no longer shown.
        waitUntil("the answer to " + link, () -> purchase.isFinishing() || fragment(purchase) != before
                || before.getView() == null || before.getView().findViewById(R.id.progress).getVisibility() != View.VISIBLE);
    }

    private static String fetch(String url, byte[] body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Without a body this is a GET; with one, setDoOutput makes HttpURLConnection send a
        // form-encoded POST.
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
        }
        // getInputStream throws on an error status, so a failing page fails the test.
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The last request the server got at the path. */
    private static String last(String path) {
        List<String> lines = AppHost.server().received(path);
        // Fails with the path named when the server got no request there.
        assertFalse("no request to " + path, lines.isEmpty());
        return lines.get(lines.size() - 1);
    }

    /** Posted tariffs as "QUALITY tariff period price" (video) or "tariff price" (subscription). */
    private static String options(JSONArray options) throws Exception {
        List<String> list = new ArrayList<>();
        // For {quality "hd", tariff_id 11, period 2, price 590} this gives HD 11 2 590; for
        // {tariff_id 21, price 1490} it gives 21 1490.
        for (int i = 0; i < options.length(); i++) {
            JSONObject o = options.getJSONObject(i);
            list.add((o.has("quality") ? o.getString("quality").toUpperCase() + " " : "") + o.getInt("tariff_id")
                    + (o.has("period") ? " " + o.getInt("period") : "") + " " + o.getInt("price"));
        }
        // Joined as a list, e.g. [21 1490, 22 14900].
        return list.toString();
    }

    /** Opens the films from the drawer and taps the tile of the film; waits for its details. */
    private VideoInfoFragment openFilm(String title) {
        // Same drawer lookup by tag as the subscription screen, with the films name.
        View item = main.findViewById(R.id.drawer_menu).findViewWithTag(main.getString(R.string.fragment_films));
        main.menuClicked(item);
        // Waits for the film's tile, not just the screen, as the category content loads later.
        waitUntil("the films", () -> host() instanceof CategoryFragment && host().getView() != null
                && findText(host().getView(), title) != null);
        tap(findText(host().getView(), title));
        waitUntil("details of " + title, () -> host() instanceof VideoInfoFragment
                && host().getView().findViewById(R.id.play).getVisibility() == View.VISIBLE);
        return (VideoInfoFragment) host();
    }

    /** Clicks the nearest clickable view. */
    private static void tap(View view) {
        assertNotNull(view);
        // Climbs to the nearest parent with a click listener, so a text found by findText can be
        // tapped.
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
        // Lets work posted by the click run before the caller checks its effect.
        AppHost.idle();
    }

    /** Robolectric's WebView drops postUrl; this one keeps the URL and body a page load would send. */
    @Implements(WebView.class)
    public static class PostingWebView extends ShadowWebView {

        /**
         * Null until the page is first posted; read by posted and page.
         */
        String postedUrl;
        byte[] postedData;

        /**
         * The post is only recorded and nothing loads; each post overwrites the one before.
         */
        @Implementation
        protected void postUrl(String url, byte[] postData) {
            postedUrl = url;
            postedData = postData;
        }
    }
}
