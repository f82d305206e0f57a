/*
 * Stand-in for ExoPlayer r1 (com.google.android.exoplayer.extractor.mp4.Mp4Extractor), not the library: the no-argument
 * constructor; sniffs for a top-level MP4 box (ftyp, moov, mdat, free) at the start of the stream.
 */
package com.google.android.exoplayer.extractor.mp4;

import com.google.android.exoplayer.extractor.Extractor;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

public final class Mp4Extractor implements Extractor {

    private static final List<String> BOX_TYPES = Arrays.asList("ftyp", "moov", "mdat", "free");

    @Override
    public boolean sniff(InputStream input) throws IOException {
        byte[] header = new byte[8];
        new DataInputStream(input).readFully(header);
        return BOX_TYPES.contains(new String(header, 4, 4, "US-ASCII"));
    }
}
