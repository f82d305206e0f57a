/*
 * Stand-in for ExoPlayer r1 (com.google.android.exoplayer.chunk.VideoFormatSelectorUtil), not the library:
 * selectVideoFormatsForDefaultDisplay. The stand-in takes every format as playable on the device and display; with
 * filterHdFormats it leaves out those of 720 lines or more (unknown sizes are kept).
 */
package com.google.android.exoplayer.chunk;

import android.content.Context;

import com.google.android.exoplayer.MediaCodecUtil;

import java.util.ArrayList;
import java.util.List;

public final class VideoFormatSelectorUtil {

    private static final int HD_HEIGHT = 720;

    private VideoFormatSelectorUtil() {
    }

    public static int[] selectVideoFormatsForDefaultDisplay(Context context, List<? extends FormatWrapper> formatWrappers,
            String[] allowedContainerMimeTypes, boolean filterHdFormats) throws MediaCodecUtil.DecoderQueryException {
        List<Integer> selected = new ArrayList<>();
        for (int i = 0; i < formatWrappers.size(); i++) {
            // Unlike the library, decoder support and display size are never checked.
            if (!filterHdFormats || formatWrappers.get(i).getFormat().height < HD_HEIGHT) {
                selected.add(i);
            }
        }
        int[] result = new int[selected.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = selected.get(i);
        }
        return result;
    }
}
