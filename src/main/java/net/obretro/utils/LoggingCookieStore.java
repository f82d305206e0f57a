/*
 * Wraps another CookieStore and delegates every call to it, writing a Log.e entry that names this
 * wrapper instance and the URIs, cookies, domains and versions involved. Results from the wrapped
 * store are returned as they are, so the wrapper can sit in front of any store to trace its cookie
 * handling.
 */
package net.obretro.utils;

import android.util.Log;

import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.util.List;

public class LoggingCookieStore implements CookieStore {
    /**
     * All entries go out under this tag at error priority.
     */
    private static final String TAG = LoggingCookieStore.class.getName();

    /**
     * Store that every call is delegated to; the wrapper holds no cookies of its own.
     */
    private final CookieStore mCookieStore;

    public LoggingCookieStore(CookieStore cookieStore) {
        mCookieStore = cookieStore;
    }

    @Override
    public void add(URI uri, HttpCookie cookie) {
        // Logs before delegating, so the entry appears even if the wrapped add fails; a null uri
        // or cookie throws here before the wrapped store is reached.
        Log.e(TAG, "request add(), instance: " + this +
                ", uri = '" + uri.toString() + "'" +
                ", cookie = " + cookie.toString() +
                ", domain = '" + cookie.getDomain() + "'" +
                ", version = " + cookie.getVersion()
        );
        mCookieStore.add(uri, cookie);
    }

    @Override
    public List<HttpCookie> get(URI uri) {
        // The wrapped store is queried first so the log lists the cookies actually returned, one
        // per tab-indented line, or "no matches" when the list is empty.
        List<HttpCookie> cookies = mCookieStore.get(uri);
        StringBuilder cookiesString = new StringBuilder();
        cookiesString.append("request get(URI uri), instance: ").append(this)
                .append(", uri = '").append(uri.toString()).append("'");
        if (cookies.isEmpty()) {
            cookiesString.append(", no matches");
        } else {
            for (HttpCookie cookie : cookies) {
                cookiesString
                        .append("\n\tcookie = ").append(cookie.toString())
                        .append(", domain = '").append(cookie.getDomain()).append("'")
                        .append(", version = ").append(cookie.getVersion());
            }
        }
        Log.e(TAG, cookiesString.toString());
        return cookies;
    }

    @Override
    public List<HttpCookie> getCookies() {
        List<HttpCookie> cookies = mCookieStore.getCookies();
        StringBuilder cookiesString = new StringBuilder();
        cookiesString.append("request getCookies(), instance: ").append(this);
        // Unlike get, an empty result logs only the header line.
        for (HttpCookie cookie : cookies) {
            cookiesString
                    .append("\n\tcookie = ").append(cookie.toString())
                    .append(", domain = '").append(cookie.getDomain()).append("'")
                    .append(", version = ").append(cookie.getVersion());
        }
        Log.e(TAG, cookiesString.toString());
        return cookies;
    }

    @Override
    public List<URI> getURIs() {
        List<URI> uris = mCookieStore.getURIs();
        StringBuilder urisString = new StringBuilder();
        urisString.append("request getURIs(), instance: ").append(this);
        for (URI uri : uris) {
            urisString.append("\n\turi = '").append(uri.toString()).append("'");
        }
        Log.e(TAG, urisString.toString());
        return uris;
    }

    @Override
    public boolean remove(URI uri, HttpCookie cookie) {
        // Removal happens first so its boolean outcome can be logged.
        boolean result = mCookieStore.remove(uri, cookie);
        Log.e(TAG, "request remove(), instance: " + this + ", returns " + result +
                ", uri = '" + uri.toString() + "'" +
                ", cookie = " + cookie.toString() +
                ", domain = '" +  cookie.getDomain() + "', " +
                "version = " + cookie.getVersion()
        );
        return result;
    }

    @Override
    public boolean removeAll() {
        boolean result = mCookieStore.removeAll();
        Log.e(TAG, "request removeAll(), instance: " + this + ", returns " + result);
        return result;
    }
}
