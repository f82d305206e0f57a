package kz.mobikino.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * One received HTTP request: the raw path, query and body as they came, the decoded parameters
 * in received order (query first, then a form body), the session cookie and the address the
 * client used to reach this server.
 */
final class Request {

    final String method;
    final String path;
    final String query;
    final String body;
    /** Decoded name/value pairs in received order. */
    final List<String[]> params = new ArrayList<>();
    /** "http://host:port" as the client addressed this server (from the Host header). */
    final String base;
    final String sessionToken;

    /** The signed-in account of this request's session, or null. */
    Accounts.Account account;
    /** Set-Cookie values to send with the reply. */
    final List<String> setCookies = new ArrayList<>();

    Request(HttpExchange exchange, int port) throws IOException {
        method = exchange.getRequestMethod();
        path = exchange.getRequestURI().getRawPath();
        query = exchange.getRequestURI().getRawQuery();
        body = readBody(exchange.getRequestBody());
        String host = exchange.getRequestHeaders().getFirst("Host");
        base = "http://" + (host == null || host.isEmpty() ? "127.0.0.1:" + port : host);
        sessionToken = cookie(exchange.getRequestHeaders().getFirst("Cookie"), Accounts.SESSION_COOKIE);

        addForm(query);
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if ("POST".equals(method) && type != null && type.startsWith("application/x-www-form-urlencoded")
                && !body.trim().startsWith("{")) {
            addForm(body);
        }
    }

    /** The request as recorded for {@link ApiServer#received}: path and query, plus the body of a POST. */
    String line() {
        String line = query == null ? path : path + "?" + query;
        return body.isEmpty() ? line : line + " " + body;
    }

    String param(String name) {
        for (String[] pair : params) {
            if (pair[0].equals(name)) {
                return pair[1];
            }
        }
        return null;
    }

    int intParam(String name, int fallback) {
        return (int) longParam(name, fallback);
    }

    long longParam(String name, long fallback) {
        String value = param(name);
        try {
            return value == null ? fallback : Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /** Comma separated positive ids, e.g. the genre filter "3,7". */
    List<Integer> idsParam(String name) {
        List<Integer> ids = new ArrayList<>();
        String value = param(name);
        if (value != null) {
            for (String part : value.split(",")) {
                try {
                    int id = Integer.parseInt(part.trim());
                    if (id > 0) {
                        ids.add(id);
                    }
                } catch (NumberFormatException ignored) {
                    // not an id
                }
            }
        }
        return ids;
    }

    private void addForm(String form) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.add(new String[] {decode(name), decode(value)});
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (IllegalArgumentException | IOException e) {
            return s;
        }
    }

    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static String cookie(String header, String name) {
        if (header != null) {
            for (String part : header.split(";")) {
                String[] pair = part.trim().split("=", 2);
                if (pair.length == 2 && pair[0].equals(name)) {
                    return pair[1];
                }
            }
        }
        return null;
    }
}
