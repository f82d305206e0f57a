/*
 * Maps each path below /api/ to a JSON reply built by answer. Catalogue, TV and player paths go to
 * Catalog, Tv and Media, while sign-in paths read and write Accounts and add Set-Cookie values to
 * the request. Replies are wrapped by ok or error, and answer gives null for a path it does not
 * know. Paths that read or change an account's favorites, votes, comments, purchases or promo code
 * reply with the sign-in error when the request has no session account. Payments pass through
 * bill, where the outcome field decides whether the grant runs now, waits in the account's pending
 * list or is dropped, and each bill call takes the next order id.
 */
package kz.mobikino.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The answers to the paths under /api/ (every path of the app's DataType), computed from the
 * catalogue, the TV data and the session's account. The billing service is represented by the
 * payment outcome the tests set; by default every payment is declined.
 */
final class Api {

    private final Catalog catalog;
    private final Tv tv;
    private final Media media;
    private final Accounts accounts;
    private String paymentOutcome;
    private int lastOrderId;

    Api(Catalog catalog, Tv tv, Media media, Accounts accounts) {
        this.catalog = catalog;
        this.tv = tv;
        this.media = media;
        this.accounts = accounts;
    }

    void setPaymentOutcome(String status) {
        paymentOutcome = status;
    }

    static JSONObject ok(Object data) throws JSONException {
        JSONObject json = new JSONObject().put("result", "ok");
        return data == null ? json : json.put("data", data);
    }

    static JSONObject error(String message) {
        try {
            return new JSONObject().put("result", "error").put("message", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    static final String SIGN_IN_FIRST = "Please sign in first";

    /** A call that needs the session's user without one; the server answers it with HTTP 403. */
    private static JSONObject signInFirst() {
        return error(SIGN_IN_FIRST);
    }

    /** The answer for a path below /api/ (e.g. "video/info"), or null for an unknown path. */
    JSONObject answer(String path, Request r, long now) throws JSONException {
        String base = r.base;
        Accounts.Account account = r.account;
        int offset = r.intParam("offset", 0);
        int limit = r.intParam("limit", 20);
        switch (path) {
            case "configuration":
                return ok(catalog.configuration());
            case "configuration/restrictions":
                return ok(catalog.data.getJSONObject("restrictions"));

            // ---- sign-in ----
            case "partner/user":
            case "user":
                return ok(account == null ? new JSONObject() : account.toJson());
            case "auth/login":
                return login(r);
            case "auth/login/token": {
                Accounts.Account social = r.param("token") == null ? null
                        : accounts.findSocial(r.param("type"), r.param("user_id"));
                return social == null ? error("This account is not linked to any user") : signIn(r, social);
            }
            case "auth/register":
                return register(r);
            case "auth/logout":
                r.setCookies.add(accounts.closeSession(r.sessionToken));
                return ok(null);
            case "auth/restore":
                return accounts.exists(r.param("login"))
                        ? ok(null).put("message", "A new password has been sent to your phone")
                        : error("There is no user with this phone number");

            // ---- catalogue ----
            case "digest":
                return ok(catalog.digest(base, account, now, r.intParam("limit", 20)));
            case "premieres":
                return ok(catalog.videoList(base, account, now, catalog.premieres(), offset, limit, ""));
            case "video":
                return ok(catalog.videoList(base, account, now,
                        catalog.category(r.intParam("category_id", 0), r.param("sort"), r.idsParam("genre")), offset, limit, ""));
            case "video/info": {
                JSONObject video = catalog.videos.get(r.intParam("id", 0));
                return video == null ? error("Video not found") : ok(catalog.details(base, video, account, now));
            }
            case "video/episodes": {
                JSONArray episodes = catalog.episodes(base, r.intParam("id", 0));
                return episodes == null ? error("Season not found") : ok(episodes);
            }
            case "collections":
                return ok(new JSONObject().put("collections",
                        catalog.collections(base, r.intParam("category_id", 0), r.intParam("limit", 100))));
            case "video/collection": {
                JSONObject collection = catalog.collection(r.intParam("id", 0));
                return collection == null ? error("Collection not found")
                        : ok(catalog.videoList(base, account, now, catalog.byIds(Catalog.ints(collection.getJSONArray("videos"))),
                                offset, limit, collection.getString("title")));
            }
            case "search":
                return ok(catalog.videoList(base, account, now, catalog.search(r.param("text")), offset, limit, ""));
            case "people": {
                JSONObject person = catalog.person(base, r.intParam("id", 0), account, now);
                return person == null ? error("Person not found") : ok(person);
            }

            // ---- comments, votes, favorites ----
            case "comment/list":
                return ok(catalog.comments(r.intParam("video_id", 0), offset, limit));
            case "comment/add":
                return addComment(r, now);
            case "vote/add":
                return vote(r);
            case "user/favorite/add":
            case "user/favorite/delete": {
                if (account == null) {
                    return signInFirst();
                }
                int id = r.intParam("video_id", 0);
                if (!catalog.videos.containsKey(id)) {
                    return error("Video not found");
                }
                account.favorites.remove(Integer.valueOf(id));
                if (path.endsWith("add")) {
                    account.favorites.add(0, id);
                }
                return ok(null);
            }
            case "user/favorites":
                return account == null ? signInFirst()
                        : ok(catalog.videoList(base, account, now, catalog.byIds(account.favorites), offset, limit, ""));
            case "user/tvod":
                return account == null ? signInFirst()
                        : ok(catalog.videoList(base, account, now, purchased(account, now), offset, limit, ""));

            // ---- subscriptions and payments ----
            case "subscription": {
                int first = catalog.subscriptions.keySet().iterator().next();
                return ok(catalog.videoList(base, account, now, catalog.bySubscription(first, r.intParam("category_id", 0)),
                        offset, limit, catalog.subscriptions.get(first).getString("title")));
            }
            case "subscription/info":
                return subscriptionInfo(account, now);
            case "partner/payments/video":
            case "payments/samsung/video":
                return payForVideo(account, r.intParam("video_id", 0), r.intParam("tariff_id", -1));
            case "partner/payments/subscription":
                return payForSubscription(account, r.intParam("tariff_id", -1));
            case "payments/code":
                return r.param("subscription_id") != null
                        ? payForSubscription(account, firstTariff(r.intParam("subscription_id", 0)))
                        : payForVideo(account, r.intParam("video_id", 0), r.intParam("tariff_id", -1));
            case "promo/code/get":
                return account == null ? signInFirst()
                        : ok(new JSONObject().put("code", "MK" + Integer.toString(Math.abs((account.id() + "promo").hashCode()), 36).toUpperCase()));

            // ---- TV ----
            case "tv":
                return ok(tv.packages(base, r.idsParam("genre"), account, now));
            case "tv/digest":
                return ok(tv.digest(base, account, now));
            case "tv/channels":
                return ok(tv.channelList(base, new ArrayList<>(tv.channels.values()), offset, r.intParam("limit", 200), account, now));
            case "user/favorites/tv": {
                if (account == null) {
                    return signInFirst();
                }
                List<JSONObject> favorites = new ArrayList<>();
                for (int id : account.tvFavorites) {
                    favorites.add(tv.channels.get(id));
                }
                return ok(tv.channelList(base, favorites, offset, r.intParam("limit", 200), account, now));
            }
            case "user/favorite/tv/add":
            case "user/favorite/tv/delete": {
                if (account == null) {
                    return signInFirst();
                }
                int id = r.intParam("video_id", 0);
                if (!tv.channels.containsKey(id)) {
                    return error("Channel not found");
                }
                account.tvFavorites.remove(Integer.valueOf(id));
                if (path.endsWith("add")) {
                    account.tvFavorites.add(0, id);
                }
                return ok(null);
            }
            case "epg":
                return epg(r, now);

            // ---- player ----
            case "stream":
                return media.stream(r, now);
            case "appadvert":
                return media.adList(base, true);
            default:
                return null;
        }
    }

    private JSONObject signIn(Request r, Accounts.Account account) throws JSONException {
        r.setCookies.add(accounts.openSession(account));
        return ok(account.toJson());
    }

    /**
     * Phone (or e-mail) and password; without a password only the session's own user can sign in
     * again (the app re-posts the login of a user that is already signed in).
     */
    private JSONObject login(Request r) throws JSONException {
        String login = r.param("login");
        String password = r.param("password");
        Accounts.Account account;
        if (password == null) {
            account = r.account != null && login != null
                    && (login.equals(r.account.user.optString("login")) || login.equals(r.account.user.optString("partner_user_id")))
                    ? r.account : null;
        } else {
            account = accounts.find(login, password);
        }
        return account == null ? error("Wrong phone number or password") : signIn(r, account);
    }

    private JSONObject register(Request r) throws JSONException {
        String email = r.param("email");
        String password = r.param("password");
        JSONObject errors = new JSONObject();
        if (email == null) {
            errors.put("email", "Enter your e-mail");
        } else if (accounts.exists(email)) {
            errors.put("email", "This e-mail is already registered");
        }
        if (password == null) {
            errors.put("password", "Enter a password");
        }
        if (errors.length() > 0) {
            return error("Could not register").put("errors", errors);
        }
        String nickname = r.param("nickname");
        return signIn(r, accounts.register(nickname == null ? email : nickname, email, password));
    }

    private JSONObject addComment(Request r, long now) throws JSONException {
        if (r.account == null) {
            return signInFirst();
        }
        int videoId = r.intParam("video_id", 0);
        int parentId = r.intParam("parent_id", 0);
        String text = r.param("text");
        if (!catalog.videos.containsKey(videoId)) {
            return error("Video not found");
        }
        if (parentId != 0 && catalog.rootComment(videoId, parentId) == null) {
            return error("Comment not found");
        }
        if (text == null || text.trim().isEmpty()) {
            return error("Write a comment first");
        }
        return ok(catalog.addComment(videoId, parentId, text, r.account, now));
    }

    private JSONObject vote(Request r) throws JSONException {
        if (r.account == null) {
            return signInFirst();
        }
        JSONObject video = catalog.videos.get(r.intParam("video_id", 0));
        int like = r.intParam("like", 0);
        if (video == null) {
            return error("Video not found");
        }
        if (like != 1 && like != -1) {
            return error("Wrong vote");
        }
        if (r.account.votes.containsKey(video.getInt("id"))) {
            return error("You have already voted for this video");
        }
        return ok(catalog.vote(video, r.account, like));
    }

    /** The user's bought and rented videos, latest purchase first. */
    private List<JSONObject> purchased(Accounts.Account account, long now) {
        List<JSONObject> list = new ArrayList<>();
        for (Integer id : account.purchases.keySet()) {
            if (account.purchase(id, now) != null) {
                list.add(0, catalog.videos.get(id));
            }
        }
        return list;
    }

    /** Every subscription with the session user's state; pending payments settle here first. */
    private JSONObject subscriptionInfo(Accounts.Account account, long now) throws JSONException {
        if (account != null) {
            account.settlePending();
        }
        JSONArray list = new JSONArray();
        for (JSONObject subscription : catalog.subscriptions.values()) {
            int id = subscription.getInt("subscription_id");
            boolean bought = account != null && account.isSubscribed(id, now);
            list.put(catalog.subscriptionJson(subscription, bought, bought ? account.subscriptions.get(id) : 0));
        }
        return ok(list);
    }

    private int firstTariff(int subscriptionId) throws JSONException {
        JSONObject subscription = catalog.subscriptions.get(subscriptionId);
        return subscription == null ? -1 : subscription.getJSONArray("tariffs").getJSONObject(0).getInt("tariff_id");
    }

    private JSONObject payForVideo(Accounts.Account account, int videoId, int tariffId) throws JSONException {
        if (account == null) {
            return signInFirst();
        }
        JSONObject video = catalog.videos.get(videoId);
        if (video == null) {
            return error("Video not found");
        }
        for (String kind : new String[] {"tvod", "dto"}) {
            JSONObject tariff = video.has(kind) ? Catalog.tariff(catalog.offers.get(video.getInt(kind)), tariffId) : null;
            if (tariff != null) {
                boolean rental = "tvod".equals(kind);
                int days = tariff.getInt("period");
                return bill(account, tariffId, () -> account.buy(videoId, new Accounts.Purchase(rental, tariffId, days)));
            }
        }
        return error("This tariff is not sold for this video");
    }

    private JSONObject payForSubscription(Accounts.Account account, int tariffId) throws JSONException {
        if (account == null) {
            return signInFirst();
        }
        for (JSONObject subscription : catalog.subscriptions.values()) {
            JSONObject tariff = Catalog.tariff(subscription, tariffId);
            if (tariff != null) {
                int id = subscription.getInt("subscription_id");
                int days = tariff.getInt("period");
                return bill(account, tariffId, () -> account.subscribe(id, days, System.currentTimeMillis()));
            }
        }
        return error("Unknown tariff");
    }

    /**
     * The billing service: the grant is applied only when the tests set the outcome "ok" (at once)
     * or "pending" (at the next subscription/info); otherwise the payment is declined.
     */
    private JSONObject bill(Accounts.Account account, int tariffId, Runnable grant) throws JSONException {
        String status = "ok".equals(paymentOutcome) || "pending".equals(paymentOutcome) ? paymentOutcome : "failed";
        if ("ok".equals(status)) {
            grant.run();
        } else if ("pending".equals(status)) {
            account.pending.add(grant);
        }
        return ok(new JSONObject()
                .put("status", status)
                .put("status_code", "failed".equals(status) ? 1 : 0)
                .put("message", "failed".equals(status) ? "The payment was declined" : "")
                .put("tariff_id", tariffId)
                .put("order_id", ++lastOrderId));
    }

    /** The programme of one channel (by EPG id) between from and to (seconds, or milliseconds). */
    private JSONObject epg(Request r, long now) throws JSONException {
        JSONObject channel = tv.byEpgId(r.intParam("external_id", 0));
        long from = seconds(r.longParam("from", now / 1000));
        long to = seconds(r.longParam("to", from + 86400));
        JSONArray list = new JSONArray();
        if (channel != null && to > from) {
            list.put(tv.epgChannel(r.base, channel, from, to));
        }
        return ok(list);
    }

    private static long seconds(long time) {
        return time > 100000000000L ? time / 1000 : time;
    }
}
