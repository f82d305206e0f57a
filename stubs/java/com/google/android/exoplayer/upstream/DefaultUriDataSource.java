/*
 * Stand-in for ExoPlayer r1 (com.google.android.exoplayer.upstream.DefaultUriDataSource), not the library: the (Context, String)
 * and (Context, TransferListener, String) constructors; opens URLs with URLConnection and the given user agent.
 */
package com.google.android.exoplayer.upstream;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public final class DefaultUriDataSource implements DataSource {

    private final String mUserAgent;

    public DefaultUriDataSource(Context context, String userAgent) {
        this(context, null, userAgent);
    }

    public DefaultUriDataSource(Context context, TransferListener listener, String userAgent) {
        mUserAgent = userAgent;
    }

    @Override
    public InputStream open(String url) throws IOException {
        URLConnection connection = new URL(url).openConnection();
        connection.setRequestProperty("User-Agent", mUserAgent);
        if (connection instanceof HttpURLConnection) {
            int code = ((HttpURLConnection) connection).getResponseCode();
            // Even 206 throws here; the library's HTTP source accepts any 2xx code.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("Response code " + code + " for " + url);
            }
        }
        return connection.getInputStream();
    }
}
