/*
 * Holds one advertisement creative, video or image, with its media URL, duration in milliseconds,
 * title and advertiser. Instances are made through Builder, whose build() checks that type,
 * duration and media are set before copying its fields into a new Creative. The public fields stay
 * mutable after build().
 */
package net.obretro.utils;

import android.text.TextUtils;

public class Creative {

    public static final int VIDEO = 1;
    public static final int IMAGE = 2;

    public int type;
    public String media;
    public long duration;
    public String title;
    public String advertiser;

    public static class Builder {

        private int type;
        private String media;
        private long duration;
        private String title;
        private String advertiser;

        public Builder image() {
            type = IMAGE;
            return this;
        }

        public Builder video() {
            type = VIDEO;
            return this;
        }

        public Builder title(String value) {
            title = value;
            return this;
        }

        public Builder media(String url) {
            media = url;
            return this;
        }

        public Builder advertiser(String url) {
            advertiser = url;
            return this;
        }

        /**
         * Takes seconds and stores milliseconds, e.g. 15 becomes 15000; 0 leaves the duration
         * unset, and build() rejects it.
         */
        public Builder duration(int seconds) {
            duration = seconds * 1000;
            return this;
        }

        public Creative build() {
            check();

            Creative creative = new Creative();
            creative.type = type;
            creative.media = media;
            creative.duration = duration;
            creative.title = title;
            creative.advertiser = advertiser;
            return creative;
        }

        private void check() {
            // 0 is the unset default, since VIDEO is 1 and IMAGE is 2.
            if (type == 0) {
                throw new IllegalStateException("Creative type is unset.");
            }

            if (duration == 0) {
                throw new IllegalStateException("Creative duration is unset.");
            }

            // Null or empty media fails here; title and advertiser are optional.
            if (TextUtils.isEmpty(media)) {
                throw new IllegalStateException("Creative source URL is unset.");
            }
        }
    }
}
