/*
 * Describes one playback request and carries it between Android components as a Parcelable inside
 * a Bundle. The mode is set by whichever of the Builder's id, stream, media or tv calls came last,
 * and it decides where getMediaUri looks: the VideoStream in stream mode, the raw URL in URI mode,
 * and nowhere in the others. The stream, when present, also supplies the id, tracks, bitrates,
 * subtitles and neighbouring items, so most queries fall back to empty, zero or false without it.
 * getPrevious and getNext derive new id-mode configs for adjacent items, and isReady combines
 * media and advert readiness.
 */
package net.obretro.player;

import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.obretro.api.model.AudioTrack;
import net.obretro.api.model.Bitrate;
import net.obretro.api.model.Subtitle;
import net.obretro.api.model.VideoStream;
import net.obretro.api.model.WatchStatInfo;
import net.obretro.api.player.Advert;

@SuppressWarnings("unused")
public class PlayerConfig implements Parcelable {

    /**
     * One key is shared by asBundle and fromBundle, so the two must stay paired.
     */
    private static final String EXTRA_PLAYER_CONFIG = "extra_player_config_bundle";
    private static final int MODE_TV_ID = 4;
    private static final int MODE_VOD_ID = 3;
    private static final int MODE_VOD = 2;
    @SuppressWarnings("FieldCanBeLocal")
    private static final int MODE_URI = 1;
    /**
     * Indexed directly by the mode value, so the entry order must match the constants above; a
     * config whose mode was never set reports entry 0.
     */
    private static final String[] MODE_NAMES = {"MODE_UNKNOWN", "MODE_M3U8", "MODE_VOD", "MODE_VOD_ID", "MODE_TV_ID"};

    private int mode;
    private int id;
    private VideoStream stream;
    private String url;
    private String title;
    private boolean ended;
    private boolean trailer;
    /**
     * -1 marks no saved position, and hasPosition treats 0 the same way.
     */
    private long position = -1;
    private AdvertInfo advertInfo;
    private WatchStatInfo watchInfo;
    private boolean forgetful;
    private boolean restart;
    private boolean compat;

    private PlayerConfig() { }

    /**
     * True only when a URI exists, the stream is not an embed, and the advert info reports ready.
     * An id-mode config never has a URI, because getMediaUri and setMediaUri both ignore that
     * mode.
     */
    public boolean isReady() {
        return isMediaReady() && isAdvertReady();
    }

    public boolean isMediaReady() {
        return hasMediaUri() && !isEmbed();
    }

    private boolean isEmbed() {
        return stream != null && stream.isEmbed();
    }

    /**
     * Weaker than isMediaReady: a positive id alone is enough, even with no URI.
     */
    public boolean isMediaEquipped() {
        return hasMediaUri() || hasId();
    }

    public boolean isAdvertReady() {
        // Relies on advertInfo being non-null, which build ensures by substituting a default
        // AdvertInfo.
        return advertInfo.isReady();
    }

    public boolean hasTitle() {
        return !TextUtils.isEmpty(title);
    }

    public String getTitle() {
        return title;
    }

    public String getModeString() {
        return MODE_NAMES[mode];
    }

    public Uri getMediaUri() {
        Uri uri = null;
        // Only stream and URI modes carry media. For example, Builder().media(s).build() has mode
        // 1 and yields Uri.parse(s), while Builder().id(7).build() has mode 3 and falls through to
        // null.
        switch (mode) {
            case MODE_VOD:
                uri = stream == null ? null : stream.getUri();
                break;
            case MODE_URI:
                uri = url == null ? null : Uri.parse(url);
                break;
        }
        return uri;
    }

    public boolean isWatchStatCompatible() {
        return stream != null && stream.hasWatchStatUrl();
    }

    public String getWatchStatUrl() {
        return stream == null ? null : stream.getWatchStatUrl();
    }

    /**
     * In stream mode this writes into the VideoStream object itself, and in URI mode it replaces
     * url; id and TV modes ignore the call.
     */
    public void setMediaUri(String uri) {
        if (mode == MODE_VOD) {
            stream.setUrl(uri);
        } else if (mode == MODE_URI) {
            url = uri;
        }
    }

    public boolean hasMediaUri() {
        return getMediaUri() != null;
    }

    public int getId() {
        // The stream's id takes precedence whenever a stream is set, so a stream-mode config
        // reports the stream's id even though the id field stays 0.
        return stream == null ? id : stream.getId();
    }

    public boolean hasId() {
        // Zero and negative ids both count as absent.
        return getId() > 0;
    }

    public boolean hasPrevious() {
        return stream != null && stream.hasPrevious();
    }

    public boolean is3d() {
        return stream != null && stream.is3d();
    }

    /**
     * Returns null when there is no previous item. The new config is in id mode and keeps compat
     * and forgetful, but not restart, title or position, which starts again at -1.
     */
    public PlayerConfig getPrevious() {
        PlayerConfig previous = null;
        if (hasPrevious()) {
            previous = new Builder().id(stream.getPrevious())
                    .compat(compat)
                    .forgetful(forgetful)
                    .build();
            // Only external advert info is carried over. It is rebuilt afresh from its URI, or
            // from its advert list when there is no URI. Otherwise build has already given the new
            // config a default AdvertInfo.
            if (advertInfo.isExternal()) {
                if (advertInfo.getUri() == null) {
                    if (advertInfo.getAdverts() != null) {
                        AdvertInfo newInfo = AdvertInfo.fromExternalAdlist(advertInfo.getAdverts());
                        previous.setAdvertInfo(newInfo);
                    }
                } else {
                    AdvertInfo newInfo = AdvertInfo.fromExternalUri(advertInfo.getUri());
                    previous.setAdvertInfo(newInfo);
                }
            }
        }
        return previous;
    }

    public boolean hasNext() {
        return stream != null && stream.hasNext();
    }

    public PlayerConfig getNext() {
        PlayerConfig next = null;
        if (hasNext()) {
            // Unlike getPrevious, this also carries restart forward, so a restart request applies
            // to each following item in turn.
            next = new Builder().id(stream.getNext())
                                         .compat(compat)
                                         .forgetful(forgetful)
                                         .restart(restart)
                                         .build();
            // Uses the same external advert carry-over as getPrevious.
            if (advertInfo.isExternal()) {
                if (advertInfo.getUri() == null) {
                    if (advertInfo.getAdverts() != null) {
                        AdvertInfo newInfo = AdvertInfo.fromExternalAdlist(advertInfo.getAdverts());
                        next.setAdvertInfo(newInfo);
                    }
                } else {
                    AdvertInfo newInfo = AdvertInfo.fromExternalUri(advertInfo.getUri());
                    next.setAdvertInfo(newInfo);
                }
            }
        }
        return next;
    }

    public boolean isLive() {
        return stream != null && stream.isLive();
    }

    public boolean isTv() {
        // Only Builder.tv sets this mode, and getMediaUri returns null in it.
        return mode == MODE_TV_ID;
    }

    public boolean isTrailer() {
        return trailer;
    }

    public boolean hasPosition() {
        return position > 0;
    }

    public long getPosition() {
        return position;
    }

    public void setPosition(long position) {
        this.position = position;
    }

    /**
     * A one-way flag: nothing here clears it, and it survives parcelling.
     */
    public void markEnded() {
        this.ended = true;
    }

    public boolean isEnded() {
        return ended;
    }

    public AdvertInfo getAdvertInfo() {
        return advertInfo;
    }

    public void setAdvertInfo(AdvertInfo info) {
        advertInfo = info;
    }

    public WatchStatInfo getWatchInfo() {
        return watchInfo;
    }

    public void setWatchInfo(WatchStatInfo info) {
        watchInfo = info;
    }

    public boolean isForgetful() {
        return forgetful;
    }

    public boolean isRestart() {
        return restart;
    }

    public boolean isCompatibilityMode() {
        return compat;
    }

    public List<AudioTrack> getAudioTracks() {
        // Returns a fresh empty list when there is no stream, so callers can iterate without a
        // null check; adding to that list does not affect the config.
        return stream == null ? new ArrayList<>() : stream.getAudioTracks();

    }

    public List<Bitrate> getBitrates() {
        return stream == null ? new ArrayList<>() : stream.getBitrates();
    }

    public List<Subtitle> getSubtitles() {
        return stream == null ? new ArrayList<>() : stream.getSubtitles();
    }

    /**
     * Matches on each track's own getIndex value, not its position in the list. It returns the
     * first match, or null when nothing matches or there is no stream.
     */
    public AudioTrack findAudioTrackByIndex(int audioTrackIndex) {
        if (stream != null) {
            List<AudioTrack> tracks = stream.getAudioTracks();
            for (AudioTrack track: tracks){
                if (track.getIndex() == audioTrackIndex){
                    return track;
                }
            }
        }
        return null;
    }

    public VideoStream getStream() {
        return stream;
    }

    /**
     * This and the other select methods delegate to the stream and do nothing without one.
     */
    public void selectAudioTrackByIndex(int audioTrackIndex) {
        if (stream != null) {
            stream.selectAudioTrackByIndex(audioTrackIndex);
        }
    }

    public void selectBitrateByResolution(int resolution) {
        if (stream != null) {
            stream.selectBitrateByResolution(resolution);
        }
    }

    public int getActiveBitrateResolution() {
        // 0 stands for no stream.
        return stream == null ? 0 : stream.getActiveBitrateResolution();
    }

    public void selectSubtitleByIndex(int subtitleIndex) {
        if (stream != null) {
            stream.selectSubtitleByIndex(subtitleIndex);
        }
    }

    /**
     * fromBundle reverses this and returns null when the bundle has no entry under the key.
     */
    public Bundle asBundle() {
        Bundle bundle = new Bundle();
        bundle.putParcelable(EXTRA_PLAYER_CONFIG, this);
        return bundle;
    }

    public static PlayerConfig fromBundle(Bundle bundle) {
        return bundle.getParcelable(EXTRA_PLAYER_CONFIG);
    }

    @Override
    public String toString() {
        // Uses getId and getMediaUri rather than the raw fields, so a stream-mode config shows the
        // stream's id and URI; a missing title prints as null.
        return "PlayerConfig {id = " + getId() + ", title = '" + getTitle() + "', media = '" + getMediaUri() + "'}";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The field order here is the wire format: the Parcel constructor must read the same
        // fields in the same order. Booleans go out as 1 or 0.
        dest.writeInt(mode);
        dest.writeString(url);
        dest.writeInt(id);
        dest.writeString(title);
        dest.writeParcelable(stream, flags);
        dest.writeLong(position);
        dest.writeInt(ended ? 1 : 0);
        dest.writeInt(trailer ? 1: 0);
        dest.writeParcelable(advertInfo, flags);
        dest.writeParcelable(watchInfo, flags);
        dest.writeInt(forgetful ? 1 : 0);
        dest.writeInt(restart ? 1 : 0);
        dest.writeInt(compat ? 1 : 0);
    }

    /**
     * Reads in exactly the order writeToParcel writes, and any positive int reads back as true.
     */
    private PlayerConfig(Parcel in) {
        mode = in.readInt();
        url = in.readString();
        id = in.readInt();
        title = in.readString();
        stream = in.readParcelable(VideoStream.class.getClassLoader());
        position = in.readLong();
        ended = in.readInt() > 0;
        trailer = in.readInt() > 0;
        advertInfo = in.readParcelable(AdvertInfo.class.getClassLoader());
        watchInfo = in.readParcelable(WatchStatInfo.class.getClassLoader());
        forgetful = in.readInt() > 0;
        restart = in.readInt() > 0;
        compat = in.readInt() > 0;
    }

    /**
     * Android uses this to rebuild configs from a Parcel, including the getParcelable call in
     * fromBundle.
     */
    public static final Creator<PlayerConfig> CREATOR = new Creator<PlayerConfig>() {
        @Override
        public PlayerConfig createFromParcel(Parcel in) {
            return new PlayerConfig(in);
        }

        @Override
        public PlayerConfig[] newArray(int size) {
            return new PlayerConfig[size];
        }
    };

    /**
     * Fields left unset keep Java defaults, except position, which starts at -1 so a built config
     * has no position unless one is given. Watch info and the ended flag are never set here.
     */
    public static class Builder {
        private int mode;
        private int id;
        private String url;
        private VideoStream stream;
        private String title;
        private boolean trailer;
        private long position = -1;
        private AdvertInfo advertInfo;
        private boolean forgetful;
        private boolean restart;
        private boolean compat;

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public Builder trailer() {
            this.trailer = true;
            return this;
        }

        public Builder trailer(boolean trailer) {
            this.trailer = trailer;
            return this;
        }

        public Builder id(int id) {
            this.mode = MODE_VOD_ID;
            this.id = id;
            return this;
        }

        public Builder stream(VideoStream stream) {
            // stream must be non-null because its title is read at once. The call also replaces
            // any title or advert info set earlier, so call title or adlist after it to override
            // them.
            this.mode = MODE_VOD;
            this.stream = stream;
            this.title = stream.getTitle();
            this.advertInfo = AdvertInfo.fromStream(stream);
            return this;
        }

        public Builder media(String url) {
            this.mode = MODE_URI;
            this.url = url;
            return this;
        }

        public Builder tv() {
            // Changes only the mode and keeps any id, URL or stream already set; a later id,
            // stream or media call switches the mode again.
            this.mode = MODE_TV_ID;
            return this;
        }

        public Builder position(long position) {
            this.position = position;
            return this;
        }

        public Builder adlist(String uri) {
            this.advertInfo = AdvertInfo.fromExternalUri(uri);
            return this;
        }

        public Builder adlist(List<Advert> adlist) {
            this.advertInfo = AdvertInfo.fromExternalAdlist(adlist);
            return this;
        }

        public Builder disableAdvertising() {
            // Turns adverts off by supplying an empty external advert list rather than leaving
            // advertInfo unset.
            this.advertInfo = AdvertInfo.fromExternalAdlist(new ArrayList<>());
            return this;
        }

        public Builder forgetful(boolean forgetful) {
            this.forgetful = forgetful;
            return this;
        }

        public Builder restart() {
            this.restart = true;
            return this;
        }

        public Builder restart(boolean restart) {
            this.restart = restart;
            return this;
        }

        public Builder compat(boolean compat) {
            this.compat = compat;
            return this;
        }

        public PlayerConfig build() {
            PlayerConfig config = new PlayerConfig();
            config.mode = mode;
            config.id = id;
            config.url = url;
            config.stream = stream;
            config.title = title;
            config.trailer = trailer;
            config.position = position;
            // A missing advert info becomes a default AdvertInfo, so isAdvertReady and the
            // neighbour lookups can call it without a null check.
            config.advertInfo = advertInfo == null ? new AdvertInfo() : advertInfo;
            config.forgetful = forgetful;
            config.restart = restart;
            config.compat = compat;
            return config;
        }
    }
}
