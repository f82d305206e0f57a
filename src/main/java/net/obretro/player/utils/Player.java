/*
 * A fluent entry point for starting playback. Player.with(activity) returns a builder, and exactly
 * one of channel, vod, trailer or vr sets both the mode and the id, with the last call winning.
 * metadata and title add optional data, and play() validates the builder, then forwards to a new
 * PlaybackHelper. The title is passed only for TV, and the metadata only for VOD, trailer and VR.
 */
package net.obretro.player.utils;

import android.support.v4.app.FragmentActivity;

import net.obretro.api.model.Video;

public class Player {

    public static PlayerBuilder with(FragmentActivity activity) {
        return new PlayerBuilder(activity);
    }

    public static class PlayerBuilder {
        private static final int MODE_UNKNOWN = 0;
        private static final int MODE_TV = 1;
        private static final int MODE_VOD = 2;
        private static final int MODE_TRAILER = 3;
        private static final int MODE_VR = 4;

        /**
         * An id of 0 counts as unset, so content with id 0 cannot be played through this builder.
         */
        private static final int ID_UNKNOWN = 0;

        private int mode = MODE_UNKNOWN;
        private int id = ID_UNKNOWN;
        private Video video;

        private String mTitle;
        private final FragmentActivity activity;

        public PlayerBuilder(FragmentActivity activity) {
            this.activity = activity;
        }

        public PlayerBuilder channel(int channelId) {
            mode = MODE_TV;
            id = channelId;
            return this;
        }

        public PlayerBuilder vr(int videoId) {
            mode = MODE_VR;
            id = videoId;
            return this;
        }

        public PlayerBuilder vod(int videoId) {
            mode = MODE_VOD;
            id = videoId;
            return this;
        }

        public PlayerBuilder trailer(int videoId) {
            mode = MODE_TRAILER;
            id = videoId;
            return this;
        }

        public PlayerBuilder metadata(Video video) {
            this.video = video;
            return this;
        }

        public PlayerBuilder title(String mTitle) {
            this.mTitle = mTitle;
            return this;
        }

        public void play() {
            check(this);

            PlaybackHelper playbackHelper = new PlaybackHelper(activity);
            // The default branch is never reached after check(), because the mode setters store
            // only 1 to 4.
            switch (mode) {
                case MODE_TV:
                    playbackHelper.playTv(id, mTitle);
                    break;
                case MODE_VOD:
                    playbackHelper.playVod(id, video);
                    break;
                case MODE_TRAILER:
                    playbackHelper.playTrailer(id, video);
                    break;
                case MODE_VR:
                    playbackHelper.playVr(id, video);
                    break;
                default:
                    break;
            }
        }

        private static void check(PlayerBuilder builder) {
            // For example, with(a).metadata(v).play() throws, because no mode or id was set. The
            // same happens with vod(0).play(), because 0 counts as no id.
            boolean isInvalid = (builder.id == ID_UNKNOWN || builder.mode == MODE_UNKNOWN);
            if (isInvalid) {
                throw new IllegalStateException("You must provide valid id before calling play().");
            }
        }
    }
}
