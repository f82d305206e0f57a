/*
 * ApiServer is a small working replacement for the backend API, used by the tests and by
 * the start command. It serves answers computed from data.json (catalogue, people, comments,
 * subscriptions, TV packages and programme guide) and keeps what users do (sessions, favorites,
 * votes, comments, purchases) in memory while it runs. It also stands in for the services around
 * the API that are not rebuilt: sign-in, billing (payments are declined unless a test says
 * otherwise), the ad server (ad lists, VAST, tracking), watch statistics, the media server (tiny
 * HLS playlists and images), the purchase web pages and the log sink.
 */
package kz.mobikino.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ApiServer {

    public static final int DEFAULT_PORT = 8765;
    /** The signature keys; the app's settings hold the same values. */
    static final String SIGN_KEY = "local-sign-key";
    static final String SIGN_SALT = "local-sign-salt";

    private static final String API_PREFIX = "/api/";
    private static final String LOG_PREFIX = "/log/";

    private final int requestedPort;
    private final Accounts accounts;
    private final Api api;
    private final Media media;
    private final List<String> received = new ArrayList<>();
    private boolean adServerDown;
    private HttpServer server;
    private ExecutorService executor;

    public ApiServer(int port) {
        requestedPort = port;
        try (InputStream in = ApiServer.class.getResourceAsStream("data.json")) {
            JSONObject data = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
            Catalog catalog = new Catalog(data);
            Tv tv = new Tv(catalog);
            accounts = new Accounts(data.getJSONArray("users"));
            media = new Media(catalog, tv);
            api = new Api(catalog, tv, media, accounts);
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("Cannot load data.json", e);
        }
    }

    public void start() {
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), requestedPort), 0);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot listen on port " + requestedPort, e);
        }
        executor = Executors.newFixedThreadPool(4, runnable -> {
            Thread thread = new Thread(runnable, "api-server");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port() + API_PREFIX;
    }

    private int port() {
        return server != null ? server.getAddress().getPort() : requestedPort;
    }

    /**
     * Test hook: what the billing service answers to payments from now on: "ok" (granted at once),
     * "pending" (granted at the user's next subscription/info), or null (declined, the default).
     */
    public synchronized void setPaymentOutcome(String status) {
        api.setPaymentOutcome(status);
    }

    /**
     * Test hook: how the stream answers go out from now on: "drm" (a Widevine stream), "mp4" (a
     * progressive file instead of an HLS playlist), or null (HLS, the default).
     */
    public synchronized void setStreamFormat(String format) {
        media.setStreamFormat(format);
    }

    /**
     * Test hook: the requests received so far whose path starts with the prefix, in order, each as
     * path and query plus, for a body, a space and the body as sent.
     */
    public synchronized List<String> received(String pathPrefix) {
        List<String> lines = new ArrayList<>();
        for (String line : received) {
            if (line.startsWith(pathPrefix)) {
                lines.add(line);
            }
        }
        return lines;
    }

    /** Test hook: whether the ad server is down (its ad lists and VAST documents answer 503). */
    public synchronized void setAdServerDown(boolean down) {
        adServerDown = down;
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        List<String> cookies;
        try {
            Request r = new Request(exchange, port());
            synchronized (this) {
                received.add(r.line());
                reply = dispatch(r);
            }
            cookies = r.setCookies;
        } catch (JSONException | RuntimeException e) {
            reply = Reply.of(500, "application/json; charset=utf-8", Api.error("Server error: " + e).toString());
            cookies = new ArrayList<>();
        }
        for (String cookie : cookies) {
            exchange.getResponseHeaders().add("Set-Cookie", cookie);
        }
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private Reply dispatch(Request r) throws JSONException {
        long now = System.currentTimeMillis();
        if (r.path.startsWith(API_PREFIX)) {
            if (!isSigned(r)) {
                return Reply.json(Api.error("Wrong sign"));
            }
            r.account = accounts.session(r.sessionToken);
            JSONObject answer = api.answer(r.path.substring(API_PREFIX.length()), r, now);
            if (answer != null && Api.SIGN_IN_FIRST.equals(answer.optString("message"))) {
                return Reply.of(403, "application/json; charset=utf-8", answer.toString());
            }
            return answer != null ? Reply.json(answer) : Reply.of(404, "application/json; charset=utf-8",
                    Api.error("Unknown method " + r.path).toString());
        }
        if (r.path.startsWith(LOG_PREFIX)) {
            return Reply.of(200, "text/plain", "ok");
        }
        if (adServerDown && (r.path.startsWith("/ads/") || r.path.startsWith("/vast/"))) {
            return Reply.of(503, "text/plain", "Service unavailable");
        }
        r.account = accounts.session(r.sessionToken);
        Reply reply = media.answer(r, now);
        return reply != null ? reply : Reply.of(404, "text/plain", "Not found");
    }

    /** The app's signature: md5 hex of every name=value (decoded, in received order) plus the key, then the salt. */
    private static boolean isSigned(Request r) {
        StringBuilder raw = new StringBuilder();
        String sign = null;
        for (String[] pair : r.params) {
            if ("sign".equals(pair[0])) {
                sign = pair[1];
            } else {
                raw.append(pair[0]).append('=').append(pair[1]);
            }
        }
        return sign != null && sign.equals(md5Hex(raw.append(SIGN_KEY).toString()) + SIGN_SALT);
    }

    static String md5Hex(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** An HTTP answer. */
    static final class Reply {

        final int status;
        final String type;
        final byte[] body;

        private Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        static Reply of(int status, String type, byte[] body) {
            return new Reply(status, type, body);
        }

        static Reply of(int status, String type, String body) {
            String charset = type.contains("charset") || type.startsWith("image") ? "" : "; charset=utf-8";
            return new Reply(status, type + charset, body.getBytes(StandardCharsets.UTF_8));
        }

        static Reply json(JSONObject json) {
            return of(200, "application/json; charset=utf-8", json.toString());
        }

        static Reply html(String html) {
            return of(200, "text/html", html);
        }
    }

    public static void main(String[] args) {
        ApiServer server = new ApiServer(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        server.start();
        System.out.println(server.baseUrl());
    }
}
