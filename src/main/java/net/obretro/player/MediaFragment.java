/*
 * Base fragment for playback screens that turns system audio inputs into overridable hooks.
 * onCreate builds the main-thread handler, audio manager, media-button receiver name and headset
 * helper. onResume registers the helper, the media-button receiver and the default EventBus, and
 * onPause undoes all three, so key and headset events arrive only while resumed. Audio-focus
 * changes and PlaybackStateEvent key events go to empty protected hooks that subclasses override.
 * The playback listener comes from the host activity when it provides one, otherwise from a shared
 * fallback.
 */
package net.obretro.player;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.SurfaceHolder;

import de.greenrobot.event.EventBus;

import net.obretro.player.events.PlaybackStateEvent;
import net.obretro.player.utils.HeadsetPlugStateHelper;
import net.obretro.player.utils.Utils;

public abstract class MediaFragment extends Fragment implements SurfaceHolder.Callback,
        AudioManager.OnAudioFocusChangeListener, HeadsetPlugStateHelper.HeadsetPlugStateListener{

    /**
     * Shared fallback listener, held before attach, after detach and when the host activity does
     * not provide one.
     */
    protected static final PlaybackListener sDummyListener = new SimplePlaybackListener();

    private AudioManager mAudioManager;
    private ComponentName mRemoteControlReceiverComponent;
    private HeadsetPlugStateHelper mHeadsetPlugStateHelper;
    private boolean mIsHdEnabled;
    private PlaybackListener mListener = sDummyListener;
    private Handler mMainHandler;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Only activities implementing the provider interface supply a listener; otherwise the
        // fallback from the field initializer stays.
        if (activity instanceof PlaybackListener.PlaybackListenerProvider) {
            mListener = ((PlaybackListener.PlaybackListenerProvider) activity).getPlaybackListener();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Back to the fallback so no listener from the detached activity is kept.
        mListener = sDummyListener;
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Context applicationContext = getActivity().getApplicationContext();
        // Computed once per fragment creation and only read through isHdEnabled.
        mIsHdEnabled = Utils.isDeviceHdEnabled(applicationContext);

        // Bound to the main looper, so work posted through getMainHandler runs on the UI thread.
        mMainHandler = new Handler(getActivity().getMainLooper());
        mAudioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
        // Names RemoteControlReceiver in this app's package; it is registered for media buttons
        // only between onResume and onPause.
        mRemoteControlReceiverComponent = new ComponentName(getActivity().getPackageName(),
                RemoteControlReceiver.class.getCanonicalName());
        // This fragment is the helper's listener, so unplug events reach onHeadsetUnplugged.
        mHeadsetPlugStateHelper = new HeadsetPlugStateHelper(getActivity(), this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // A null token removes every pending callback and message, so nothing posted runs after
        // destroy; from here getMainHandler returns null.
        mMainHandler.removeCallbacksAndMessages(null);
        mMainHandler = null;
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onResume() {
        super.onResume();

        // Each register here is paired with an unregister in onPause; keep the two balanced.
        mHeadsetPlugStateHelper.register();
        mAudioManager.registerMediaButtonEventReceiver(mRemoteControlReceiverComponent);
        // Registration lets onEvent receive PlaybackStateEvent posts.
        EventBus.getDefault().register(this);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onPause() {
        super.onPause();

        mHeadsetPlugStateHelper.unregister();
        mAudioManager.unregisterMediaButtonEventReceiver(mRemoteControlReceiverComponent);
        EventBus.getDefault().unregister(this);
    }

    /**
     * Returns null before onCreate and after onDestroy.
     */
    public Handler getMainHandler() {
        return mMainHandler;
    }

    protected PlaybackListener getPlaybackListener() {
        return mListener;
    }

    public boolean isHdEnabled() {
        return mIsHdEnabled;
    }

    /**
     * Left empty so subclasses need not override it; surfaceCreated and surfaceDestroyed remain
     * for them to implement.
     */
    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
    }

    protected AudioManager getAudioManager() {
        return mAudioManager;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Permanent and transient loss share one hook; any other focus code, such as a loss where
        // ducking is allowed, is ignored.
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                onAudioFocusGained();
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                onAudioFocusLost();
                break;
        }
    }

    protected void onAudioFocusGained() {

    }

    protected void onAudioFocusLost() {

    }

    @Override
    public void onHeadsetUnplugged() {
        // do nothing
    }

    protected void onMediaPlayKeyPressed() {
        // do nothing by default
    }

    protected void onMediaPauseKeyPressed() {
        // do nothing by default
    }

    protected void onMediaPlayPauseKeyPressed() {
        // do nothing by default
    }

    protected void onMediaPreviousKeyPressed() {
        // do nothing by default
    }

    protected void onMediaNextKeyPressed() {
        // do nothing by default
    }

    public void onEvent(PlaybackStateEvent event) {
        // Events that do not carry a key event are ignored here.
        if (event.isKeyEvent()) {
            handleKeyEvent(event.keyEvent);
        }
    }

    private void handleKeyEvent(KeyEvent event) {
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                onMediaPlayKeyPressed();
                break;
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                onMediaPauseKeyPressed();
                break;
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            // A wired headset button press arrives as KEYCODE_HEADSETHOOK and is handled as a
            // play/pause toggle.
            case KeyEvent.KEYCODE_HEADSETHOOK:
                onMediaPlayPauseKeyPressed();
                break;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                onMediaPreviousKeyPressed();
                // Only the previous key also notifies the playback listener, after the subclass
                // hook runs.
                getPlaybackListener().onPlaybackPrevious();
                break;
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                onMediaNextKeyPressed();
                break;
        }
    }

}
