package kz.mobikino.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * The stand-in for the sign-in service: the users of data.json (plus any registered while the
 * server runs), cookie sessions, and each user's own state (favorites, votes, TV favorites,
 * purchases). Nothing here is persisted.
 */
final class Accounts {

    static final String SESSION_COOKIE = "session";

    private final List<JSONObject> users = new ArrayList<>();
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, Account> sessions = new HashMap<>();

    Accounts(JSONArray users) throws JSONException {
        for (int i = 0; i < users.length(); i++) {
            this.users.add(users.getJSONObject(i));
        }
    }

    /** The account of a login (phone digits or e-mail) and password, or null. */
    Account find(String login, String password) {
        JSONObject user = byLogin(login);
        return user != null && user.optString("password").equals(password) ? account(user) : null;
    }

    boolean exists(String login) {
        return byLogin(login) != null;
    }

    /** The account linked to a social network id, or null. */
    Account findSocial(String type, String socialId) {
        for (JSONObject user : users) {
            JSONObject social = user.optJSONObject("social");
            if (social != null && social.optString("type").equals(type)
                    && social.optString("user_id").equals(socialId)) {
                return account(user);
            }
        }
        return null;
    }

    Account register(String nickname, String email, String password) throws JSONException {
        JSONObject user = new JSONObject()
                .put("user_id", String.valueOf(5001 + users.size()))
                .put("login", email)
                .put("password", password)
                .put("nickname", nickname)
                .put("email", email);
        users.add(user);
        return account(user);
    }

    Account session(String token) {
        return token == null ? null : sessions.get(token);
    }

    /** Opens a session for the account and returns its Set-Cookie value. */
    String openSession(Account account) {
        String token = UUID.randomUUID().toString().replace("-", "");
        sessions.put(token, account);
        return SESSION_COOKIE + "=" + token + "; Path=/; HttpOnly";
    }

    /** Ends the session and returns the Set-Cookie value that clears it. */
    String closeSession(String token) {
        if (token != null) {
            sessions.remove(token);
        }
        return SESSION_COOKIE + "=; Path=/; Max-Age=0";
    }

    private JSONObject byLogin(String login) {
        if (login != null && !login.isEmpty()) {
            for (JSONObject user : users) {
                if (login.equals(user.optString("login")) || login.equals(user.optString("email"))) {
                    return user;
                }
            }
        }
        return null;
    }

    private Account account(JSONObject user) {
        String id = user.optString("user_id");
        Account account = accounts.get(id);
        if (account == null) {
            account = new Account(user);
            accounts.put(id, account);
        }
        return account;
    }

    /** One user and everything the user did while the server runs. */
    static final class Account {

        final JSONObject user;
        /** Watch-later video ids, newest first. */
        final List<Integer> favorites = new ArrayList<>();
        /** Favorite TV channel ids, newest first. */
        final List<Integer> tvFavorites = new ArrayList<>();
        /** Video id to the vote given (1 or -1). */
        final Map<Integer, Integer> votes = new HashMap<>();
        /** Subscription id to the time its paid period ends (ms). */
        final Map<Integer, Long> subscriptions = new HashMap<>();
        /** Video id to its rental or purchase, in purchase order. */
        final Map<Integer, Purchase> purchases = new LinkedHashMap<>();
        /** Payments the billing service reported as pending; they settle at the next subscription/info. */
        final List<Runnable> pending = new ArrayList<>();

        Account(JSONObject user) {
            this.user = user;
        }

        String id() {
            return user.optString("user_id");
        }

        String nickname() {
            String nickname = user.optString("nickname");
            return nickname.isEmpty() ? user.optString("email") : nickname;
        }

        /** The user as the app's User parser reads it; empty keys are left out. */
        JSONObject toJson() throws JSONException {
            JSONObject json = new JSONObject();
            for (String key : new String[] {"user_id", "partner_user_id", "nickname", "email", "avatar"}) {
                if (!user.optString(key).isEmpty()) {
                    json.put(key, user.optString(key));
                }
            }
            return json;
        }

        boolean isSubscribed(int subscriptionId, long now) {
            Long end = subscriptions.get(subscriptionId);
            return end != null && end > now;
        }

        void subscribe(int subscriptionId, int days, long now) {
            Long end = subscriptions.get(subscriptionId);
            long from = end != null && end > now ? end : now;
            subscriptions.put(subscriptionId, from + TimeUnit.DAYS.toMillis(days));
        }

        /** The valid purchase of a video (bought, or rented and not expired), or null. */
        Purchase purchase(int videoId, long now) {
            Purchase purchase = purchases.get(videoId);
            return purchase != null && !purchase.isExpired(now) ? purchase : null;
        }

        void buy(int videoId, Purchase purchase) {
            purchases.remove(videoId);
            purchases.put(videoId, purchase);
        }

        void settlePending() {
            for (Runnable grant : pending) {
                grant.run();
            }
            pending.clear();
        }
    }

    /** A rental (tvod) or a purchase for ever (dto) of one video with one tariff. */
    static final class Purchase {

        final boolean rental;
        final int tariffId;
        final int periodDays;
        /** When the rental was first watched (ms), 0 while it has not been. */
        long startedAt;

        Purchase(boolean rental, int tariffId, int periodDays) {
            this.rental = rental;
            this.tariffId = tariffId;
            this.periodDays = periodDays;
        }

        boolean isExpired(long now) {
            return rental && startedAt > 0 && now >= startedAt + TimeUnit.DAYS.toMillis(periodDays);
        }

        /** The tvod "expires" value: 0 while not yet watched, else the seconds left. */
        long secondsLeft(long now) {
            if (startedAt == 0) {
                return 0;
            }
            return Math.max(0, TimeUnit.MILLISECONDS.toSeconds(startedAt + TimeUnit.DAYS.toMillis(periodDays) - now));
        }
    }
}
