/*
 * Stand-in for ExoPlayer r1 (com.google.android.exoplayer.util.ManifestFetcher), not the library: the constructor, singleLoad
 * and ManifestCallback. The manifest is read and parsed on a background thread; the callback runs on the given looper.
 */
package com.google.android.exoplayer.util;

import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer.upstream.DataSource;
import com.google.android.exoplayer.upstream.UriLoadable;

import java.io.IOException;
import java.io.InputStream;

/**
 * Each singleLoad starts a new thread that opens, parses and closes the manifest stream, then
 * posts the result or IOException through a Handler on the given looper.
 */
public class ManifestFetcher<T> {

    public interface ManifestCallback<T> {
        void onSingleManifest(T manifest);

        void onSingleManifestError(IOException e);
    }

    private final String mManifestUrl;
    private final DataSource mDataSource;
    private final UriLoadable.Parser<T> mParser;

    public ManifestFetcher(String manifestUrl, DataSource dataSource, UriLoadable.Parser<T> parser) {
        mManifestUrl = manifestUrl;
        mDataSource = dataSource;
        mParser = parser;
    }

    public void singleLoad(Looper callbackLooper, ManifestCallback<T> callback) {
        Handler handler = new Handler(callbackLooper);
        new Thread(() -> {
            T manifest;
            try {
                manifest = load();
            } catch (IOException e) {
                handler.post(() -> callback.onSingleManifestError(e));
                return;
            }
            handler.post(() -> callback.onSingleManifest(manifest));
        }, "ManifestFetcher").start();
    }

    private T load() throws IOException {
        try (InputStream in = mDataSource.open(mManifestUrl)) {
            return mParser.parse(mManifestUrl, in);
        }
    }
}
