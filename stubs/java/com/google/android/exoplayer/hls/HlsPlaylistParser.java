/*
 * Stand-in for ExoPlayer r1 (com.google.android.exoplayer.hls.HlsPlaylistParser), not the library. A small parser
 * of HLS playlists: a body not starting with #EXTM3U fails; #EXT-X-STREAM-INF entries (BANDWIDTH, RESOLUTION) make
 * a master playlist, otherwise it is a media playlist with its #EXTINF total and #EXT-X-ENDLIST.
 */
package com.google.android.exoplayer.hls;

import com.google.android.exoplayer.chunk.Format;
import com.google.android.exoplayer.upstream.UriLoadable;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Each #EXT-X-STREAM-INF attribute line is held until the next non-empty line not starting with #,
 * which becomes that Variant's URL. Summed #EXTINF seconds are truncated to whole milliseconds, so
 * 2.5 plus 3.25 gives 5750.
 */
public final class HlsPlaylistParser implements UriLoadable.Parser<HlsPlaylist> {

    private static final String STREAM_INF = "#EXT-X-STREAM-INF:";
    private static final String INF = "#EXTINF:";
    private static final Pattern BANDWIDTH = Pattern.compile("(?:^|,)BANDWIDTH=(\\d+)");
    private static final Pattern RESOLUTION = Pattern.compile("(?:^|,)RESOLUTION=(\\d+)x(\\d+)");

    @Override
    public HlsPlaylist parse(String connectionUrl, InputStream inputStream) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
        String line = reader.readLine();
        if (line == null || !line.trim().startsWith("#EXTM3U")) {
            throw new IOException("Not an HLS playlist: " + connectionUrl);
        }
        List<Variant> variants = new ArrayList<>();
        String streamInf = null;
        double durationSec = 0;
        boolean live = true;
        while ((line = reader.readLine()) != null) {
            line = line.trim();
            if (line.startsWith(STREAM_INF)) {
                streamInf = line.substring(STREAM_INF.length());
            } else if (line.startsWith(INF)) {
                String value = line.substring(INF.length());
                int comma = value.indexOf(',');
                durationSec += Double.parseDouble(comma < 0 ? value : value.substring(0, comma));
            } else if (line.equals("#EXT-X-ENDLIST")) {
                live = false;
            } else if (streamInf != null && !line.isEmpty() && !line.startsWith("#")) {
                variants.add(new Variant(line, parseFormat(streamInf)));
                streamInf = null;
            }
        }
        return variants.isEmpty() ? new HlsMediaPlaylist(connectionUrl, (long) (durationSec * 1000), live)
                : new HlsMasterPlaylist(connectionUrl, variants);
    }

    private static Format parseFormat(String attributes) {
        Matcher bandwidth = BANDWIDTH.matcher(attributes);
        Matcher resolution = RESOLUTION.matcher(attributes);
        boolean hasResolution = resolution.find();
        return new Format(hasResolution ? Integer.parseInt(resolution.group(1)) : -1,
                hasResolution ? Integer.parseInt(resolution.group(2)) : -1,
                bandwidth.find() ? Integer.parseInt(bandwidth.group(1)) : -1);
    }
}
