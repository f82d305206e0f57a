/*
 * Keeps a fixed table of five placeholder video streams keyed by integer id, built once when the
 * class is initialised. Each stream is created from one id constant and its matching title
 * constant. Callers first check whether an id is in the table, then fetch its stream by the same
 * id.
 */
package net.obretro.player.tv.fake;

import android.util.SparseArray;

import net.obretro.api.model.VideoStream;

/**
 * Registry of placeholder streams for the fake test channels, looked up by their obretro id.
 */
@SuppressWarnings("SpellCheckingInspection")
public class FakeObretroObjectHelper {
    public static final int TV_CHANNEL_TEST_1_OBRETRO_ID = 7281984;
    public static final String TV_CHANNEL_TEST_1_TITLE = "[M] TEST SOVIET MOVIES";

    public static final int TV_CHANNEL_TEST_2_OBRETRO_ID = 7281985;
    public static final String TV_CHANNEL_TEST_2_TITLE = "[M] TEST EPISODES ONLY";

    public static final int TV_CHANNEL_TEST_3_OBRETRO_ID = 7281986;
    public static final String TV_CHANNEL_TEST_3_TITLE = "[M] TEST CRIMINAL MOVIES";

    public static final int TV_CHANNEL_TEST_4_OBRETRO_ID = 7281987;
    public static final String TV_CHANNEL_TEST_4_TITLE = "[M] TEST 1st QA SCHEDULE";

    public static final int TV_CHANNEL_TEST_5_OBRETRO_ID = 7281989;
    public static final String TV_CHANNEL_TEST_5_TITLE = "[M] TEST 2nd QA SCHEDULE";

    /**
     * Filled only in the static block below; no shown code adds or removes entries afterwards.
     */
    private static final SparseArray<VideoStream> FAKE_OBJECTS;
    static {
        FAKE_OBJECTS = new SparseArray<>();
        FAKE_OBJECTS.put(TV_CHANNEL_TEST_1_OBRETRO_ID,
                         VideoStream.createPlaceholderStream(TV_CHANNEL_TEST_1_OBRETRO_ID, TV_CHANNEL_TEST_1_TITLE));
        FAKE_OBJECTS.put(TV_CHANNEL_TEST_2_OBRETRO_ID,
                         VideoStream.createPlaceholderStream(TV_CHANNEL_TEST_2_OBRETRO_ID, TV_CHANNEL_TEST_2_TITLE));
        FAKE_OBJECTS.put(TV_CHANNEL_TEST_3_OBRETRO_ID,
                         VideoStream.createPlaceholderStream(TV_CHANNEL_TEST_3_OBRETRO_ID, TV_CHANNEL_TEST_3_TITLE));
        FAKE_OBJECTS.put(TV_CHANNEL_TEST_4_OBRETRO_ID,
                         VideoStream.createPlaceholderStream(TV_CHANNEL_TEST_4_OBRETRO_ID, TV_CHANNEL_TEST_4_TITLE));
        FAKE_OBJECTS.put(TV_CHANNEL_TEST_5_OBRETRO_ID,
                         VideoStream.createPlaceholderStream(TV_CHANNEL_TEST_5_OBRETRO_ID, TV_CHANNEL_TEST_5_TITLE));
    }

    /**
     * True only for the five registered ids; any other id, including 0 or a negative one, gives
     * false.
     */
    public static boolean isFakeVideoObjectStreamRequest(int obretroId) {
        return FAKE_OBJECTS.get(obretroId) != null;
    }

    /**
     * Returns null for an id that is not registered, so callers can check with
     * isFakeVideoObjectStreamRequest first.
     */
    public static VideoStream getFakeVideoObjectStream(int obretroId) {
        return FAKE_OBJECTS.get(obretroId);
    }
}
