package kz.mobikino.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Everything around playback that is not a catalogue answer: the stream answer and the HLS
 * playlists, segments and subtitles it points to, the ad server (ad lists, VAST documents, click
 * landing pages, tracking pings), watch statistics, the generated images, and the web pages the
 * app opens (purchase pages, rules, activate, deactivate). Every URL is absolute, built from the
 * address the client used.
 */
final class Media {

    private static final int SEGMENT_SECONDS = 10;
    private static final int TRAILER_SECONDS = 120;
    private static final String[] VAST_EVENTS = {"creativeView", "start", "firstQuartile", "midpoint",
            "thirdQuartile", "complete", "mute", "unmute", "pause", "resume", "close", "skipAd"};

    private static final Pattern PLAYLIST = Pattern.compile("/media/(vod|tv)/(\\d+)/(\\d+)/a/(\\d+)/index\\.m3u8");
    private static final Pattern SEGMENT = Pattern.compile("/media/(vod|tv)/\\d+/\\d+/a/\\d+/seg(\\d+)\\.ts");
    private static final Pattern SUBTITLE = Pattern.compile("/media/sub/(\\d+)\\.(\\w+)\\.srt");
    private static final Pattern IMAGE = Pattern.compile("/img/([\\w-]+)_(\\d+)x(\\d+)\\.png");
    private static final Pattern VAST = Pattern.compile("/vast/(\\d+)\\.xml");
    private static final Pattern LANDING = Pattern.compile("/ads/landing/(\\d+)");

    private final Catalog catalog;
    private final Tv tv;
    private int lastWatchSession;
    private volatile String streamFormat;

    Media(Catalog catalog, Tv tv) {
        this.catalog = catalog;
        this.tv = tv;
    }

    // ---- stream ----

    void setStreamFormat(String format) {
        streamFormat = format;
    }

    /** The stream answer for a video, episode, trailer or channel id. */
    JSONObject stream(Request r, long now) throws JSONException {
        int id = r.intParam("video_id", 0);
        JSONObject video = catalog.videos.get(id);
        if (video != null && video.has("seasons")) {
            // a series plays as its first episode
            id = catalog.allEpisodes(video).get(0).getInt("id");
            video = null;
        }
        JSONObject episode = catalog.episode(id);
        JSONObject trailerOf = catalog.trailerOf(id);
        JSONObject channel = tv.channels.get(id);
        JSONObject data = new JSONObject().put("video_id", id);
        String kind = "vod";
        int[] bitrates;
        JSONObject owner = video != null ? video : episode != null ? catalog.ownerOf(id) : null;

        if (owner != null) {
            if (!catalog.isAvailable(owner, r.account, now)) {
                return Api.error("Buy or subscribe to watch this video");
            }
            Accounts.Purchase purchase = r.account == null ? null : r.account.purchase(owner.getInt("id"), now);
            if (purchase != null && purchase.rental && purchase.startedAt == 0) {
                purchase.startedAt = now;
            }
            bitrates = owner.optBoolean("hd") ? new int[] {360, 480, 720, 1080} : new int[] {360, 480};
            data.put("title", episode != null ? owner.getString("title") + ": " + episode.getString("title") : owner.getString("title"));
            if (episode != null) {
                List<JSONObject> all = catalog.allEpisodes(owner);
                int index = all.indexOf(episode);
                data.put("prev", index > 0 ? all.get(index - 1).getInt("id") : -1);
                data.put("next", index + 1 < all.size() ? all.get(index + 1).getInt("id") : -1);
            }
            data.put("audio_tracks", audioTracks(owner));
            data.put("subtitles", subtitles(r.base, owner, id));
            if (owner.optBoolean("advod")) {
                data.put("advert_url", r.base + "/ads/list?video_id=" + id);
            }
            data.put("start_session_url", r.base + "/watchstat/session?content=vod-" + id + "&uid=%user_id%");
        } else if (trailerOf != null) {
            bitrates = new int[] {360, 480, 720};
            data.put("title", "Trailer: " + trailerOf.getString("title"));
        } else if (channel != null) {
            if (!tv.isAvailable(channel, r.account, now)) {
                return Api.error("Subscribe to the package to watch this channel");
            }
            kind = "tv";
            bitrates = new int[] {480, 720};
            data.put("title", channel.getString("title"))
                    .put("is_live", true)
                    .put("is_tv", true)
                    .put("start_session_url", r.base + "/watchstat/session?content=tv-" + id + "&uid=%user_id%");
        } else {
            return Api.error("Video not found");
        }

        int chosen = chooseBitrate(bitrates, r.intParam("bitrate", 0), r.param("resolution"));
        JSONArray list = new JSONArray();
        for (int i = 0; i < bitrates.length; i++) {
            list.put(new JSONObject()
                    .put("index", i)
                    .put("bitrate", bitrates[i])
                    .put("name", bitrates[i] >= 1080 ? "Full HD" : bitrates[i] >= 720 ? "HD" : "SD"));
        }
        data.put("bitrates", list)
                .put("is_wvdrm", "drm".equals(streamFormat))
                .put("src", r.base + "/media/" + kind + "/" + id + "/" + chosen + "/a/0/"
                        + ("mp4".equals(streamFormat) ? "video.mp4" : "index.m3u8"));
        return Api.ok(data);
    }

    /** The asked bitrate when offered, else the highest fitting the screen's short side, else the lowest. */
    private static int chooseBitrate(int[] bitrates, int asked, String resolution) {
        if (Arrays.stream(bitrates).anyMatch(b -> b == asked)) {
            return asked;
        }
        int shortSide = Integer.MAX_VALUE;
        if (resolution != null && resolution.matches("\\d+x\\d+")) {
            String[] sides = resolution.split("x");
            shortSide = Math.min(Integer.parseInt(sides[0]), Integer.parseInt(sides[1]));
        }
        int chosen = bitrates[0];
        for (int bitrate : bitrates) {
            if (bitrate <= shortSide) {
                chosen = bitrate;
            }
        }
        return chosen;
    }

    private JSONArray audioTracks(JSONObject video) throws JSONException {
        JSONArray tracks = new JSONArray();
        JSONArray languages = video.optJSONArray("audio");
        for (int i = 0; languages != null && i < languages.length(); i++) {
            tracks.put(new JSONObject()
                    .put("index", i)
                    .put("title", catalog.data.getJSONObject("languages").getString(languages.getString(i)))
                    .put("language_code", languages.getString(i))
                    .put("is_active", i == 0));
        }
        return tracks;
    }

    private JSONArray subtitles(String base, JSONObject video, int streamId) throws JSONException {
        JSONArray list = new JSONArray();
        JSONArray languages = video.optJSONArray("subtitles");
        for (int i = 0; languages != null && i < languages.length(); i++) {
            String lang = languages.getString(i);
            list.put(new JSONObject()
                    .put("index", i)
                    .put("type", "srt")
                    .put("lang", lang)
                    .put("lang_original", catalog.data.getJSONObject("languages").getString(lang))
                    .put("url", base + "/media/sub/" + streamId + "." + lang + ".srt"));
        }
        return list;
    }

    /** Length in seconds of a video, episode (its series' episode length) or trailer id. */
    private int duration(int id) {
        JSONObject video = catalog.videos.get(id);
        if (video == null) {
            video = catalog.ownerOf(id);
        }
        return video != null ? video.optInt("duration") : TRAILER_SECONDS;
    }

    // ---- the non-API paths ----

    /** The answer for a path outside /api/, or null when there is none. */
    ApiServer.Reply answer(Request r, long now) throws JSONException {
        Matcher m;
        if ((m = PLAYLIST.matcher(r.path)).matches()) {
            return ApiServer.Reply.of(200, "application/vnd.apple.mpegurl",
                    playlist("tv".equals(m.group(1)), Integer.parseInt(m.group(2)), now));
        } else if ((m = SEGMENT.matcher(r.path)).matches()) {
            return ApiServer.Reply.of(200, "video/mp2t", segment());
        } else if ((m = SUBTITLE.matcher(r.path)).matches()) {
            return ApiServer.Reply.of(200, "application/x-subrip", subtitle(Integer.parseInt(m.group(1)), m.group(2)));
        } else if ((m = IMAGE.matcher(r.path)).matches()) {
            int width = Math.min(2048, Integer.parseInt(m.group(2)));
            int height = Math.min(2048, Integer.parseInt(m.group(3)));
            return ApiServer.Reply.of(200, "image/png", png(width, height, 0x404040 | (m.group(1).hashCode() & 0xbfbfbf)));
        } else if (r.path.equals("/ads/list")) {
            return ApiServer.Reply.json(adList(r.base, false));
        } else if ((m = VAST.matcher(r.path)).matches()) {
            JSONObject ad = advert(Integer.parseInt(m.group(1)));
            return ad == null ? null : ApiServer.Reply.of(200, "application/xml", vast(r.base, ad));
        } else if ((m = LANDING.matcher(r.path)).matches()) {
            JSONObject ad = advert(Integer.parseInt(m.group(1)));
            return ad == null ? null : ApiServer.Reply.html(page(ad.getString("title"), "<p>Thank you for your interest.</p>"));
        } else if (r.path.startsWith("/track/")) {
            return ApiServer.Reply.of(200, "text/plain", "ok");
        } else if (r.path.equals("/watchstat/session")) {
            return ApiServer.Reply.json(watchSession(r.base));
        } else if (r.path.matches("/watchstat/(start|stop|play)")) {
            return ApiServer.Reply.of(200, "text/plain", "ok");
        } else if (r.path.equals("/purchase/tvod") || r.path.equals("/purchase/services")) {
            return ApiServer.Reply.html(purchasePage(posted(r)));
        } else if (r.path.equals("/purchase/success")) {
            return ApiServer.Reply.html(page("Thank you!", "<p>The payment went through.</p>"
                    + "<p><a href=\"mobikino://success_purchase\">Continue</a></p>"));
        } else if (r.path.equals("/purchase/error")) {
            String message = posted(r).optString("message");
            return ApiServer.Reply.html(page("The payment failed", "<p>" + escape(message.isEmpty() ? "Something went wrong." : message) + "</p>"
                    + "<p><a href=\"mobikino://error_purchase\">Close</a></p>"));
        } else if (r.path.matches("/(rules|activate|deactivate)")) {
            JSONArray text = catalog.data.getJSONObject("pages").getJSONArray(r.path.substring(1));
            return ApiServer.Reply.html(page(text.getString(0), "<p>" + escape(text.getString(1)) + "</p>"));
        }
        return null;
    }

    // ---- HLS ----

    /** A media playlist: the whole video in 10 s segments, or a sliding live window for a channel. */
    private String playlist(boolean live, int id, long now) {
        StringBuilder out = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:" + SEGMENT_SECONDS + "\n");
        long first = live ? now / 1000 / SEGMENT_SECONDS : 0;
        long count = live ? 3 : (duration(id) + SEGMENT_SECONDS - 1) / SEGMENT_SECONDS;
        out.append("#EXT-X-MEDIA-SEQUENCE:").append(first).append('\n');
        if (!live) {
            out.append("#EXT-X-PLAYLIST-TYPE:VOD\n");
        }
        for (long i = first; i < first + count; i++) {
            out.append("#EXTINF:").append(SEGMENT_SECONDS).append(".0,\nseg").append(i).append(".ts\n");
        }
        if (!live) {
            out.append("#EXT-X-ENDLIST\n");
        }
        return out.toString();
    }

    /** An MPEG-TS segment of null packets. */
    private static byte[] segment() {
        byte[] packets = new byte[188 * 8];
        Arrays.fill(packets, (byte) 0xff);
        for (int i = 0; i < packets.length; i += 188) {
            packets[i] = 0x47;
            packets[i + 1] = 0x1f;
            packets[i + 2] = (byte) 0xff;
            packets[i + 3] = 0x10;
        }
        return packets;
    }

    private String subtitle(int id, String lang) throws JSONException {
        JSONObject video = catalog.videos.containsKey(id) ? catalog.videos.get(id) : catalog.ownerOf(id);
        String title = video == null ? "" : video.getString("title");
        return "1\n00:00:01,000 --> 00:00:05,000\n" + title + "\n\n2\n00:00:06,000 --> 00:00:10,000\n"
                + catalog.data.getJSONObject("languages").optString(lang, lang) + " subtitles\n";
    }

    // ---- ads ----

    /** The Adlist answer: every ad block of the data, or only the start-screen ones (appadvert). */
    JSONObject adList(String base, boolean startScreen) throws JSONException {
        JSONArray list = new JSONArray();
        for (JSONObject block : Catalog.objects(catalog.data.getJSONArray("ad_blocks"))) {
            if ("startscreen".equals(block.getString("type")) != startScreen) {
                continue;
            }
            JSONArray urls = new JSONArray();
            for (int ad : Catalog.ints(block.getJSONArray("adverts"))) {
                urls.put(new JSONObject()
                        .put("url", base + "/vast/" + ad + ".xml")
                        .put("analytics_tag", block.getString("type") + "-" + ad));
            }
            list.put(new JSONObject()
                    .put("type", block.getString("type"))
                    .put("time_start", block.getInt("time_start"))
                    .put("time_end", block.getInt("time_end"))
                    .put("time_unit", block.optString("time_unit", "seconds"))
                    .put("video_state", block.optString("video_state", "play"))
                    .put("timeout", block.optInt("timeout"))
                    .put("priority", block.optInt("priority"))
                    .put("volume", "1.0")
                    .put("urls", urls));
        }
        return new JSONObject().put("result", "ok").put("data", list);
    }

    private JSONObject advert(int id) throws JSONException {
        for (JSONObject ad : Catalog.objects(catalog.data.getJSONArray("adverts"))) {
            if (ad.getInt("id") == id) {
                return ad;
            }
        }
        return null;
    }

    /** An inline VAST 2.0 document with an image creative, tracking, click and skip settings. */
    private static String vast(String base, JSONObject ad) throws JSONException {
        int id = ad.getInt("id");
        String track = base + "/track/ad/" + id + "/";
        StringBuilder events = new StringBuilder();
        for (String event : VAST_EVENTS) {
            events.append("<Tracking event=\"").append(event).append("\">").append(cdata(track + event)).append("</Tracking>\n");
        }
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<VAST version=\"2.0\"><Ad id=\"" + id + "\"><InLine>\n"
                + "<AdSystem>AdServer</AdSystem><AdTitle>" + escape(ad.getString("title")) + "</AdTitle>\n"
                + "<Impression>" + cdata(track + "impression") + "</Impression>\n"
                + "<Error>" + cdata(track + "error") + "</Error>\n"
                + "<Creatives><Creative><Linear>\n"
                + "<Duration>" + ad.getString("duration") + "</Duration>\n"
                + "<TrackingEvents>\n" + events + "</TrackingEvents>\n"
                + "<VideoClicks><ClickThrough>" + cdata(base + ad.getString("click")) + "</ClickThrough>"
                + "<ClickTracking>" + cdata(track + "click") + "</ClickTracking></VideoClicks>\n"
                + "<MediaFiles><MediaFile delivery=\"progressive\" type=\"image/png\" width=\"640\" height=\"360\">"
                + cdata(Catalog.image(base, "ad-" + id, 640, 360)) + "</MediaFile></MediaFiles>\n"
                + "</Linear></Creative></Creatives>\n"
                + "<Extensions>\n"
                + "<Extension type=\"skipTime\">" + ad.getString("skip_time") + "</Extension>\n"
                + "<Extension type=\"skipButton\">1</Extension>\n"
                + "<Extension type=\"isClickable\">1</Extension>\n"
                + "<Extension type=\"controls\">1</Extension>\n"
                + "<Extension type=\"linkTxt\">Learn more</Extension>\n"
                + "<Extension type=\"adTitle\">" + escape(ad.getString("title")) + "</Extension>\n"
                + "<Extension type=\"skipAd\">" + cdata(track + "skipAd") + "</Extension>\n"
                + "<Extension type=\"addClick\">" + cdata(track + "addClick") + "</Extension>\n"
                + "</Extensions>\n"
                + "</InLine></Ad></VAST>\n";
    }

    private static String cdata(String text) {
        return "<![CDATA[" + text + "]]>";
    }

    // ---- watch statistics ----

    private JSONObject watchSession(String base) throws JSONException {
        String session = "?session=" + (++lastWatchSession);
        return new JSONObject().put("data", new JSONObject()
                .put("call_interval", catalog.data.getJSONObject("watch_stat").getInt("call_interval"))
                .put("start", base + "/watchstat/start" + session)
                .put("stop", base + "/watchstat/stop" + session)
                .put("play", base + "/watchstat/play" + session));
    }

    // ---- pages ----

    /** The JSON object the app posted to a page; empty when it posted none. */
    private static JSONObject posted(Request r) {
        try {
            return new JSONObject(r.body);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    /**
     * The purchase page: the posted tariffs as mobikino:// links in a "tariffs" view, a short
     * "init" view to come back to, and the JS the app drives (setPurchaseViewState) and listens
     * to (androidClient.onViewStateChanged).
     */
    private String purchasePage(JSONObject posted) throws JSONException {
        JSONObject video = catalog.videos.get(posted.optInt("video_id"));
        String title = posted.optString("title", video != null ? video.getString("title") : "Purchase");
        StringBuilder tariffs = new StringBuilder();
        tariffs.append(tariffLinks("Rent", "tvod", posted.optJSONArray("tvod")));
        tariffs.append(tariffLinks("Buy", "dto", posted.optJSONArray("dto")));
        tariffs.append(tariffLinks("Subscribe", "subscription", posted.optJSONArray("svod")));
        if (posted.has("trailer_id")) {
            tariffs.append("<p><a href=\"mobikino://watch_trailer/").append(posted.getInt("trailer_id"))
                    .append("\">Watch the trailer</a></p>\n");
        }
        String script = "<script>\n"
                + "function setPurchaseViewState(state) {\n"
                + "  document.getElementById('init').style.display = state == 'init' ? 'block' : 'none';\n"
                + "  document.getElementById('tariffs').style.display = state == 'init' ? 'none' : 'block';\n"
                + "}\n"
                + "function showState(state) {\n"
                + "  setPurchaseViewState(state);\n"
                + "  if (window.androidClient) { androidClient.onViewStateChanged(state); }\n"
                + "}\n"
                + "window.onload = function() { showState('tariffs'); };\n"
                + "</script>\n";
        return page(title, script
                + "<div id=\"init\" style=\"display:none\"><p>" + escape(posted.optString("promo_phrase")) + "</p>"
                + "<p><a href=\"#\" onclick=\"showState('tariffs'); return false;\">Choose a tariff</a></p></div>\n"
                + "<div id=\"tariffs\">\n" + tariffs + "</div>\n");
    }

    /**
     * One list of tariff links; the label shows the quality, the rental period, the title of a
     * subscription tariff (looked up by its id) and the price.
     */
    private String tariffLinks(String heading, String action, JSONArray options) throws JSONException {
        if (options == null || options.length() == 0) {
            return "";
        }
        StringBuilder out = new StringBuilder("<h2>" + heading + "</h2>\n<ul>\n");
        for (int i = 0; i < options.length(); i++) {
            JSONObject option = options.getJSONObject(i);
            int period = option.optInt("period", 0);
            JSONObject tariff = null;
            for (JSONObject subscription : catalog.subscriptions.values()) {
                tariff = tariff != null ? tariff : Catalog.tariff(subscription, option.getInt("tariff_id"));
            }
            String label = (option.has("quality") ? option.getString("quality").toUpperCase() + ", " : "")
                    + (tariff != null ? tariff.getString("title") + ", " : "")
                    + (period > 0 && period != Integer.MAX_VALUE ? period + " days, " : "")
                    + option.optString("price") + " " + option.optString("currency");
            out.append("<li><a href=\"mobikino://").append(action).append('/').append(option.getInt("tariff_id"))
                    .append("\">").append(escape(label)).append("</a></li>\n");
        }
        return out.append("</ul>\n").toString();
    }

    private static String page(String title, String body) {
        return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">"
                + "<title>" + escape(title) + "</title></head>\n<body>\n<h1>" + escape(title) + "</h1>\n"
                + body + "</body></html>\n";
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // ---- images ----

    /** A solid colour RGB PNG. */
    static byte[] png(int width, int height, int rgb) {
        byte[] row = new byte[1 + width * 3];
        for (int x = 0; x < width; x++) {
            row[1 + x * 3] = (byte) (rgb >> 16);
            row[2 + x * 3] = (byte) (rgb >> 8);
            row[3 + x * 3] = (byte) rgb;
        }
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        try (DeflaterOutputStream deflater = new DeflaterOutputStream(pixels)) {
            for (int y = 0; y < height; y++) {
                deflater.write(row);
            }
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'}, 0, 8);
        chunk(png, "IHDR", new byte[] {(byte) (width >> 24), (byte) (width >> 16), (byte) (width >> 8), (byte) width,
                (byte) (height >> 24), (byte) (height >> 16), (byte) (height >> 8), (byte) height, 8, 2, 0, 0, 0});
        chunk(png, "IDAT", pixels.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        writeInt(out, data.length);
        out.write(typeBytes, 0, 4);
        out.write(data, 0, data.length);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        writeInt(out, (int) crc.getValue());
    }

    private static void writeInt(ByteArrayOutputStream out, int value) {
        out.write(value >>> 24);
        out.write(value >>> 16);
        out.write(value >>> 8);
        out.write(value);
    }
}
