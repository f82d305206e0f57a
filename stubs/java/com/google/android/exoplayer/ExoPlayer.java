/*
 * Stand-in for ExoPlayer r1 (com.google.android.exoplayer.ExoPlayer), not the library. Supports Factory.newInstance,
 * addListener, prepare, sendMessage/blockingSendMessage, seekTo, setPlayWhenReady/getPlayWhenReady,
 * getCurrentPosition, getDuration, getBufferedPercentage and release. Nothing is decoded: prepare opens the renderers'
 * sample sources on a loading thread (a failure is reported to onPlayerError), then the player goes PREPARING ->
 * BUFFERING -> READY (after minBufferMs, also after each seek) and, while READY with playWhenReady, the position
 * follows SystemClock.elapsedRealtime() up to STATE_ENDED. Listeners are told on the main looper through a Handler.
 */
package com.google.android.exoplayer;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ExoPlayer {

    public static final int STATE_IDLE = 1;
    public static final int STATE_PREPARING = 2;
    public static final int STATE_BUFFERING = 3;
    public static final int STATE_READY = 4;
    public static final int STATE_ENDED = 5;

    public static final long UNKNOWN_TIME = -1;

    public interface Listener {
        void onPlayerStateChanged(boolean playWhenReady, int playbackState);

        void onPlayWhenReadyCommitted();

        void onPlayerError(ExoPlaybackException error);
    }

    public interface ExoPlayerComponent {
        void handleMessage(int messageType, Object message) throws ExoPlaybackException;
    }

    public static final class Factory {
        private Factory() {
        }

        /**
         * Only minBufferMs is kept: rendererCount and minRebufferMs are ignored, unlike the
         * library, which sizes the player for rendererCount renderers and waits minRebufferMs
         * after a rebuffer; this stub waits minBufferMs after every seek as well.
         */
        public static ExoPlayer newInstance(int rendererCount, int minBufferMs, int minRebufferMs) {
            return new ExoPlayer(minBufferMs);
        }
    }

    private final int mMinBufferMs;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<Listener> mListeners = new CopyOnWriteArrayList<>();
    private final Runnable mBufferedRunnable = this::onBuffered;
    private final Runnable mEndedRunnable = this::onEnded;

    private TrackRenderer[] mRenderers = new TrackRenderer[0];
    private int mState = STATE_IDLE;
    private boolean mPlayWhenReady;
    private boolean mReleased;
    private long mDurationMs = UNKNOWN_TIME;
    // position at the moment mAnchorMs (elapsedRealtime) was taken
    private long mPositionMs;
    private long mAnchorMs;

    private ExoPlayer(int minBufferMs) {
        mMinBufferMs = minBufferMs;
    }

    public void addListener(Listener listener) {
        mListeners.add(listener);
    }

    public void prepare(final TrackRenderer... renderers) {
        mRenderers = renderers;
        setState(STATE_PREPARING, mPlayWhenReady);
        new Thread(() -> load(renderers), "ExoPlayer:Loader").start();
    }

    public void sendMessage(ExoPlayerComponent component, int messageType, Object message) {
        // Messages are run on the main looper here, unlike the library, which delivers sendMessage
        // on its own playback thread.
        mHandler.post(() -> {
            if (!mReleased) {
                deliver(component, messageType, message);
            }
        });
    }

    public void blockingSendMessage(ExoPlayerComponent component, int messageType, Object message) {
        // The component is called at once on the calling thread, unlike the library, which hands
        // the message to its playback thread and blocks the caller until it has been handled.
        deliver(component, messageType, message);
    }

    public void seekTo(long positionMs) {
        mPositionMs = mDurationMs == UNKNOWN_TIME ? positionMs : Math.min(positionMs, mDurationMs);
        mAnchorMs = SystemClock.elapsedRealtime();
        if (mState != STATE_IDLE && mState != STATE_PREPARING) {
            startBuffering();
        }
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        setState(mState, playWhenReady);
    }

    public boolean getPlayWhenReady() {
        return mPlayWhenReady;
    }

    public long getCurrentPosition() {
        long position = mPositionMs;
        if (isAdvancing()) {
            position += SystemClock.elapsedRealtime() - mAnchorMs;
        }
        return mDurationMs == UNKNOWN_TIME ? position : Math.min(position, mDurationMs);
    }

    public long getDuration() {
        return mDurationMs;
    }

    /**
     * Once READY the stand-in counts minBufferMs ahead of the position as buffered.
     */
    public int getBufferedPercentage() {
        if (mDurationMs <= 0) {
            return 0;
        }
        long buffered = getCurrentPosition() + (mState == STATE_READY || mState == STATE_ENDED ? mMinBufferMs : 0);
        return (int) Math.min(100, buffered * 100 / mDurationMs);
    }

    /**
     * Only flags the player and drops pending callbacks and listeners, unlike the library, whose
     * release also shuts down its playback thread and the renderers; a loader thread that is still
     * running only finds the flag when it posts its result.
     */
    public void release() {
        mReleased = true;
        mHandler.removeCallbacksAndMessages(null);
        mListeners.clear();
        mState = STATE_IDLE;
    }

    // internal ------------------------------------------------------------------------------------

    private boolean isAdvancing() {
        return mState == STATE_READY && mPlayWhenReady;
    }

    // loading thread: every distinct sample source is opened once, the longest known duration wins
    private void load(TrackRenderer[] renderers) {
        try {
            long duration = UNKNOWN_TIME;
            List<SampleSource> sources = new ArrayList<>();
            for (TrackRenderer renderer : renderers) {
                if (!sources.contains(renderer.source)) {
                    sources.add(renderer.source);
                    duration = Math.max(duration, renderer.source.prepare());
                }
            }
            long durationMs = duration;
            mHandler.post(() -> onPrepared(durationMs));
        } catch (IOException e) {
            mHandler.post(() -> onError(new ExoPlaybackException(e)));
        }
    }

    private void onPrepared(long durationMs) {
        if (mReleased) {
            return;
        }
        mDurationMs = durationMs;
        startBuffering();
    }

    private void startBuffering() {
        mHandler.removeCallbacks(mBufferedRunnable);
        setState(STATE_BUFFERING, mPlayWhenReady);
        mHandler.postDelayed(mBufferedRunnable, mMinBufferMs);
    }

    private void onBuffered() {
        setState(STATE_READY, mPlayWhenReady);
        for (TrackRenderer renderer : mRenderers) {
            renderer.onReady();
        }
    }

    private void onEnded() {
        setState(STATE_ENDED, mPlayWhenReady);
    }

    private void onError(ExoPlaybackException e) {
        if (mReleased) {
            return;
        }
        mHandler.removeCallbacks(mBufferedRunnable);
        setState(STATE_IDLE, mPlayWhenReady);
        mHandler.post(() -> {
            for (Listener listener : mListeners) {
                listener.onPlayerError(e);
            }
        });
    }

    private void deliver(ExoPlayerComponent component, int messageType, Object message) {
        try {
            component.handleMessage(messageType, message);
        } catch (ExoPlaybackException e) {
            onError(e);
        }
    }

    /**
     * Freezes the position at the old state, switches, schedules the end while playing a known duration and tells
     * the listeners about a change.
     */
    private void setState(int state, boolean playWhenReady) {
        mPositionMs = getCurrentPosition();
        mAnchorMs = SystemClock.elapsedRealtime();
        boolean changed = state != mState || playWhenReady != mPlayWhenReady;
        boolean committed = playWhenReady != mPlayWhenReady;
        mState = state;
        mPlayWhenReady = playWhenReady;
        mHandler.removeCallbacks(mEndedRunnable);
        if (isAdvancing() && mDurationMs != UNKNOWN_TIME) {
            mHandler.postDelayed(mEndedRunnable, mDurationMs - mPositionMs);
        }
        if (changed) {
            mHandler.post(() -> {
                for (Listener listener : mListeners) {
                    listener.onPlayerStateChanged(playWhenReady, state);
                    if (committed) {
                        listener.onPlayWhenReadyCommitted();
                    }
                }
            });
        }
    }
}
