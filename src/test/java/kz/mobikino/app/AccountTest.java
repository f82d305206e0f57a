/*
 * Drives account and settings flows through a Robolectric-built main activity and the server from
 * AppHost, checking both the screens and the requests the server recorded. start() prepares each
 * test: it reads the first user of the bundled data.json and waits for the home fragment. The
 * helpers chain together: openLogin opens the auth activity from the drawer, loginForm waits for
 * the form, fill and click act on it, and login hands the auth result back to main with
 * receiveResult. Request checks compare the server's received lists before and after an action, so
 * traffic from earlier steps does not count.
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
import android.app.Dialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import br.com.sapereaude.maskedEditText.MaskedEditText;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.lang.reflect.Method;
import java.util.List;
import java.util.stream.Collectors;

import kz.mobikino.app.testing.AppHost;

import net.obretro.api.Api;
import net.obretro.api.PersistentCookieStore;
import net.obretro.api.model.User;
import net.obretro.api.model.Video;
import net.obretro.application.MainActivity;
import net.obretro.application.activities.AuthActivity;
import net.obretro.application.activities.RestorePasswordActivity;
import net.obretro.application.activities.SettingsActivity;
import net.obretro.application.activities.WebViewActivity;
import net.obretro.application.fragment.ActiveSubscriptionsFragment;
import net.obretro.application.fragment.HomeFragment;
import net.obretro.application.fragment.PurchasedListFragment;
import net.obretro.application.fragment.VideoInfoFragment;
import net.obretro.application.fragment.WatchLaterFragment;
import net.obretro.application.fragment.dialog.AuthDialogFragment;
import net.obretro.application.fragment.dialog.LoginFragment;
import net.obretro.application.fragment.dialog.RestorePasswordFragment;
import net.obretro.application.utils.Utils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * Account and settings jobs (issue 6) from the main screen against the replacement server: log
 * in, restore password, rules page, log out, the user's lists and the settings screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AccountTest {

    /**
     * Raw digits as typed into the masked phone field. The restore test expects the server to
     * receive them after a 380 prefix.
     */
    private static final String PHONE = "501234567";
    /**
     * login(PASSWORD) asserts RESULT_OK, so the first user in the data file must accept this
     * password.
     */
    private static final String PASSWORD = "secret1";

    /**
     * Kept so tests can hand new intents, such as a deep link or a search, to the same running
     * main activity.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    /**
     * The first entry of the data file's users array. A phone login is expected to sign in as this
     * user, so tests compare ids, the shown phone and the login against it.
     */
    private JSONObject user;

    @Before
    public void start() throws Exception {
        AppHost.server();
        user = data("users").getJSONObject(0);
        AppHost.idle(); // the display draws activities opened from now on
        // setup() takes the activity through create, start and resume. The home fragment may still
        // be missing at that point, hence the wait below.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        waitUntil("the home screen", () -> host() instanceof HomeFragment);
    }

    // ---- jobs ----

    @Test
    public void loginShowsUserAndGatedItems() throws Exception {
        // Checks the logged-out drawer first, so the later assertion shows an actual change of
        // state.
        assertDrawerLoggedIn(false);
        login(PASSWORD);

        assertDrawerLoggedIn(true);
        // The drawer shows the user's partner id, formatted and with a leading plus, rather than
        // the digits that were typed.
        assertEquals("+" + Utils.formatMtsPhone(user.getString("partner_user_id")),
                ((TextView) main.findViewById(R.id.user_name)).getText().toString());
        assertEquals(user.getString("user_id"), Api.getInstance().getUser().getId());
        // The last recorded login body must carry both the data file's login and the typed
        // password. The body itself is the failure message.
        String sent = last(AppHost.server().received("/api/auth/login"));
        assertTrue(sent, sent.contains("login=" + user.getString("login")) && sent.contains("password=" + PASSWORD));
    }

    @Test
    public void wrongPasswordShowsServerMessage() {
        AuthActivity auth = openLogin();
        LoginFragment form = loginForm(auth);
        fill(form, PHONE, "wrong");
        click(form, R.id.login_button);
        TextView message = (TextView) form.getView().findViewById(R.id.login_message);
        // The message comes from the server's reply, so the test waits for non-empty text before
        // comparing. The expected wording comes from the server data, not from a resource.
        waitUntil("the server's message", () -> message.getText().length() > 0);
        assertEquals("Wrong phone number or password", message.getText().toString());
        // A refused login keeps the auth screen open and sets no user.
        assertFalse(auth.isFinishing());
        assertNull(Api.getInstance().getUser());
    }

    @Test
    public void emptyFieldsShowTheirErrorsAndSendNothing() {
        LoginFragment form = loginForm(openLogin());
        EditText phone = (EditText) form.getView().findViewById(R.id.login_phone);
        EditText password = (EditText) form.getView().findViewById(R.id.login_pass);
        // The request count is taken before any action, so "sent nothing" is checked as an
        // unchanged count.
        int sent = AppHost.server().received("/api/auth/login").size();

        // With both fields empty, the phone error is expected on the phone field.
        click(form, R.id.login_button);
        assertEquals(main.getString(R.string.login_no_phone), String.valueOf(phone.getError()));

        fill(form, PHONE, "");
        // The keyboard's Done action validates the same way the button does. The phone is now
        // valid, so its error is cleared, and the empty password gets its own error.
        password.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertNull(phone.getError());
        assertEquals(main.getString(R.string.login_no_password), String.valueOf(password.getError()));
        // Ten idle passes give any stray request time to be recorded before the count is compared.
        for (int i = 0; i < 10; i++) {
            AppHost.idle();
        }
        assertEquals(sent, AppHost.server().received("/api/auth/login").size());
    }

    @Test
    public void restorePasswordRefusesShortPhoneAndReturnsValidOne() {
        AuthActivity auth = openLogin();
        LoginFragment form = loginForm(auth);
        // The restore screen is started for a result. The request intent is captured now so the
        // result can be delivered back to the auth activity later.
        click(form, R.id.setup_password);
        Intent request = shadowOf(auth).peekNextStartedActivityForResult().intent;
        RestorePasswordActivity restore = AppHost.next(auth, RestorePasswordActivity.class);
        RestorePasswordFragment fragment = (RestorePasswordFragment) restore.getSupportFragmentManager()
                .findFragmentByTag(RestorePasswordFragment.TAG);
        View view = fragment.getView();
        EditText phone = (EditText) view.findViewById(R.id.login_phone);
        TextView error = (TextView) view.findViewById(R.id.error);
        int sent = AppHost.server().received("/api/auth/restore").size();

        type(phone, "50123"); // 380 + 5 digits: 8 characters
        view.findViewById(R.id.btn_restore_psw).performClick();
        // A too-short phone reuses the login_no_phone text in the error view, and no restore
        // request is sent.
        assertEquals(main.getString(R.string.login_no_phone), error.getText().toString());
        AppHost.idle();
        assertEquals(sent, AppHost.server().received("/api/auth/restore").size());

        // Appending 4567 completes the nine digits of PHONE. The server must then receive 380
        // followed by those digits.
        type(phone, "4567");
        view.findViewById(R.id.btn_restore_psw).performClick();
        waitUntil("the restore answer", restore::isFinishing);
        assertTrue(last(AppHost.server().received("/api/auth/restore")).contains("login=380" + PHONE));
        assertTrue(texts(ShadowToast.getLatestToast().getView()).contains(main.getString(R.string.restore_success)));

        // Delivers the restore screen's result to the auth activity by hand. The login form then
        // shows the restored phone, compared as raw digits without the mask.
        shadowOf(auth).receiveResult(request, shadowOf(restore).getResultCode(), shadowOf(restore).getResultIntent());
        assertEquals(PHONE, ((MaskedEditText) form.getView().findViewById(R.id.login_phone)).getRawText());
    }

    @Test
    public void restorePasswordShowsServerErrorForUnknownPhone() {
        AuthActivity auth = openLogin();
        click(loginForm(auth), R.id.setup_password);
        RestorePasswordActivity restore = AppHost.next(auth, RestorePasswordActivity.class);
        View view = restore.getSupportFragmentManager().findFragmentByTag(RestorePasswordFragment.TAG).getView();
        TextView error = (TextView) view.findViewById(R.id.error);
        // A nine-digit phone that the server data does not know. The expected error text comes
        // from the server.
        type((EditText) view.findViewById(R.id.login_phone), "999999999");
        view.findViewById(R.id.btn_restore_psw).performClick();
        // Waits until the error text is filled and the form view is visible again, before
        // comparing.
        waitUntil("the server's error", () -> error.getText().length() > 0 && view.getVisibility() == View.VISIBLE);
        assertEquals("There is no user with this phone number", error.getText().toString());
        // On failure the restore screen stays open.
        assertFalse(restore.isFinishing());
    }

    @Test
    public void rulesLinkOpensRulesPage() {
        AuthActivity auth = openLogin();
        // The licence link opens a web page activity. The test finds its WebView and checks that
        // the last loaded URL is the rules_url string.
        click(loginForm(auth), R.id.licence_link);
        WebViewActivity page = AppHost.next(auth, WebViewActivity.class);
        WebView browser = AppHost.find(page.getWindow().getDecorView(), WebView.class);
        assertEquals(main.getString(R.string.rules_url), shadowOf(browser).getLastLoadedUrl());
    }

    @Test
    public void logoutReturnsDrawerToLoggedOut() {
        login(PASSWORD);
        int logouts = AppHost.server().received("/api/auth/logout").size();
        // The user row opens a confirmation dialog. The idle pass lets that dialog show before
        // shownDialog looks for it.
        main.findViewById(R.id.menu_user).performClick();
        AppHost.idle();
        Dialog dialog = shownDialog(main);
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil("the logged-out drawer", () -> Api.getInstance().getUser() == null);
        // The extra idle pass lets the drawer react after the user has been cleared.
        AppHost.idle();
        assertDrawerLoggedIn(false);
        assertEquals(logouts + 1, AppHost.server().received("/api/auth/logout").size());
        // A new store reads the persisted cookies, so an empty list shows that logout removed the
        // stored cookies, not only the in-memory ones.
        assertTrue(PersistentCookieStore.class.getSimpleName(),
                new PersistentCookieStore(main).getCookies().isEmpty());
    }

    @Test
    public void lostSessionForcesLogoutAndLogin() throws Exception {
        login(PASSWORD);
        int id = videoId(0);
        // A view intent carrying the video's deep link is handed to the running activity, which
        // opens that video's details.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("obretro://video/" + id)));
        // The favourite menu item only exists once the details screen has set up its options menu,
        // so both conditions are awaited.
        waitUntil("details of video " + id, () -> host() instanceof VideoInfoFragment
                && shadowOf(main).getOptionsMenu().findItem(R.id.action_favorite) != null);
        for (int i = 0; i < 20; i++) {
            AppHost.idle(); // the details finish loading
        }
        PersistentCookieStore.cleanup(main); // the session cookie is gone
        int logouts = AppHost.server().received("/api/auth/logout").size();

        // Without a session, the favourite action must end in a logout request, a cleared user and
        // a started AuthActivity.
        shadowOf(main).clickMenuItem(R.id.action_favorite);
        waitUntil("the forced logout", () -> AppHost.server().received("/api/auth/logout").size() > logouts
                && Api.getInstance().getUser() == null);
        AppHost.idle();
        assertDrawerLoggedIn(false);
        // getNextStartedActivity returns the next intent the activity started, which here must be
        // the login screen.
        Intent login = shadowOf(main).getNextStartedActivity();
        assertEquals(AuthActivity.class.getName(), login.getComponent().getClassName());
    }

    @Test
    public void watchLaterShowsUsersFavorites() throws Exception {
        login(PASSWORD);
        int first = videoId(0);
        int second = videoId(1);
        int added = AppHost.server().received("/api/user/favorite/add").size();
        // one at a time: the request service drops a queued request when a newer one of its type comes
        Api.getInstance().withoutCallback().addFavorite(first);
        waitUntil("the first favorite stored", () -> AppHost.server().received("/api/user/favorite/add").size() == added + 1);
        Api.getInstance().withoutCallback().addFavorite(second);
        waitUntil("the favorites stored", () -> AppHost.server().received("/api/user/favorite/add").size() == added + 2);

        WatchLaterFragment list = openFromDrawer(R.string.fragment_watchlater, WatchLaterFragment.class);
        waitUntil("the watch-later list", () -> ids(list).size() == 2);
        // The list shows newest first, so the second favourite comes before the first.
        assertEquals(List.of(second, first), ids(list));
    }

    @Test
    public void boughtListShowsUsersPurchase() throws Exception {
        login(PASSWORD);
        JSONArray videos = data("videos");
        JSONObject video = null;
        // Takes the first video that has a tvod key. If no video has one, getJSONObject runs past
        // the end and throws.
        for (int i = 0; video == null; i++) {
            video = videos.getJSONObject(i).has("tvod") ? videos.getJSONObject(i) : null;
        }
        // The tvod value is matched against the offers' subscription_id, and the first tariff of
        // that offer is bought.
        int tariff = offerTariff(video.getInt("tvod"));
        int payments = AppHost.server().received("/api/partner/payments/video").size();
        // The payment outcome is forced to ok for this purchase only. The finally block resets it
        // to null so the setting does not carry over.
        AppHost.server().setPaymentOutcome("ok");
        try {
            Api.getInstance().withoutCallback().purchaseMovie(video.getInt("id"), tariff);
            waitUntil("the payment", () -> AppHost.server().received("/api/partner/payments/video").size() > payments);
        } finally {
            AppHost.server().setPaymentOutcome(null);
        }

        PurchasedListFragment list = openFromDrawer(R.string.fragment_purchased, PurchasedListFragment.class);
        waitUntil("the bought list", () -> !ids(list).isEmpty());
        // The bought list must hold exactly this one purchased video.
        assertEquals(List.of(video.getInt("id")), ids(list));
    }

    @Test
    public void activeSubscriptionsShowStateAndOpenActivatePage() throws Exception {
        login(PASSWORD);
        ActiveSubscriptionsFragment screen = openFromDrawer(R.string.fragment_active_subscriptions,
                ActiveSubscriptionsFragment.class);
        ViewGroup cards = (ViewGroup) screen.getView().findViewById(R.id.subscriptions);
        waitUntil("the subscription cards", () -> cards.getChildCount() > 0);
        String title = data("subscriptions").getJSONObject(0).getString("title");
        // Exactly one card is expected, for the data's first subscription, and it is shown as
        // inactive.
        assertEquals(1, cards.getChildCount());
        List<String> shown = texts(cards);
        assertTrue(shown.toString(), shown.contains(title) && shown.contains(main.getString(R.string.status_inactive)));

        TextView instruction = (TextView) cards.getChildAt(0).findViewById(R.id.instruction);
        assertEquals(main.getString(R.string.activate_message, title), instruction.getText().toString());
        // The card's instruction text opens the activation page in a web view activity.
        instruction.performClick();
        WebViewActivity page = AppHost.next(main, WebViewActivity.class);
        WebView browser = AppHost.find(page.getWindow().getDecorView(), WebView.class);
        assertEquals(main.getString(R.string.activate_service_url), shadowOf(browser).getLastLoadedUrl());
    }

    @Test
    public void settingsExternalPlayersAndDefaultPlayer() {
        SettingsActivity settings = AppHost.openSettings(main);
        PreferenceFragmentCompat fragment = settingsFragment(settings);
        CheckBoxPreference allow = (CheckBoxPreference) pref(fragment, R.string.player_components__pref_key_allow_external_players);
        Preference select = pref(fragment, R.string.player_components__pref_key_select_player);
        // Choosing a player stays disabled, with a fixed summary, until external players are
        // allowed.
        assertFalse(select.isEnabled());
        assertEquals(main.getString(R.string.prefs_summary_select_player_app), String.valueOf(select.getSummary()));

        // Clicking the checkbox turns it on, stores true in the default shared preferences and
        // enables the player row.
        allow.performClick();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(main).getBoolean(
                main.getString(R.string.player_components__pref_key_allow_external_players), false));
        assertTrue(select.isEnabled());

        select.performClick();
        AppHost.idle();
        AlertDialog dialog = (AlertDialog) shownDialog(settings);
        ListView players = dialog.getListView();
        int own = -1;
        // Looks for the row whose first text is the in-app player's name. If several rows match,
        // the last one wins.
        for (int i = 0; i < players.getCount(); i++) {
            if (main.getString(R.string.player_components__obretro_player).equals(texts(players.getChildAt(i)).stream()
                    .findFirst().orElse(null))) {
                own = i;
            }
        }
        assertTrue("the in-app player is listed", own >= 0);
        // performItemClick selects that row, and the positive button confirms the choice.
        players.performItemClick(players.getChildAt(own), own, players.getItemIdAtPosition(own));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        // The choice is saved as the app's own package name in the "player" preferences. The
        // summary then fills the template with the player's settings name.
        assertEquals(main.getPackageName(), main.getSharedPreferences("player", Context.MODE_PRIVATE).getString("package", null));
        assertEquals(String.format(main.getString(R.string.prefs_summary_select_player_app_template),
                main.getString(R.string.player_components__obretro_player_settings_name)), String.valueOf(select.getSummary()));
    }

    @Test
    public void settingsClearSearchHistory() {
        // A search intent with a query is delivered to main so that a history entry exists before
        // the settings screen opens.
        Intent search = new Intent(Intent.ACTION_SEARCH);
        search.putExtra(SearchManager.QUERY, "garden");
        controller.newIntent(search);
        AppHost.idle();
        assertTrue(Utils.hasSearchHistory(main));

        SettingsActivity settings = AppHost.openSettings(main);
        Preference clear = pref(settingsFragment(settings), R.string.pref_clear_search_history);
        assertTrue(clear.isEnabled());
        // Clearing shows a toast, disables the row and leaves no history.
        clear.performClick();
        assertEquals(main.getString(R.string.clear_search_history_toast), ShadowToast.getTextOfLatestToast());
        assertFalse(clear.isEnabled());
        assertFalse(Utils.hasSearchHistory(main));
    }

    @Test
    public void settingsFeedbackEmailCarriesDiagnosis() throws Exception {
        login(PASSWORD);
        SettingsActivity settings = AppHost.openSettings(main);
        // Feedback opens a chooser that wraps a send intent. The intent's HTML body must include
        // the logged-in user's id.
        pref(settingsFragment(settings), R.string.pref_send_email).performClick();
        Intent chooser = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("text/html", mail.getType());
        assertEquals(main.getString(R.string.feedback_email), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals(main.getString(R.string.feedback_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("User id: " + user.getString("user_id")));
    }

    @Test
    public void settingsVersionAndFastTapsShowDebugLine() throws Exception {
        login(PASSWORD);
        SettingsActivity settings = AppHost.openSettings(main);
        Preference version = pref(settingsFragment(settings), "pref_key_version");
        assertEquals(main.getString(R.string.pref_summary_version) + " " + Utils.getApplicationUserFriendlyVersion(main),
                String.valueOf(version.getSummary()));

        // The expected debug line is built from the user id, the data file's geo value and the
        // version shown in parentheses.
        String line = " | " + user.getString("user_id") + " | " + data().getString("geo") + " | 1.0.0 (1)";
        // Traced through: four fast taps count 4, then a late tap resets the count to 0 without
        // counting itself. Four more fast taps count 4 and show nothing, and only the fifth fast
        // tap in a row shows the line.
        tap(version, 4, 0);
        tap(version, 1, 450); // too late: resets the count without counting itself
        assertNull(ShadowToast.getTextOfLatestToast());
        tap(version, 4, 0);
        assertNull(ShadowToast.getTextOfLatestToast());
        tap(version, 1, 0);
        assertEquals(line, ShadowToast.getTextOfLatestToast());
    }

    // ---- rules ----

    @Test
    public void userStatesFollowPartnerAndUserIds() throws Exception {
        // Traced through: with both ids the user is logged in; with only a partner id the user is
        // authorized; with neither the user is unauthorized. With only user_id, none of the three
        // states holds.
        User both = new User(new JSONObject().put("user_id", "1").put("partner_user_id", "380501234567"));
        User partnerOnly = new User(new JSONObject().put("partner_user_id", "380501234567"));
        User none = new User(new JSONObject());
        User idOnly = new User(new JSONObject().put("user_id", "1"));
        assertTrue(both.isLoggedIn() && !both.isAuthorized() && !both.isUnauthorized());
        assertTrue(!partnerOnly.isLoggedIn() && partnerOnly.isAuthorized() && !partnerOnly.isUnauthorized());
        assertTrue(!none.isLoggedIn() && !none.isAuthorized() && none.isUnauthorized());
        assertTrue(!idOnly.isLoggedIn() && !idOnly.isAuthorized() && !idOnly.isUnauthorized());
    }

    @Test
    public void authFormRulesForEmailEmptyAndPasswordLength() throws Exception {
        LoginFragment form = loginForm(openLogin());
        EditText field = (EditText) form.getView().findViewById(R.id.login_pass);
        int message = R.string.login_no_password;
        int min = main.getResources().getInteger(R.integer.min_password_length);
        // Each row names a private rule of AuthDialogFragment, the text placed in the field, and
        // whether the rule should refuse it. The min-length texts follow the resource value: with
        // a minimum of 6 they are "12345", which is refused, and "123456", which is accepted.
        Object[][] cases = {
                // rule, text, refused
                {"validateEmail", "aidar@example.test", false},
                {"validateEmail", "aidar@", true},
                {"validateEmail", "", true},
                {"validateNotEmpty", "", true},
                {"validateNotEmpty", " ", false},
                {"validateMinLength", "12345".substring(0, min - 1), true},
                {"validateMinLength", "123456789".substring(0, min), false},
        };
        for (Object[] c : cases) {
            // The rules are private, so they are looked up by name and signature and made
            // accessible before being invoked.
            Method rule = AuthDialogFragment.class.getDeclaredMethod((String) c[0], EditText.class, int.class);
            rule.setAccessible(true);
            field.setText((String) c[1]);
            String what = c[0] + "(\"" + c[1] + "\")";
            // invoke returns the boxed result, which must equal the refusal flag. A refusal must
            // also set the message as the field's error, and an acceptance must leave no error.
            assertEquals(what, c[2], rule.invoke(form, field, message));
            assertEquals(what, (Boolean) c[2] ? main.getString(message) : null,
                    field.getError() == null ? null : field.getError().toString());
        }
    }

    @Test
    public void sessionCookieSurvivesANewStore() {
        login(PASSWORD);
        // Counts only cookies with a non-empty value. After login, exactly one named session must
        // be stored.
        List<String> names = new PersistentCookieStore(main).getCookies().stream()
                .filter(c -> !c.getValue().isEmpty()).map(c -> c.getName()).collect(Collectors.toList());
        assertEquals(List.of("session"), names);

        // Clears the in-memory user and asks the server again, so only the stored cookie can
        // identify the session.
        Api.getInstance().setUser(null);
        Api.getInstance().withoutCallback().getUser();
        waitUntil("the session's user from the server", () -> Api.getInstance().getUser() != null);
        assertEquals(user.optString("user_id"), Api.getInstance().getUser().getId());
    }

    @Test
    public void registerAndTokenLoginSignInTheServersUser() throws Exception {
        // Registering signs the new user in straight away, with the nickname and email that were
        // sent.
        Api.getInstance().withoutCallback().register("Nurlan", "nurlan@example.test", "secret3");
        waitUntil("the registered user", () -> Api.getInstance().getUser() != null);
        assertEquals("Nurlan", Api.getInstance().getUser().getNickName());
        assertEquals("nurlan@example.test", Api.getInstance().getUser().getEmail());

        JSONObject dana = data("users").getJSONObject(1);
        JSONObject social = dana.getJSONObject("social");
        // A token login using the second user's social type and social user id must sign in as
        // that user.
        Api.getInstance().withoutCallback().doLogin(social.getString("type"), "token", "secret", social.getString("user_id"));
        waitUntil("the linked user", () -> dana.optString("user_id").equals(Api.getInstance().getUser().getId()));
        assertDrawerLoggedIn(true);
    }

    // ---- helpers ----

    private Fragment host() {
        return main.getSupportFragmentManager().findFragmentById(R.id.host);
    }

    private AuthActivity openLogin() {
        // The drawer's login button starts the auth activity, and AppHost.next returns the started
        // activity.
        main.findViewById(R.id.login).performClick();
        return AppHost.next(main, AuthActivity.class);
    }

    /** The login form once it shows the phone and password fields. */
    private static LoginFragment loginForm(AuthActivity auth) {
        LoginFragment form = (LoginFragment) auth.getSupportFragmentManager().findFragmentByTag(LoginFragment.TAG);
        // The form counts as ready only when its view exists and both the holder and the password
        // field are visible.
        waitUntil("the login form", () -> form.getView() != null
                && auth.findViewById(R.id.holder).getVisibility() == View.VISIBLE
                && form.getView().findViewById(R.id.login_pass).getVisibility() == View.VISIBLE);
        return form;
    }

    /** Logs in through the drawer's login button and hands the result back as the system would. */
    private void login(String password) {
        AuthActivity auth = openLogin();
        // A new intent naming AuthActivity stands for the request main made, so receiveResult can
        // route the auth result to main.
        Intent request = new Intent(main, AuthActivity.class);
        LoginFragment form = loginForm(auth);
        fill(form, PHONE, password);
        click(form, R.id.login_button);
        waitUntil("the login", auth::isFinishing);
        // Any result other than RESULT_OK fails here, before the drawer is checked.
        assertEquals(Activity.RESULT_OK, shadowOf(auth).getResultCode());
        shadowOf(main).receiveResult(request, shadowOf(auth).getResultCode(), shadowOf(auth).getResultIntent());
        // The user row becoming visible shows that main has handled the result.
        waitUntil("the drawer with the user", () -> main.findViewById(R.id.menu_user).getVisibility() == View.VISIBLE);
    }

    private static void fill(LoginFragment form, String phone, String password) {
        type((EditText) form.getView().findViewById(R.id.login_phone), phone);
        type((EditText) form.getView().findViewById(R.id.login_pass), password);
    }

    /** Types the characters one by one at the end, as a keyboard would. */
    private static void type(EditText field, String text) {
        // Focus goes to the field first, as it would before a user types.
        field.requestFocus();
        for (char c : text.toCharArray()) {
            field.getText().append(c);
        }
    }

    private static void click(Fragment fragment, int id) {
        fragment.getView().findViewById(id).performClick();
    }

    private void assertDrawerLoggedIn(boolean loggedIn) {
        // Logged out means the login button is visible and the user, watch-later, bought and
        // subscriptions rows are gone. Logged in means the reverse.
        int shown = loggedIn ? View.VISIBLE : View.GONE;
        assertEquals(loggedIn ? View.GONE : View.VISIBLE, main.findViewById(R.id.login).getVisibility());
        assertEquals(shown, main.findViewById(R.id.menu_user).getVisibility());
        for (int id : new int[] {R.id.menu_watchlater, R.id.menu_bought, R.id.menu_active_subscriptions}) {
            // The resource entry name is the failure message, so a failure names the wrong row.
            assertEquals(main.getResources().getResourceEntryName(id), shown, main.findViewById(id).getVisibility());
        }
    }

    private <T extends Fragment> T openFromDrawer(int tag, Class<T> type) {
        // Drawer rows are found by a tag equal to the given string, and the click is passed
        // straight to menuClicked.
        View item = main.findViewById(R.id.drawer_menu).findViewWithTag(main.getString(tag));
        main.menuClicked(item);
        // Waits until the host fragment has the requested type and its view exists.
        waitUntil(type.getSimpleName(), () -> type.isInstance(host()) && host().getView() != null);
        return type.cast(host());
    }

    private static PreferenceFragmentCompat settingsFragment(SettingsActivity settings) {
        // The settings preference fragment sits in the holder container.
        return (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.holder);
    }

    private Preference pref(PreferenceFragmentCompat fragment, int key) {
        return pref(fragment, main.getString(key));
    }

    private static Preference pref(PreferenceFragmentCompat fragment, String key) {
        Preference preference = fragment.findPreference(key);
        // A missing key fails the test with the key as the message, instead of returning null.
        assertNotNull(key, preference);
        return preference;
    }

    /** Taps the row the given times, each after waiting the given milliseconds (the exposer reads the wall clock). */
    private static void tap(Preference preference, int times, long wait) throws InterruptedException {
        for (int i = 0; i < times; i++) {
            // The sleep comes before every tap, including the first, and it uses real time because
            // the counter reads the wall clock.
            Thread.sleep(wait);
            preference.performClick();
        }
    }

    private static Dialog shownDialog(FragmentActivity activity) {
        // Returns the dialog of the first dialog fragment that is showing. If none is showing, the
        // test fails.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof DialogFragment && ((DialogFragment) fragment).getDialog() != null
                    && ((DialogFragment) fragment).getDialog().isShowing()) {
                return ((DialogFragment) fragment).getDialog();
            }
        }
        throw new AssertionError("no dialog shown");
    }

    private static List<Integer> ids(Fragment fragment) {
        // Reads the list's items as videos and keeps their ids in list order.
        return AppHost.gridItems((ListView) fragment.getView().findViewById(R.id.list)).stream()
                .map(v -> ((Video) v).getId()).collect(Collectors.toList());
    }

    private static String last(List<String> lines) {
        // An empty list fails with a clear message instead of an index error.
        assertFalse("no request", lines.isEmpty());
        return lines.get(lines.size() - 1);
    }

    private static int videoId(int index) throws Exception {
        return data("videos").getJSONObject(index).getInt("id");
    }

    private static int offerTariff(int offerId) throws Exception {
        JSONArray offers = data("offers");
        for (int i = 0; i < offers.length(); i++) {
            // Finds the offer whose subscription_id matches and returns the id of its first
            // tariff. If no offer matches, the test fails.
            if (offers.getJSONObject(i).getInt("subscription_id") == offerId) {
                return offers.getJSONObject(i).getJSONArray("tariffs").getJSONObject(0).getInt("tariff_id");
            }
        }
        throw new AssertionError("no offer " + offerId);
    }

    private static JSONArray data(String name) throws Exception {
        return data().getJSONArray(name);
    }

    private static JSONObject data() throws Exception {
        // Reads and parses the resource anew on every call, so each caller gets fresh objects.
        // try-with-resources closes the stream.
        try (InputStream in = AccountTest.class.getResourceAsStream("/kz/mobikino/server/data.json")) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}
