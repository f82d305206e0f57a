/*
 * Wraps an in-memory cookie store from a new CookieManager and mirrors each add and remove into
 * the private "cookies" shared preferences, with one JSON string per cookie keyed by name, domain
 * and path. The constructor rebuilds the memory store from those strings. It turns each saved
 * absolute expiry back into a max-age and skips cookies that have expired or can't be read.
 * Lookups go straight to the memory store. The static cleanup clears the saved strings and the
 * store of the default CookieHandler when that handler is a CookieManager.
 */
package net.obretro.api;

import android.content.Context;
import android.content.SharedPreferences;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Map;

import net.obretro.utils.Ln;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cookie store that keeps the API session across restarts: cookies live in memory and every
 * change is written to shared preferences, from which a new store starts.
 */
public class PersistentCookieStore implements CookieStore {

    private static final String TAG = PersistentCookieStore.class.getSimpleName();
    private static final String PREFS_NAME = "cookies";

    /**
     * The store of a separate CookieManager does the matching by URI; this class only adds saving
     * around it.
     */
    private final CookieStore mStore = new CookieManager().getCookieStore();
    private final SharedPreferences mPrefs;

    public PersistentCookieStore(Context context) {
        mPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        for (Map.Entry<String, ?> entry : mPrefs.getAll().entrySet()) {
            try {
                JSONObject json = new JSONObject((String) entry.getValue());
                HttpCookie cookie = new HttpCookie(json.getString("name"), json.getString("value"));
                // A null domain or path leaves its key out of the saved JSON, because put with a
                // null value removes the key, so the null fallback restores null rather than an
                // empty string.
                cookie.setDomain(json.optString("domain", null));
                cookie.setPath(json.optString("path", null));
                cookie.setSecure(json.optBoolean("secure"));
                cookie.setVersion(json.optInt("version"));
                // Expiry is an absolute time in milliseconds, or -1 for a cookie without a
                // max-age.
                long expiry = json.optLong("expiry", -1);
                if (expiry != -1) {
                    // Example: an expiry 90 000 ms ahead gives a max-age of 90 s; an expiry
                    // already passed gives 0 or less, and the cookie is skipped while its saved
                    // entry stays.
                    long maxAge = (expiry - System.currentTimeMillis()) / 1000;
                    if (maxAge <= 0) {
                        continue;
                    }
                    cookie.setMaxAge(maxAge);
                }
                // The cookie is restored under the URI it was first added with, so get(uri)
                // matches it as before the restart.
                mStore.add(new URI(json.getString("uri")), cookie);
            } catch (JSONException | URISyntaxException | IllegalArgumentException e) {
                // HttpCookie throws IllegalArgumentException for a bad name; such an entry is
                // logged and skipped but stays saved.
                Ln.e(TAG, "Dropping unreadable cookie " + entry.getKey(), e);
            }
        }
    }

    /**
     * Drops every stored cookie, both the saved ones and those of the store in use.
     */
    public static void cleanup(Context context) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().clear().apply();
        CookieHandler handler = CookieHandler.getDefault();
        if (handler instanceof CookieManager) {
            ((CookieManager) handler).getCookieStore().removeAll();
        }
    }

    @Override
    public void add(URI uri, HttpCookie cookie) {
        // The memory store takes the cookie first, whatever its max-age.
        mStore.add(uri, cookie);
        // A newer cookie with the same name, domain and path overwrites the older saved entry; a
        // null domain or path appears in the key as the text "null".
        String key = key(cookie);
        // A max-age of 0 deletes the cookie, so its saved entry is removed instead of written.
        if (cookie.getMaxAge() == 0) {
            mPrefs.edit().remove(key).apply();
            return;
        }
        try {
            // Max-age is relative, so it is saved as an absolute time: a max-age of 3600 added at
            // time T ms is stored as T + 3 600 000. A negative max-age is stored as -1, so such a
            // cookie also comes back after a restart.
            JSONObject json = new JSONObject()
                    .put("uri", uri.toString())
                    .put("name", cookie.getName())
                    .put("value", cookie.getValue())
                    .put("domain", cookie.getDomain())
                    .put("path", cookie.getPath())
                    .put("secure", cookie.getSecure())
                    .put("version", cookie.getVersion())
                    .put("expiry", cookie.getMaxAge() < 0 ? -1 : System.currentTimeMillis() + cookie.getMaxAge() * 1000);
            mPrefs.edit().putString(key, json.toString()).apply();
        } catch (JSONException e) {
            Ln.e(TAG, "Cookie not saved " + key, e);
        }
    }

    private static String key(HttpCookie cookie) {
        return cookie.getName() + "|" + cookie.getDomain() + "|" + cookie.getPath();
    }

    @Override
    public List<HttpCookie> get(URI uri) {
        return mStore.get(uri);
    }

    @Override
    public List<HttpCookie> getCookies() {
        return mStore.getCookies();
    }

    @Override
    public List<URI> getURIs() {
        return mStore.getURIs();
    }

    @Override
    public boolean remove(URI uri, HttpCookie cookie) {
        // The saved entry is removed even when the memory store holds no such cookie.
        mPrefs.edit().remove(key(cookie)).apply();
        return mStore.remove(uri, cookie);
    }

    @Override
    public boolean removeAll() {
        mPrefs.edit().clear().apply();
        return mStore.removeAll();
    }
}
