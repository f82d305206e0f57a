/*
 * Models one playable video stream. It is built from a JSON object, from a Parcel or by the two
 * direct constructors, and it carries neighbour ids, feature flags, URLs and lists of audio
 * tracks, bitrates and subtitles. Selection methods set active flags inside the track, bitrate and
 * subtitle objects, and choosing an audio track also rewrites the audio segment of the media URL.
 * toJson writes back the keys the JSON constructor reads, and writeToParcel writes fields in the
 * exact order the Parcel constructor reads them.
 */
package net.obretro.api.model;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.obretro.api.ModelUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoStream implements Parcelable {

    /**
     * Sample HLS stream used as the media URL of placeholder streams.
     */
    public static final String APPLE_HLS_BIP_BOP = "https://devimages.apple.com.edgekey.net/streaming/examples/bipbop_16x9/bipbop_16x9_variant.m3u8";

    /**
     * Resolution meaning no fixed bitrate: selectBitrateByResolution accepts it even when nothing
     * matches, and getActiveBitrateResolution returns it when no bitrate is active.
     */
    public static final int AUTO_BITRATE_RESOLUTION = 0;

    /**
     * Subtitle index that switches every subtitle off without selectSubtitleByIndex raising an
     * error.
     */
    public static final int DISABLED_SUBTITLE_INDEX = -1;

    public static final String EXTRA_BITRATE = "extra_bitrate";

    private final int id;

    private final String title;

    /**
     * Id of the previous stream, or -1 when there is none; hasPrevious and toJson both test for
     * -1, and the next id follows the same rule.
     */
    private final int prev;

    private final int next;

    private final boolean isEmbed;

    private final boolean isTv;

    private final boolean isLive;

    private final boolean isUhd;

    private final boolean is3d;

    private final boolean isDrm;

    /**
     * Not final because setUrl and audio track selection rewrite it after construction.
     */
    private String mediaUrl;

    private final String licenseServerUrl;

    private final String advertUrl;

    private final String watchStatUrl;

    private final List<AudioTrack> audioTracks = new ArrayList<>();

    private final List<Bitrate> bitrates = new ArrayList<>();

    /**
     * Every parsed subtitle, kept unfiltered so that toJson and the parcel carry the full server
     * data.
     */
    private final List<Subtitle> rawSubtitles = new ArrayList<>();

    /**
     * Copy of rawSubtitles with unsupported types removed; callers see this list, and subtitle
     * selection works on it.
     */
    private final List<Subtitle> subtitles = new ArrayList<>();

    /**
     * Placeholder for a live TV stream: neighbour ids are -1, only the live and TV flags are on,
     * and the media URL is the sample HLS stream.
     */
    private VideoStream(int id, String title) {
        this.id = id;
        this.title = title;
        this.prev = -1;
        this.next = -1;
        this.isLive = true;
        this.isTv = true;
        this.isEmbed = false;
        this.isUhd = false;
        this.is3d = false;
        this.isDrm = false;
        this.mediaUrl = APPLE_HLS_BIP_BOP;
        this.licenseServerUrl = null;
        this.advertUrl = null;
        this.watchStatUrl = null;
    }

    /**
     * Plain on-demand stream for a given URL, with no tracks, bitrates or subtitles, and null for
     * the other URLs.
     */
    public VideoStream(int id, String title, String src) {
        this.id = id;
        this.title = title;
        this.prev = -1;
        this.next = -1;
        this.isLive = false;
        this.isTv = false;
        this.isEmbed = false;
        this.isUhd = false;
        this.is3d = false;
        this.isDrm = false;
        this.mediaUrl = src;
        this.licenseServerUrl = null;
        this.advertUrl = null;
        this.watchStatUrl = null;
    }

    /**
     * Reads fields in the exact order writeToParcel writes them, and any positive int counts as
     * true. Both subtitle lists come back as written, so no filtering runs again here.
     */
    private VideoStream(Parcel in) {
        id = in.readInt();
        title = in.readString();
        prev = in.readInt();
        next = in.readInt();
        isLive = in.readInt() > 0;
        isTv = in.readInt() > 0;
        isEmbed = in.readInt() > 0;
        isUhd = in.readInt() > 0;
        is3d = in.readInt() > 0;
        isDrm = in.readInt() > 0;
        mediaUrl = in.readString();
        licenseServerUrl = in.readString();
        advertUrl = in.readString();
        watchStatUrl = in.readString();
        in.readTypedList(audioTracks, AudioTrack.CREATOR);
        in.readTypedList(bitrates, Bitrate.CREATOR);
        in.readTypedList(rawSubtitles, Subtitle.CREATOR);
        in.readTypedList(subtitles, Subtitle.CREATOR);
    }

    /**
     * Missing keys fall back to defaults: 0 for the id, -1 for prev and next, false for flags and
     * an empty string for text. The URL fields are therefore empty here, not null.
     */
    public VideoStream(JSONObject input) throws JSONException {
        id = input.optInt("video_id");
        title = input.optString("title");
        prev = input.optInt("prev", -1);
        next = input.optInt("next", -1);
        isLive = input.optBoolean("is_live");
        isTv = input.optBoolean("is_tv");
        isEmbed = input.optBoolean("is_embed");
        isUhd = input.optBoolean("is_uhd");
        is3d = input.optBoolean("is_3d");
        isDrm = input.optBoolean("is_wvdrm");
        mediaUrl = input.optString("src");
        licenseServerUrl = input.optString("wvls");
        advertUrl = input.optString("advert_url");
        watchStatUrl = input.optString("start_session_url");
        ModelUtils.parseList(input.optJSONArray("audio_tracks"), audioTracks, AudioTrack.CREATOR);
        ModelUtils.parseList(input.optJSONArray("bitrates"), bitrates, Bitrate.CREATOR);
        ModelUtils.parseList(input.optJSONArray("subtitles"), rawSubtitles, Subtitle.CREATOR);
        // Bitrates are put in ascending resolution order before any caller sees them.
        sortBitrates(bitrates);
        // The filtered list starts as a copy so that rawSubtitles keeps every entry.
        subtitles.addAll(rawSubtitles);
        filterOutUnsupportedSubtitles(subtitles);
    }

    public static VideoStream createPlaceholderStream(int id, String title) {
        return new VideoStream(id, title);
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return mediaUrl;
    }

    /**
     * After the URL changes, the active audio track, if there is one, is written into the new
     * URL's audio segment, so the chosen track survives a URL change.
     */
    public void setUrl(String url) {
        mediaUrl = url;
        applyAudioTrackSelection();
    }

    /**
     * Returns null for a null or empty URL instead of parsing it.
     */
    public Uri getUri() {
        if (TextUtils.isEmpty(mediaUrl))
            return null;
        else
            return Uri.parse(mediaUrl);
    }

    public int getPrevious() {
        return prev;
    }

    public boolean hasPrevious() {
        return prev != -1;
    }

    public int getNext() {
        return next;
    }

    public boolean hasNext() {
        return next != -1;
    }

    public boolean isEmbed() {
        return isEmbed;
    }

    public boolean isTv() {
        return isTv;
    }

    public boolean isLive() {
        return isLive;
    }

    public boolean is3d() {
        return is3d;
    }

    public boolean isDrm() {
        return isDrm;
    }

    public String getAdvertUri() {
        return advertUrl;
    }

    public boolean hasAdvertUri() {
        return !TextUtils.isEmpty(advertUrl);
    }

    public String getWatchStatUrl() {
        return watchStatUrl;
    }

    public boolean hasWatchStatUrl() {
        return !TextUtils.isEmpty(watchStatUrl);
    }

    public List<AudioTrack> getAudioTracks() {
        return audioTracks;
    }

    public List<Bitrate> getBitrates() {
        return bitrates;
    }

    public List<Subtitle> getSubtitles() {
        return subtitles;
    }

    /**
     * Marks every track with the given index active and all others inactive, then rewrites the
     * media URL for the match. If no track matches, all tracks are left inactive, the URL is
     * unchanged and IllegalStateException is thrown.
     */
    public void selectAudioTrackByIndex(int audioTrackIndex) {
        AudioTrack active = null;
        for (AudioTrack track : audioTracks) {
            if (track.getIndex() == audioTrackIndex) {
                track.setActive(true);
                active = track;
            } else {
                track.setActive(false);
            }
        }
        if (active == null)
            throw new IllegalStateException(
                    "Unknown audio track index: " + audioTrackIndex);
        applyAudioTrackSelection(active);
    }

    /**
     * Reapplies the first active track to the current URL; with no active track the URL stays as
     * it is.
     */
    private void applyAudioTrackSelection() {
        AudioTrack active = null;
        for (AudioTrack track : audioTracks) {
            if (track.isActive()) {
                active = track;
                break;
            }
        }
        if (active != null)
            applyAudioTrackSelection(active);
    }

    /**
     * Replaces the first "/a/<digits>/" segment, matching the letter in either case, with the
     * track index. Example: for index 3, .../A/1/playlist.m3u8 becomes .../a/3/playlist.m3u8. A
     * URL without such a segment is left unchanged.
     */
    private void applyAudioTrackSelection(AudioTrack track) {
        if (!TextUtils.isEmpty(mediaUrl))
            mediaUrl = mediaUrl.replaceFirst("/(?i)[a]/\\d+/", "/a/" + track.getIndex() + "/");
    }

    /**
     * Activates every bitrate with the given resolution and deactivates the rest. Passing
     * AUTO_BITRATE_RESOLUTION with no match leaves all of them inactive, which reads back as
     * automatic. Any other unknown resolution throws after the flags have already been cleared.
     */
    public void selectBitrateByResolution(int resolution) {
        boolean success = false;
        for (Bitrate bitrate : bitrates) {
            if (bitrate.getResolution() == resolution) {
                bitrate.setActive(true);
                success = true;
            } else {
                bitrate.setActive(false);
            }
        }
        if (!success && resolution != AUTO_BITRATE_RESOLUTION) {
            throw new IllegalStateException(
                    "Unknown bitrate resolution: " + resolution);
        }
    }

    /**
     * Same pattern for subtitles, over the filtered list only, with DISABLED_SUBTITLE_INDEX as the
     * one value allowed to match nothing.
     */
    public void selectSubtitleByIndex(int subtitleIndex) {
        boolean success = false;
        for (Subtitle subtitle : subtitles) {
            if (subtitle.getIndex() == subtitleIndex) {
                subtitle.setActive(true);
                success = true;
            } else {
                subtitle.setActive(false);
            }
        }
        if (!success && subtitleIndex != DISABLED_SUBTITLE_INDEX) {
            throw new IllegalStateException(
                    "Unknown subtitle index: " + subtitleIndex);
        }
    }

    /**
     * Returns the resolution of the first active bitrate in sorted order, or
     * AUTO_BITRATE_RESOLUTION when none is active.
     */
    public int getActiveBitrateResolution() {
        int resolution = AUTO_BITRATE_RESOLUTION;
        for (Bitrate bitrate : bitrates) {
            if (bitrate.isActive()) {
                resolution = bitrate.getResolution();
                break;
            }
        }
        return resolution;
    }

    /**
     * Builds the object without a "data" wrapper, the same shape the JSON constructor reads, so
     * passing the result straight to that constructor rebuilds the stream's fields;
     * CREATOR.createFromJSON needs the wrapper.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("video_id", id);
        json.put("title", title);
        // prev and next are written only when set, because the reader's default of -1 restores
        // them.
        if (hasPrevious())
            json.put("prev", prev);
        if (hasNext())
            json.put("next", next);
        json.put("is_live", isLive);
        json.put("is_tv", isTv);
        json.put("is_embed", isEmbed);
        json.put("is_uhd", isUhd);
        json.put("is_3d", is3d);
        json.put("is_wvdrm", isDrm);
        json.put("src", mediaUrl);
        // Null URLs, as the direct constructors leave them, drop their key from the object, and
        // the reader then yields an empty string.
        json.put("wvls", licenseServerUrl);
        json.put("advert_url", advertUrl);
        json.put("start_session_url", watchStatUrl);

        if (!audioTracks.isEmpty()) {
            JSONArray jsonAudioTracks = new JSONArray();
            for (AudioTrack audioTrack : audioTracks) {
                JSONObject jsonAudioTrack = audioTrack.toJson();
                jsonAudioTracks.put(jsonAudioTrack);
            }
            json.put("audio_tracks", jsonAudioTracks);
        }

        // The unfiltered subtitles are written so that a later parse filters them again instead of
        // losing entries.
        if (!rawSubtitles.isEmpty()) {
            JSONArray jsonSubtitles = new JSONArray();
            for (Subtitle subtitle : rawSubtitles) {
                JSONObject jsonSubtitle = subtitle.toJson();
                jsonSubtitles.put(jsonSubtitle);
            }
            json.put("subtitles", jsonSubtitles);
        }

        if (!bitrates.isEmpty()) {
            JSONArray jsonBitrates = new JSONArray();
            for (Bitrate bitrate : bitrates) {
                JSONObject jsonBitrate = bitrate.toJson();
                jsonBitrates.put(jsonBitrate);
            }
            json.put("bitrates", jsonBitrates);
        }
        return json;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(title);
        dest.writeInt(prev);
        dest.writeInt(next);
        dest.writeInt(isLive ? 1 : 0);
        dest.writeInt(isTv ? 1 : 0);
        dest.writeInt(isEmbed ? 1 : 0);
        dest.writeInt(isUhd ? 1 : 0);
        dest.writeInt(is3d ? 1 : 0);
        dest.writeInt(isDrm ? 1 : 0);
        dest.writeString(mediaUrl);
        dest.writeString(licenseServerUrl);
        dest.writeString(advertUrl);
        dest.writeString(watchStatUrl);
        dest.writeTypedList(audioTracks);
        dest.writeTypedList(bitrates);
        dest.writeTypedList(rawSubtitles);
        dest.writeTypedList(subtitles);
    }

    /**
     * Parcel factory plus a JSON factory that reads the stream from the response's "data" object;
     * getJSONObject throws JSONException when that key is missing.
     */
    public static final ModelUtils.JsonCreator<VideoStream> CREATOR
            = new ModelUtils.JsonCreator<VideoStream>() {
        @Override
        public VideoStream createFromParcel(Parcel in) {
            return new VideoStream(in);
        }

        @Override
        public VideoStream[] newArray(int size) {
            return new VideoStream[size];
        }

        @Override
        public VideoStream createFromJSON(JSONObject in) throws JSONException {
            return new VideoStream(in.getJSONObject("data"));
        }
    };

    // Keeps only subtitles of type 1, the one supported type.
    private static void filterOutUnsupportedSubtitles(List<Subtitle> subtitles) {
        // The index advances only when an entry is kept, because a removal shifts the next entry
        // into position i. Example: for [srt, other, srt], i stays at 1 after the removal, the
        // second srt is then checked there, and two entries remain.
        int i = 0;
        while (i < subtitles.size()) {
            Subtitle subtitle = subtitles.get(i);
            if (subtitle.getType() != Subtitle.SUBTITLE_TYPE_SRT) {
                subtitles.remove(i);
            } else {
                i++;
            }
        }
    }

    /**
     * Sorts ascending by subtracting resolutions: 720 against 360 gives a positive result, so 360
     * comes first.
     */
    private static Comparator<Bitrate> sBitrateComparator = new Comparator<Bitrate>() {
        @Override
        public int compare(Bitrate lhs, Bitrate rhs) {
            return lhs.getResolution() - rhs.getResolution();
        }
    };

    private static void sortBitrates(List<Bitrate> bitrates) {
        Collections.sort(bitrates, sBitrateComparator);
    }
}
