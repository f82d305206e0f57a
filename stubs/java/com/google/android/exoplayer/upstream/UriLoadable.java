/*
 * Stand-in for ExoPlayer r1 (com.google.android.exoplayer.upstream.UriLoadable), not the library: only the Parser type that
 * ManifestFetcher uses.
 */
package com.google.android.exoplayer.upstream;

import java.io.IOException;
import java.io.InputStream;

public interface UriLoadable {

    interface Parser<T> {
        T parse(String connectionUrl, InputStream inputStream) throws IOException;
    }
}
