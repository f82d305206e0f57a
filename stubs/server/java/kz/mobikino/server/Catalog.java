package kz.mobikino.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * The video catalogue of data.json (videos, seasons, episodes, people, collections, comments,
 * subscriptions and their offers) and the JSON the app's model parsers read for it. Answers that
 * depend on the user take the session's account (null when nobody is signed in).
 */
final class Catalog {

    static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX");

    final JSONObject data;
    final ZoneId zone;
    final Map<Integer, JSONObject> videos = new LinkedHashMap<>();
    final Map<Integer, JSONObject> subscriptions = new LinkedHashMap<>();
    final Map<Integer, JSONObject> offers = new HashMap<>();
    private final Map<Integer, JSONObject> people = new HashMap<>();
    private final Map<Integer, JSONObject> collections = new LinkedHashMap<>();
    private final Map<Integer, String> genres = new HashMap<>();
    private final Map<Integer, JSONObject> seasons = new HashMap<>();
    private final Map<Integer, JSONObject> episodes = new HashMap<>();
    /** Season and episode ids to the series they belong to, trailer ids to their video. */
    private final Map<Integer, JSONObject> owners = new HashMap<>();
    private final Map<Integer, JSONObject> trailers = new HashMap<>();
    private final List<JSONObject> comments = new ArrayList<>();
    private int lastCommentId;

    Catalog(JSONObject data) throws JSONException {
        this.data = data;
        zone = ZoneId.of(data.getString("timezone"));
        for (JSONObject video : objects(data.getJSONArray("videos"))) {
            videos.put(video.getInt("id"), video);
            if (video.has("trailer_id")) {
                trailers.put(video.getInt("trailer_id"), video);
            }
            for (JSONObject season : objects(video.optJSONArray("seasons"))) {
                seasons.put(season.getInt("id"), season);
                owners.put(season.getInt("id"), video);
                for (JSONObject episode : objects(season.getJSONArray("episodes"))) {
                    episodes.put(episode.getInt("id"), episode);
                    owners.put(episode.getInt("id"), video);
                }
            }
        }
        for (JSONObject person : objects(data.getJSONArray("people"))) {
            people.put(person.getInt("id"), person);
        }
        for (JSONObject collection : objects(data.getJSONArray("collections"))) {
            collections.put(collection.getInt("id"), collection);
        }
        for (JSONObject genre : objects(data.getJSONArray("genres"))) {
            genres.put(genre.getInt("id"), genre.getString("title"));
        }
        for (JSONObject subscription : objects(data.getJSONArray("subscriptions"))) {
            subscriptions.put(subscription.getInt("subscription_id"), subscription);
        }
        for (JSONObject offer : objects(data.getJSONArray("offers"))) {
            offers.put(offer.getInt("subscription_id"), offer);
        }
        for (JSONObject comment : objects(data.getJSONArray("comments"))) {
            comments.add(comment);
            lastCommentId = Math.max(lastCommentId, comment.getInt("id"));
        }
    }

    static List<JSONObject> objects(JSONArray array) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add(array.getJSONObject(i));
        }
        return list;
    }

    static List<Integer> ints(JSONArray array) {
        List<Integer> list = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            list.add(array.optInt(i));
        }
        return list;
    }

    String genreTitle(int id) {
        return genres.get(id);
    }

    String format(long millis) {
        return DATE.format(Instant.ofEpochMilli(millis).atZone(zone));
    }

    // ---- images: tiny generated PNGs served by Media under /img/<name>_<w>x<h>.png ----

    static String image(String base, String name, int width, int height) {
        return base + "/img/" + name + "_" + width + "x" + height + ".png";
    }

    /** An Image object: big is the horizontal picture, small the vertical tile. */
    static JSONObject images(String base, String name) throws JSONException {
        return new JSONObject()
                .put("big", image(base, name, 480, 270))
                .put("small", image(base, name, 180, 270));
    }

    // ---- access ----

    static boolean isFree(JSONObject video) {
        return !video.has("svod") && !video.has("tvod") && !video.has("dto");
    }

    boolean isAvailable(JSONObject video, Accounts.Account account, long now) {
        if (isFree(video)) {
            return true;
        }
        if (account == null) {
            return false;
        }
        return video.has("svod") && account.isSubscribed(video.optInt("svod"), now)
                || account.purchase(video.optInt("id"), now) != null;
    }

    private static JSONArray deliveryRules(JSONObject video) {
        JSONArray rules = new JSONArray();
        for (String rule : new String[] {"svod", "tvod", "dto", "advod"}) {
            if (video.has(rule)) {
                rules.put(rule);
            }
        }
        return rules;
    }

    // ---- videos ----

    /** A video as list entries carry it. */
    JSONObject listItem(String base, JSONObject video, Accounts.Account account, long now) throws JSONException {
        int id = video.getInt("id");
        JSONObject json = new JSONObject()
                .put("id", id)
                .put("title", video.getString("title"))
                .put("image", images(base, "video-" + id))
                .put("year", video.optString("year"))
                .put("country", video.optString("country"))
                .put("genres", video.getJSONArray("genres"))
                .put("duration", video.optInt("duration"))
                .put("age_limit", video.optString("age_limit"))
                .put("rating_imdb", video.opt("rating_imdb"))
                .put("rating_kinopoisk", video.opt("rating_kinopoisk"))
                .put("delivery_rules", deliveryRules(video))
                .put("is_series", video.has("seasons"))
                .put("is_available", isAvailable(video, account, now))
                .put("is_favorite", account != null && account.favorites.contains(id))
                .put("like", video.optInt("like"))
                .put("dislike", video.optInt("dislike"));
        if (video.has("title_original")) {
            json.put("title_original", video.getString("title_original"));
        }
        return json;
    }

    /** A video as video/info answers it. */
    JSONObject details(String base, JSONObject video, Accounts.Account account, long now) throws JSONException {
        int id = video.getInt("id");
        JSONObject json = listItem(base, video, account, now)
                .put("description", video.optString("description"))
                .put("vote", account != null && account.votes.containsKey(id) ? account.votes.get(id) : 0)
                .put("comments_num", commentsCount(id))
                .put("is_selling", video.has("tvod") || video.has("dto"));
        if (video.has("trailer_id")) {
            json.put("trailer_id", video.getInt("trailer_id"));
        }
        JSONArray members = new JSONArray();
        for (JSONObject credit : objects(video.getJSONArray("people"))) {
            members.put(member(base, people.get(credit.getInt("id")), credit.getString("type")));
        }
        json.put("people", members);
        JSONArray screenshots = new JSONArray();
        for (int i = 1; i <= video.optInt("screenshots"); i++) {
            String name = "shot-" + id + "-" + i;
            screenshots.put(new JSONObject()
                    .put("big", image(base, name, 640, 360))
                    .put("small", image(base, name, 320, 180)));
        }
        json.put("screenshots", screenshots);
        if (video.has("seasons")) {
            json.put("season_list", seasonList(base, video));
        }
        JSONArray recommended = new JSONArray();
        for (JSONObject other : recommended(video)) {
            recommended.put(listItem(base, other, account, now));
        }
        json.put("recommended_videos", recommended);
        JSONObject purchaseInfo = purchaseInfo(video, account, now);
        if (purchaseInfo.length() > 0) {
            json.put("purchase_info", purchaseInfo);
        }
        return json;
    }

    /** Up to 8 videos of the same category, most shared genres first. */
    private List<JSONObject> recommended(JSONObject video) throws JSONException {
        Set<Integer> own = new TreeSet<>(ints(video.getJSONArray("genres")));
        List<JSONObject> similar = new ArrayList<>();
        for (JSONObject other : videos.values()) {
            if (other != video && other.getInt("category_id") == video.getInt("category_id")
                    && shared(own, other) > 0) {
                similar.add(other);
            }
        }
        similar.sort(Comparator.comparingInt((JSONObject other) -> -shared(own, other)));
        return similar.subList(0, Math.min(8, similar.size()));
    }

    private static int shared(Set<Integer> genres, JSONObject video) {
        int count = 0;
        for (int genre : ints(video.optJSONArray("genres"))) {
            if (genres.contains(genre)) {
                count++;
            }
        }
        return count;
    }

    /** Season list of video/info: only the first season carries its episodes, the app asks video/episodes for the rest. */
    private JSONArray seasonList(String base, JSONObject video) throws JSONException {
        JSONArray list = new JSONArray();
        boolean first = true;
        for (JSONObject season : objects(video.getJSONArray("seasons"))) {
            list.put(new JSONObject()
                    .put("id", season.getInt("id"))
                    .put("title", season.getString("title"))
                    .put("episodes", first ? episodes(base, season.getInt("id")) : new JSONArray()));
            first = false;
        }
        return list;
    }

    /** The episodes of a season (video/episodes), or null for an unknown season. */
    JSONArray episodes(String base, int seasonId) throws JSONException {
        JSONObject season = seasons.get(seasonId);
        if (season == null) {
            return null;
        }
        JSONArray list = new JSONArray();
        for (JSONObject episode : objects(season.getJSONArray("episodes"))) {
            list.put(new JSONObject()
                    .put("id", episode.getInt("id"))
                    .put("title", episode.getString("title"))
                    .put("image", image(base, "episode-" + episode.getInt("id"), 320, 180))
                    .put("is_embed", false));
        }
        return list;
    }

    JSONObject episode(int id) {
        return episodes.get(id);
    }

    /** The series of a season or episode id, or the video of a trailer id. */
    JSONObject ownerOf(int id) {
        return owners.get(id);
    }

    JSONObject trailerOf(int trailerId) {
        return trailers.get(trailerId);
    }

    /** All episodes of a series in order. */
    List<JSONObject> allEpisodes(JSONObject series) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject season : objects(series.optJSONArray("seasons"))) {
            list.addAll(objects(season.getJSONArray("episodes")));
        }
        return list;
    }

    // ---- purchases ----

    JSONObject purchaseInfo(JSONObject video, Accounts.Account account, long now) throws JSONException {
        JSONObject info = new JSONObject();
        Accounts.Purchase purchase = account == null ? null : account.purchase(video.getInt("id"), now);
        if (video.has("svod")) {
            JSONObject subscription = subscriptions.get(video.getInt("svod"));
            info.put("svod", new JSONObject()
                    .put("period", subscription.getJSONArray("tariffs").getJSONObject(0).getInt("period"))
                    .put("subscriptions", new JSONArray().put(video.getInt("svod"))));
        }
        if (video.has("tvod")) {
            JSONObject offer = offers.get(video.getInt("tvod"));
            boolean rented = purchase != null && purchase.rental;
            info.put("tvod", new JSONObject()
                    .put("expires", rented ? purchase.secondsLeft(now) : -1)
                    .put("period", offer.getJSONArray("tariffs").getJSONObject(0).getInt("period"))
                    .put("subscriptions", new JSONArray().put(subscriptionJson(offer, rented, 0))));
        }
        if (video.has("dto")) {
            JSONObject offer = offers.get(video.getInt("dto"));
            info.put("dto", new JSONObject()
                    .put("subscriptions", new JSONArray().put(subscriptionJson(offer, purchase != null && !purchase.rental, 0))));
        }
        return info;
    }

    /** A Subscription object; expiration_date is only sent for a bought subscription with an end. */
    JSONObject subscriptionJson(JSONObject subscription, boolean bought, long end) throws JSONException {
        JSONObject json = new JSONObject(subscription.toString());
        json.put("is_bought", bought);
        if (bought && end > 0) {
            json.put("expiration_date", format(end));
        }
        return json;
    }

    /** The tariff with the id in a subscription or offer, or null. */
    static JSONObject tariff(JSONObject subscription, int tariffId) throws JSONException {
        for (JSONObject tariff : objects(subscription.getJSONArray("tariffs"))) {
            if (tariff.getInt("tariff_id") == tariffId) {
                return tariff;
            }
        }
        return null;
    }

    // ---- lists ----

    JSONObject videoList(String base, Accounts.Account account, long now, List<JSONObject> all,
            int offset, int limit, String title) throws JSONException {
        offset = Math.max(0, offset);
        limit = limit > 0 ? limit : 20;
        JSONArray page = new JSONArray();
        for (int i = offset; i < all.size() && i < offset + limit; i++) {
            page.put(listItem(base, all.get(i), account, now));
        }
        return new JSONObject()
                .put("title", title)
                .put("total", all.size())
                .put("offset", offset)
                .put("limit", limit)
                .put("video_list", page);
    }

    /** Videos of a category having any of the genres (all when none given), sorted. */
    List<JSONObject> category(int categoryId, String sort, List<Integer> genreFilter) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject video : videos.values()) {
            if (video.getInt("category_id") == categoryId
                    && (genreFilter.isEmpty() || shared(new TreeSet<>(genreFilter), video) > 0)) {
                list.add(video);
            }
        }
        return sorted(list, sort);
    }

    /**
     * Sort modes: "new" (latest added), "popular" (likes minus dislikes), "rating" (IMDb), "year"
     * (newest year) and "title"; none or any other value keeps the catalogue's own order.
     */
    static List<JSONObject> sorted(List<JSONObject> list, String sort) {
        Comparator<JSONObject> order = null;
        if ("new".equals(sort)) {
            order = Comparator.comparing((JSONObject v) -> v.optString("added")).reversed();
        } else if ("popular".equals(sort)) {
            order = Comparator.comparingInt((JSONObject v) -> v.optInt("dislike") - v.optInt("like"));
        } else if ("rating".equals(sort)) {
            order = Comparator.comparingDouble((JSONObject v) -> -v.optDouble("rating_imdb", 0));
        } else if ("year".equals(sort)) {
            order = Comparator.comparingInt((JSONObject v) -> -v.optInt("year"));
        } else if ("title".equals(sort)) {
            order = Comparator.comparing((JSONObject v) -> v.optString("title").toLowerCase(Locale.ROOT));
        }
        List<JSONObject> sorted = new ArrayList<>(list);
        if (order != null) {
            sorted.sort(order.thenComparingInt(v -> v.optInt("id")));
        }
        return sorted;
    }

    List<JSONObject> premieres() {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject video : videos.values()) {
            if (video.optBoolean("premiere")) {
                list.add(video);
            }
        }
        return sorted(list, "new");
    }

    List<JSONObject> search(String text) {
        List<JSONObject> list = new ArrayList<>();
        String needle = text == null ? "" : text.trim().toLowerCase(Locale.ROOT);
        if (!needle.isEmpty()) {
            for (JSONObject video : videos.values()) {
                if (video.optString("title").toLowerCase(Locale.ROOT).contains(needle)
                        || video.optString("title_original").toLowerCase(Locale.ROOT).contains(needle)) {
                    list.add(video);
                }
            }
        }
        return list;
    }

    /** Videos of a subscription, optionally of one category. */
    List<JSONObject> bySubscription(int subscriptionId, int categoryId) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject video : videos.values()) {
            if (video.optInt("svod") == subscriptionId && (categoryId <= 0 || video.getInt("category_id") == categoryId)) {
                list.add(video);
            }
        }
        return list;
    }

    List<JSONObject> byIds(List<Integer> ids) {
        List<JSONObject> list = new ArrayList<>();
        for (int id : ids) {
            if (videos.containsKey(id)) {
                list.add(videos.get(id));
            }
        }
        return list;
    }

    // ---- configuration and home ----

    /** Configuration: genres, the categories with the genres their videos have, member types. */
    JSONObject configuration() throws JSONException {
        JSONArray categories = new JSONArray();
        for (JSONObject category : objects(data.getJSONArray("categories"))) {
            Set<Integer> ids = new TreeSet<>();
            for (JSONObject video : videos.values()) {
                if (video.getInt("category_id") == category.getInt("id")) {
                    ids.addAll(ints(video.getJSONArray("genres")));
                }
            }
            categories.put(new JSONObject()
                    .put("id", category.getInt("id"))
                    .put("title", category.getString("title"))
                    .put("genres", new JSONArray(ids)));
        }
        return new JSONObject()
                .put("geo", data.optString("geo"))
                .put("genres", data.getJSONArray("genres"))
                .put("categories", categories)
                .put("member_types", data.getJSONArray("member_types"));
    }

    JSONObject digest(String base, Accounts.Account account, long now, int limit) throws JSONException {
        JSONArray sliders = new JSONArray();
        for (JSONObject promo : objects(data.getJSONArray("promos"))) {
            String link = promo.optString("link");
            JSONObject ad = new JSONObject()
                    .put("id", promo.getInt("id"))
                    .put("slider_type", promo.getString("slider_type"))
                    .put("object_id", promo.optInt("object_id"))
                    .put("title", promo.getString("title"))
                    .put("description", promo.getString("description"))
                    .put("link", link.startsWith("/") ? base + link : link)
                    .put("image_1600x520", image(base, "promo-" + promo.getInt("id"), 1600, 520));
            if (promo.has("video_id")) {
                ad.put("video", listItem(base, videos.get(promo.getInt("video_id")), account, now));
            }
            sliders.put(ad);
        }
        JSONArray recommended = new JSONArray();
        for (JSONObject video : videos.values()) {
            if (video.optBoolean("recommended")) {
                recommended.put(listItem(base, video, account, now));
            }
        }
        JSONArray rows = new JSONArray();
        for (JSONObject category : objects(data.getJSONArray("categories"))) {
            List<JSONObject> latest = category(category.getInt("id"), "new", new ArrayList<>());
            JSONArray row = new JSONArray();
            for (JSONObject video : latest.subList(0, Math.min(limit, latest.size()))) {
                row.put(listItem(base, video, account, now));
            }
            rows.put(new JSONObject().put("category_id", category.getInt("id")).put("video_list", row));
        }
        return new JSONObject()
                .put("sliders", sliders)
                .put("recommended", recommended)
                .put("collections", collections(base, 0, 100))
                .put("videos", rows);
    }

    // ---- collections and people ----

    /** Collections, limited, optionally only those holding videos of a category. */
    JSONArray collections(String base, int categoryId, int limit) throws JSONException {
        JSONArray list = new JSONArray();
        for (JSONObject collection : collections.values()) {
            boolean matches = categoryId <= 0;
            for (JSONObject video : byIds(ints(collection.getJSONArray("videos")))) {
                matches |= video.getInt("category_id") == categoryId;
            }
            if (matches && list.length() < limit) {
                list.put(new JSONObject()
                        .put("id", collection.getInt("id"))
                        .put("title", collection.getString("title"))
                        .put("image", images(base, "collection-" + collection.getInt("id"))));
            }
        }
        return list;
    }

    JSONObject collection(int id) {
        return collections.get(id);
    }

    /** A person as video people entries carry it. */
    private JSONObject member(String base, JSONObject person, String type) throws JSONException {
        String avatar = image(base, "person-" + person.getInt("id"), 120, 160);
        return new JSONObject()
                .put("id", person.getInt("id"))
                .put("type", type)
                .put("name", person.getString("name"))
                .put("name_original", person.getString("name_original"))
                .put("avatar", new JSONObject().put("big", avatar).put("small", avatar));
    }

    /** A person with description and filmography (people?id), or null. */
    JSONObject person(String base, int id, Accounts.Account account, long now) throws JSONException {
        JSONObject person = people.get(id);
        if (person == null) {
            return null;
        }
        Set<String> types = new LinkedHashSet<>();
        JSONArray filmography = new JSONArray();
        for (JSONObject video : videos.values()) {
            for (JSONObject credit : objects(video.getJSONArray("people"))) {
                if (credit.getInt("id") == id) {
                    types.add(credit.getString("type"));
                    filmography.put(listItem(base, video, account, now));
                    break;
                }
            }
        }
        return member(base, person, types.isEmpty() ? "ROLE" : types.iterator().next())
                .put("description", person.optString("description"))
                .put("filmography", filmography);
    }

    // ---- comments and votes ----

    private int commentsCount(int videoId) {
        int count = 0;
        for (JSONObject comment : comments) {
            if (comment.optInt("video_id") == videoId) {
                count++;
            }
        }
        return count;
    }

    /** Top-level comments newest first with their replies (oldest first) inside. */
    JSONObject comments(int videoId, int offset, int limit) throws JSONException {
        List<JSONObject> roots = new ArrayList<>();
        for (JSONObject comment : comments) {
            if (comment.optInt("video_id") == videoId && comment.optInt("parent_id") == 0) {
                roots.add(comment);
            }
        }
        roots.sort(Comparator.comparing((JSONObject c) -> OffsetDateTime.parse(c.optString("date"), DATE).toInstant())
                .thenComparingInt(c -> c.optInt("id")).reversed());
        offset = Math.max(0, offset);
        limit = limit > 0 ? limit : 20;
        JSONArray page = new JSONArray();
        for (int i = offset; i < roots.size() && i < offset + limit; i++) {
            JSONObject root = commentJson(roots.get(i));
            JSONArray replies = new JSONArray();
            for (JSONObject comment : comments) {
                if (comment.optInt("parent_id") == root.getInt("id")) {
                    replies.put(commentJson(comment));
                }
            }
            page.put(root.put("sub_comments_count", replies.length()).put("sub_comments", replies));
        }
        return new JSONObject()
                .put("total", roots.size())
                .put("offset", offset)
                .put("limit", limit)
                .put("comments", page);
    }

    private JSONObject commentJson(JSONObject comment) throws JSONException {
        return new JSONObject()
                .put("id", comment.getInt("id"))
                .put("user_name", comment.getString("user_name"))
                .put("user_avatar", comment.optString("user_avatar"))
                .put("parent_id", comment.getInt("parent_id"))
                .put("date", comment.getString("date"))
                .put("text", comment.getString("text"))
                .put("sub_comments_count", 0);
    }

    /** A top-level comment of the video with this id, or null. */
    JSONObject rootComment(int videoId, int id) {
        for (JSONObject comment : comments) {
            if (comment.optInt("id") == id && comment.optInt("video_id") == videoId && comment.optInt("parent_id") == 0) {
                return comment;
            }
        }
        return null;
    }

    JSONObject addComment(int videoId, int parentId, String text, Accounts.Account account, long now) throws JSONException {
        JSONObject comment = new JSONObject()
                .put("id", ++lastCommentId)
                .put("video_id", videoId)
                .put("parent_id", parentId)
                .put("user_id", account.id())
                .put("user_name", account.nickname())
                .put("user_avatar", account.user.optString("avatar"))
                .put("date", format(now))
                .put("text", text);
        comments.add(comment);
        return commentJson(comment);
    }

    /** Counts the user's vote (1 or -1) on the video and returns the new counters. */
    JSONObject vote(JSONObject video, Accounts.Account account, int like) throws JSONException {
        String counter = like > 0 ? "like" : "dislike";
        video.put(counter, video.optInt(counter) + 1);
        account.votes.put(video.getInt("id"), like);
        return new JSONObject()
                .put("like", video.optInt("like"))
                .put("dislike", video.optInt("dislike"))
                .put("vote", like);
    }
}
