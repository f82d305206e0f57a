/*
 * Builds TV package, channel and programme-guide JSON from the catalog's data, marking each
 * channel as favourite, available or needing a subscription for the given account at the given
 * time. For the guide, each channel's daily slot list is repeated for every local day, from the
 * day before the window starts through the day it ends. Slots overlapping the window are kept, and
 * the last slot of a day runs until the first slot of the next day. epgChannel caps every window
 * at fourteen days.
 */
package kz.mobikino.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * TV packages and channels of data.json and the programme guide, computed for any time window
 * from each channel's repeating daily schedule (slot start times in the data's time zone, each
 * programme lasting until the next slot starts).
 */
final class Tv {

    /** Longest window the guide is computed for, in days. */
    private static final int MAX_DAYS = 14;

    private final Catalog catalog;
    private final JSONObject tv;
    final Map<Integer, JSONObject> channels = new LinkedHashMap<>();
    private final Map<Integer, JSONObject> packages = new LinkedHashMap<>();
    private final Map<Integer, String> epgCategories = new HashMap<>();

    Tv(Catalog catalog) throws JSONException {
        this.catalog = catalog;
        tv = catalog.data.getJSONObject("tv");
        for (JSONObject pack : Catalog.objects(tv.getJSONArray("packages"))) {
            packages.put(pack.getInt("id"), pack);
        }
        for (JSONObject channel : Catalog.objects(catalog.data.getJSONArray("channels"))) {
            channels.put(channel.getInt("id"), channel);
        }
        for (JSONObject category : Catalog.objects(catalog.data.getJSONArray("epg_categories"))) {
            epgCategories.put(category.getInt("external_id"), category.getString("title"));
        }
    }

    /** The subscription a channel needs, 0 for a channel of a free package. */
    int subscriptionOf(JSONObject channel) {
        return packages.get(channel.optInt("package_id")).optInt("subscription_id");
    }

    boolean isAvailable(JSONObject channel, Accounts.Account account, long now) {
        int subscription = subscriptionOf(channel);
        return subscription == 0 || account != null && account.isSubscribed(subscription, now);
    }

    private static JSONObject svod(int subscription) throws JSONException {
        return new JSONObject().put("svod", new JSONObject()
                .put("period", 30)
                .put("subscriptions", new JSONArray().put(subscription)));
    }

    JSONObject channelJson(String base, JSONObject channel, Accounts.Account account, long now) throws JSONException {
        int id = channel.getInt("id");
        String logo = Catalog.image(base, "channel-" + id, 160, 160);
        JSONObject json = new JSONObject()
                .put("id", id)
                .put("epg_id", channel.getInt("epg_id"))
                .put("title", channel.getString("title"))
                .put("image", new JSONObject().put("big", logo).put("small", logo))
                .put("genres", channel.getJSONArray("genres"))
                .put("vod_channel", channel.optBoolean("vod_channel"))
                .put("is_favorite", account != null && account.tvFavorites.contains(id))
                .put("is_available", isAvailable(channel, account, now));
        if (subscriptionOf(channel) != 0) {
            json.put("purchase_info", svod(subscriptionOf(channel)));
        }
        return json;
    }

    /** The tv answer: packages with their channels, only channels having any of the genres when given. */
    JSONObject packages(String base, List<Integer> genres, Accounts.Account account, long now) throws JSONException {
        JSONArray list = new JSONArray();
        for (JSONObject pack : packages.values()) {
            JSONArray channelList = new JSONArray();
            for (JSONObject channel : channels.values()) {
                if (channel.getInt("package_id") == pack.getInt("id") && hasGenre(channel, genres)) {
                    channelList.put(channelJson(base, channel, account, now));
                }
            }
            JSONObject json = new JSONObject()
                    .put("id", pack.getInt("id"))
                    .put("title", pack.getString("title"))
                    .put("description", pack.optString("description"))
                    .put("channels_num", channelList.length())
                    .put("channels", channelList);
            if (pack.has("subscription_id")) {
                json.put("purchase_info", svod(pack.getInt("subscription_id")));
            }
            list.put(json);
        }
        return new JSONObject().put("title", tv.getString("title")).put("packages", list);
    }

    private static boolean hasGenre(JSONObject channel, List<Integer> genres) {
        if (genres.isEmpty()) {
            return true;
        }
        for (int genre : Catalog.ints(channel.optJSONArray("genres"))) {
            if (genres.contains(genre)) {
                return true;
            }
        }
        return false;
    }

    /** A TvChannelsList page of the channels, with what is on now and next on each. */
    JSONObject channelList(String base, List<JSONObject> all, int offset, int limit, Accounts.Account account, long now)
            throws JSONException {
        offset = Math.max(0, offset);
        limit = limit > 0 ? limit : 200;
        JSONArray page = new JSONArray();
        JSONArray guide = new JSONArray();
        long nowSeconds = now / 1000;
        for (int i = offset; i < all.size() && i < offset + limit; i++) {
            page.put(channelJson(base, all.get(i), account, now));
            guide.put(epgChannel(base, all.get(i), nowSeconds, nowSeconds + 3 * 3600));
        }
        return new JSONObject()
                .put("total", all.size())
                .put("offset", offset)
                .put("limit", limit)
                .put("channels", page)
                .put("epg_programs", guide);
    }

    JSONObject byEpgId(int epgId) {
        for (JSONObject channel : channels.values()) {
            if (channel.optInt("epg_id") == epgId) {
                return channel;
            }
        }
        return null;
    }

    /** An EpgChannel with the programmes overlapping [from, to) (seconds). */
    JSONObject epgChannel(String base, JSONObject channel, long from, long to) throws JSONException {
        int epgId = channel.getInt("epg_id");
        return new JSONObject()
                .put("external_id", epgId)
                .put("title", channel.getString("title"))
                .put("pictures", new JSONObject().put("url", Catalog.image(base, "channel-" + channel.getInt("id"), 160, 160)))
                .put("programs", programs(base, channel, from, Math.min(to, from + MAX_DAYS * 86400L)));
    }

    private JSONArray programs(String base, JSONObject channel, long from, long to) throws JSONException {
        JSONArray list = new JSONArray();
        List<JSONObject> slots = Catalog.objects(catalog.data.getJSONObject("schedules").getJSONArray(channel.getString("schedule")));
        int epgId = channel.getInt("epg_id");
        LocalDate day = Instant.ofEpochSecond(from).atZone(catalog.zone).toLocalDate().minusDays(1);
        LocalDate last = Instant.ofEpochSecond(to).atZone(catalog.zone).toLocalDate();
        for (; !day.isAfter(last); day = day.plusDays(1)) {
            for (int i = 0; i < slots.size(); i++) {
                long start = startOf(day, slots.get(i));
                long end = i + 1 < slots.size() ? startOf(day, slots.get(i + 1)) : startOf(day.plusDays(1), slots.get(0));
                if (end > from && start < to) {
                    list.put(program(base, slots.get(i), epgId, day, i, start, end));
                }
            }
        }
        return list;
    }

    private long startOf(LocalDate day, JSONObject slot) throws JSONException {
        return day.atTime(LocalTime.parse(slot.getString("start"))).atZone(catalog.zone).toEpochSecond();
    }

    private JSONObject program(String base, JSONObject slot, int epgId, LocalDate day, int index, long start, long end)
            throws JSONException {
        int genre = slot.getInt("genre");
        int category = slot.getInt("category");
        JSONObject json = new JSONObject()
                .put("external_id", (int) (day.toEpochDay() * 10000 + epgId * 100 + index))
                .put("title", slot.getString("title"))
                .put("start_timestamp", start)
                .put("end_timestamp", end)
                .put("description", slot.optString("description"))
                .put("pictures", new JSONObject().put("url", Catalog.image(base, "program-" + epgId + "-" + index, 320, 180)))
                .put("genre", new JSONObject().put("external_id", genre).put("title", catalog.genreTitle(genre)))
                .put("category", new JSONObject().put("external_id", category).put("title", epgCategories.get(category)));
        if (slot.has("object_id")) {
            json.put("object_id", slot.getInt("object_id"));
        }
        return json;
    }

    /** The channels as videos (tv/digest): a channel's answer carries the id, title, image and purchase info a video has. */
    JSONObject digest(String base, Accounts.Account account, long now) throws JSONException {
        JSONArray list = new JSONArray();
        for (JSONObject channel : channels.values()) {
            list.put(channelJson(base, channel, account, now));
        }
        return new JSONObject().put("total", list.length()).put("offset", 0).put("limit", list.length()).put("video_list", list);
    }
}
