/*
 * Turns player and TV lifecycle events into analytics events in the VideoPlayer category. Each
 * public hook picks an Analytics.Action and a label taken from the config, then goes through
 * send(), so a subclass can override send() to change how every event is delivered. Most events
 * are labelled with the title, errors with the media URI and quality or audio-track changes with
 * the numeric id. A null config gives a null label rather than an exception. Audio-track changes
 * also send a second event outside the category.
 */
package net.obretro.player.utils;

import net.obretro.api.model.AudioTrack;
import net.obretro.player.PlayerConfig;
import net.obretro.player.TvConfig;
import net.obretro.utils.Analytics;

public class AnalyticsHelper {
    protected final static boolean DEBUG = false;
    protected final static String TAG = AnalyticsHelper.class.getSimpleName();

    public void onStart(PlayerConfig config){
        send(Analytics.Action.Start, extractTitle(config));
    }

    public void onPlay(PlayerConfig config){
        send(Analytics.Action.Play, extractTitle(config));
    }

    public void onPause(PlayerConfig config){
        send(Analytics.Action.Pause, extractTitle(config));
    }

    public void onClose(PlayerConfig config){
        send(Analytics.Action.Close, extractTitle(config));
    }

    public void onEnd(PlayerConfig config){
        send(Analytics.Action.End, extractTitle(config));
    }

    /**
     * Errors carry the media URI instead of the title, and a null label when the config has no
     * URI.
     */
    public void onError(PlayerConfig config){
        send(Analytics.Action.Error, extractUrl(config));
    }

    public void onPreviousEpisode(PlayerConfig config) {
        send(Analytics.Action.PreviousEpisode, extractTitle(config));
    }

    public void onNextEpisode(PlayerConfig config) {
        send(Analytics.Action.NextEpisode, extractTitle(config));
    }

    public void onPreviousTvChannel(TvConfig config) {
        send(Analytics.Action.TvPreviousChannel, extractTvTitle(config));
    }

    public void onNextTvChannel(TvConfig config) {
        send(Analytics.Action.TvNextChannel, extractTvTitle(config));
    }

    public void onTvStart(TvConfig config) {
        send(Analytics.Action.TvStart, extractTvTitle(config));
    }

    public void onTvClose(TvConfig config) {
        send(Analytics.Action.TvClose, extractTvTitle(config));
    }

    public void onTvChannels(TvConfig config) {
        send(Analytics.Action.TvChannels, extractTvTitle(config));
    }

    public void onTvSchedule(TvConfig config) {
        send(Analytics.Action.TvSchedule, extractTvTitle(config));
    }

    public void onBitrateChange(PlayerConfig config){
        send(Analytics.Action.QualityChange, extractId(config));
    }

    /**
     * Both tracks are dereferenced without a check, so they must be non-null. For id 42 switching
     * from "en" to "ru", the extra label is "42/en/ru"; with a null config, string concatenation
     * gives "null/en/ru".
     */
    public void onAudioTrackChange(PlayerConfig config, AudioTrack prevAudioTrack, AudioTrack currentAudioTrack) {
        String playerId = extractId(config);
        send(Analytics.Action.AudiotrackChange, playerId);

        String label = playerId + "/"
                + prevAudioTrack.getLanguageCode() + "/"
                + currentAudioTrack.getLanguageCode();
        Analytics.getInstance().sendEvent("track_audio_start", label);
    }

    /**
     * Single path for every categorised event sent by this class.
     */
    protected void send(Analytics.Action act, String label) {
        Analytics.getInstance().sendEvent(Analytics.Category.VideoPlayer, act, label);
    }

    protected static String extractTitle(PlayerConfig config) {
        return config == null ? null : config.getTitle();
    }

    protected static String extractUrl(PlayerConfig config) {
        return config != null && config.hasMediaUri() ? config.getMediaUri().toString() : null;
    }

    protected static String extractTvTitle(TvConfig config) {
        return config == null ? null : config.getTitle();
    }

    /**
     * The int id is turned into text, so id 42 becomes the label "42".
     */
    protected static String extractId(PlayerConfig config) {
        return config == null ? null : Integer.toString(config.getId());
    }
}
