/*
 * Parcelable description of what to play: a type plus either a parcelable TvChannel or VideoStream
 * or just a numeric stream id, along with title, image URL, start position and two flags.
 * Instances come from Builder, which checks that exactly one of data and id is set, and travel in
 * a Bundle under EXTRA_VIDEO_DATA_HOLDER. writeToParcel and the Parcel constructor must handle the
 * fields in the same order.
 */
package net.obretro.utils;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import net.obretro.api.model.TvChannel;
import net.obretro.api.model.VideoStream;

public class VideoDataHolder implements Parcelable {
    public static final String EXTRA_VIDEO_DATA_HOLDER = "video_data_holder";

    private static final int FALSE = 0;
    private static final int TRUE = 1;

    /**
     * Marks an id that was never set; the Builder starts with it and build treats it as absent.
     */
    private static final int NON_DEFINED = -1;

    private final DataType type;
    private final Parcelable data;
    private final int id;
    private final String title;
    private final String imageUrl;
    private final int startPosition;
    private final boolean shouldStart;
    private final boolean isRestoring;

    private VideoDataHolder(DataType type, Parcelable data, int id, String title, String imageUrl, int startPosition, boolean shouldStart, boolean isRestoring) {
        this.type = type;
        this.data = data;
        this.id = id;
        this.title = title;
        this.imageUrl = imageUrl;
        this.startPosition = startPosition;
        this.shouldStart = shouldStart;
        this.isRestoring = isRestoring;
    }

    private VideoDataHolder(Parcel source) {
        // The type travels as its ordinal and is mapped back through values(), so both sides must
        // use the same constant order.
        type = DataType.values()[source.readInt()];
        data = source.readParcelable(VideoDataHolder.class.getClassLoader());
        id = source.readInt();
        title = source.readString();
        imageUrl = source.readString();
        startPosition = source.readInt();
        shouldStart = source.readInt() == TRUE;
        isRestoring = source.readInt() == TRUE;
    }

    public DataType getType() {
        return type;
    }

    /**
     * Returns null for VIDEO_STREAM_ID holders, whose data is null, and throws ClassCastException
     * for TV_CHANNEL ones.
     */
    public VideoStream getVideoStream() {
        return (VideoStream) data;
    }

    public TvChannel getTvChannel() {
        return (TvChannel) data;
    }

    /**
     * Takes the id from the stored channel or stream, or from the id field for VIDEO_STREAM_ID;
     * e.g. a VIDEO_STREAM_ID holder built with id 42 matches only 42.
     */
    public boolean isSameVideo(int videoId) {
        int thisId;

        switch (type) {
            case VIDEO_STREAM:
                thisId = getVideoStream().getId();
                break;
            case TV_CHANNEL:
                thisId = getTvChannel().getId();
                break;
            case VIDEO_STREAM_ID:
                thisId = id;
                break;
            default:
                throw new IllegalStateException("Undefined type");
        }

        return thisId == videoId;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public int getStartPosition() {
        return startPosition;
    }

    public boolean shouldStart() {
        return shouldStart;
    }

    public boolean isRestoring() {
        return isRestoring;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type.ordinal());
        dest.writeParcelable(data, flags);
        dest.writeInt(id);
        dest.writeString(title);
        dest.writeString(imageUrl);
        dest.writeInt(startPosition);
        // Booleans are written as the ints 1 and 0, and read back as true only for 1.
        dest.writeInt(shouldStart ? TRUE : FALSE);
        dest.writeInt(isRestoring ? TRUE : FALSE);
    }

    public Bundle putInto(Bundle bundle) {
        bundle.putParcelable(EXTRA_VIDEO_DATA_HOLDER, this);
        return bundle;
    }

    public Bundle putInto() {
        return putInto(new Bundle());
    }

    /**
     * Rebuilds a holder through the Parcel constructor; Android requires this field on Parcelable
     * types.
     */
    public static final Creator CREATOR = new Creator<VideoDataHolder>() {
        @Override
        public VideoDataHolder createFromParcel(Parcel parcel) {
            return new VideoDataHolder(parcel);
        }

        @Override
        public VideoDataHolder[] newArray(int i) {
            return new VideoDataHolder[i];
        }
    };

    public static class Builder {
        private final DataType type;
        private Parcelable data;
        private int id = NON_DEFINED;
        private String title;
        private String imageUrl;
        private int startPosition;
        private boolean shouldStart;
        private boolean isRestoring;

        public Builder(DataType type) {
            this.type = type;
        }

        /**
         * For VIDEO_STREAM_ID the stream is not kept: only its id is stored, through id(), so a
         * non-positive id is dropped. Other types require the exact class named by the DataType,
         * so a subclass is rejected with IllegalArgumentException, and a null argument throws
         * NullPointerException.
         */
        public Builder data(Parcelable data) {
            if (DataType.VIDEO_STREAM_ID == type) {
                id(((VideoStream) data).getId());
            } else {
                if (type.dataClazz.equals(data.getClass())) {
                    this.data = data;
                } else {
                    String error = "DataType " + type.toString() + " do not support data class" + data.getClass();
                    throw new IllegalArgumentException(error);
                }
            }
            return this;
        }

        public Builder id(int id) {
            // Values of 0 or below are ignored, leaving the id at NON_DEFINED.
            if (id > 0) {
                this.id = id;
            }
            return this;
        }

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public Builder imageUrl(String imageUrl) {
            this.imageUrl = imageUrl;
            return this;
        }

        public Builder startPosition(int position) {
            this.startPosition = position;
            return this;
        }

        public Builder shouldStart(boolean shouldStart) {
            this.shouldStart = shouldStart;
            return this;
        }

        public Builder isRestoring(boolean isRestoring) {
            this.isRestoring = isRestoring;
            return this;
        }

        public VideoDataHolder build() {
            // Example: Builder(TV_CHANNEL).data(channel).id(5).build() fails here, while
            // Builder(VIDEO_STREAM_ID).id(0).build() fails the next check because the 0 was
            // ignored.
            if (data != null && id > NON_DEFINED) {
                throw new IllegalArgumentException("Parcelable data and id could not be added at the same time");
            }

            if (data == null && id <= NON_DEFINED) {
                throw new IllegalArgumentException("Parcelable data or id should be added");
            }

            return new VideoDataHolder(type, data, id, title, imageUrl, startPosition, shouldStart, isRestoring);
        }
    }

    public static enum DataType {
        TV_CHANNEL(TvChannel.class),
        VIDEO_STREAM_ID(null),
        VIDEO_STREAM(VideoStream.class);

        /**
         * Class that data() requires for this type; null for VIDEO_STREAM_ID, which stores only an
         * id.
         */
        public Class<?> dataClazz;

        DataType(Class<?> dataClazz) {
            this.dataClazz = dataClazz;
        }
    }
}
