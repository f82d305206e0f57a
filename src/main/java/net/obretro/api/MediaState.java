/*
 * Process-wide registry, keyed by video id, of the media file names seen for each video and its
 * last playback position. The singleton is created lazily by get(); obtain creates records on
 * demand, so writes and getPositionFor always find a Record, while isRegistered only reads. Paths
 * are reduced to their file name, so URLs that differ only in directory or query match the same
 * entry.
 */
package net.obretro.api;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.obretro.utils.Ln;

public final class MediaState {

    public static final String TAG = MediaState.class.getSimpleName();

    private static MediaState state;

    public static final class Record {

        private final Set<String> paths = new HashSet<String>();
        /**
         * -1 means no position has been stored, which getPositionFor returns for an unknown video.
         */
        private int position = -1;

        public void setPosition(int position) {
            this.position = position;
        }

        public boolean hasPath(String path) {
            return paths.contains(path);
        }

        public void addPath(String path) {
            paths.add(path);
        }

        public int position() {
            return position;
        }

    }

    public static MediaState get() {
        if (state == null) {
            state = new MediaState();
        }
        return state;
    }

    private final Map<Integer, Record> records = new HashMap<Integer, Record>();

    private MediaState() {
        // Enables debug logging for this tag when the singleton is first built.
        Ln.setLogLevelFor(Ln.DEBUG, TAG);
    }

    public void registerMediaPath(int videoId, String path) {
        obtain(videoId).addPath(fileName(path));
    }

    public void updatePlaybackPosition(int videoId, int position) {
        Ln.i(TAG, "Updated position [%s] to [%s]", videoId, position);
        obtain(videoId).setPosition(position);
    }

    public int getPositionFor(int videoId) {
        return obtain(videoId).position();
    }

    public boolean isRegistered(int videoId, String path) {
        Record record = records.get(videoId);
        return record != null && record.hasPath(fileName(path));
    }

    private Record obtain(int videoId) {
        Record record = records.get(videoId);
        if (record == null) {
            record = new Record();
            records.put(videoId, record);
        }
        return record;
    }

    // Last path segment of the url, without query parameters.
    private static String fileName(String url) {
        // "a/b/clip.mp4?t=5" gives "clip.mp4"; a URL without '/' is returned whole minus its
        // query.
        int index = url.lastIndexOf("?");
        if (index == -1) index = url.length();
        String cleanedUrl = url.substring(0, index);
        return cleanedUrl.substring(cleanedUrl.lastIndexOf('/') + 1, cleanedUrl.length());
    }

}
