/*
 * Stand-in for ExoPlayer r1 (com.google.android.exoplayer.upstream.DataSource), not the library. open(String) is the stand-in's
 * own way to read a URL.
 */
package com.google.android.exoplayer.upstream;

import java.io.IOException;
import java.io.InputStream;

public interface DataSource {

    /**
     * Opens the URL for reading; fails unless the server answers 200.
     */
    InputStream open(String url) throws IOException;
}
