/*
 * Downloads images from URL strings on a background thread and hands the results to a callback as
 * a map from path to Bitmap.
 */
package net.obretro.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class Images {

    private Images() {
        // util class
    }

    /**
     * Returns at once and does its work on a new single-thread executor. The callback runs on that
     * worker thread, not the caller's. Null or empty paths are skipped and so are missing from the
     * map. A repeated path is downloaded again and its key is overwritten. The callback fires
     * once, after every path has been tried.
     */
    public static void loadBitmaps(final List<String> paths, final Callback<Map<String, Bitmap>> callback) {
        final Map<String, Bitmap> bitmaps = new HashMap<String, Bitmap>();
        final ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new Runnable() {
            @Override public void run() {
                for (final String path : paths) {
                    if (path != null && !path.isEmpty()) {
                        try {
                            final URL url = new URL(path);
                            final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                            // Connect and read each time out after 30 000 ms. A timeout throws and
                            // falls into the catch below, so one slow URL delays the callback by
                            // up to about a minute.
                            connection.setConnectTimeout(30 * 1000);
                            connection.setReadTimeout(30 * 1000);
                            connection.setDoInput(true);
                            connection.connect();
                            final InputStream input = connection.getInputStream();
                            final Bitmap bitmap = BitmapFactory.decodeStream(input);
                            // A null value is stored when the image cannot be downloaded or
                            // decoded.
                            bitmaps.put(path, bitmap);
                            input.close();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            // A failed download still leaves an entry for the path, so callers can
                            // tell "tried and failed" apart from "skipped".
                            bitmaps.put(path, null);
                        }
                    }
                }
                callback.call(bitmaps);
            }
        });
    }

}
