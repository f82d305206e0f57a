/*
 * Builds a slide-in playback settings panel with a quality seek bar, an audio track list, a hidden
 * subtitle list, a favourite toggle, a change-player button and a restart button. newInstance
 * packs the config, live flag and id into arguments, and onCreate turns the config into
 * SettingsItem lists, or restores them from saved state. onCreateView then builds the views from
 * those lists, and onActivityCreated connects the favourite button to the activity's
 * FavoriteStateManager. A user choice updates the matching mActive position and the checked flags,
 * then goes to the OnPlayerConfigChangedListener fragment in R.id.content. The static helpers add
 * and remove the panel in R.id.settings through the back stack.
 */
package net.obretro.player;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.obretro.api.model.AudioTrack;
import net.obretro.api.model.Bitrate;
import net.obretro.api.model.Subtitle;
import net.obretro.player.core.R;
import net.obretro.player.utils.AnalyticsHelper;
import net.obretro.player.utils.FavoriteStateManager;
import net.obretro.player.utils.PlayerUtils;
import net.obretro.player.utils.QualityProgressDrawableHolder;
import net.obretro.player.utils.Utils;

public class PlaybackSettingsFragment extends Fragment {
    private static final String EXTRA_PLAYER_CONFIG = "extra_player_config";
    private static final String EXTRA_IS_LIVE = "extra_is_live";
    private static final String EXTRA_ID = "extra_id";

    private static final String EXTRA_BITRATE_INDEX_INTERNAL = "extra_bitrate_index_internal";
    private static final String EXTRA_AUDIO_TRACK_INDEX_INTERNAL = "extra_audio_track_index_internal";
    private static final String EXTRA_SUBTITLE_INDEX_INTERNAL = "extra_subtitle_index_internal";
    private static final String EXTRA_BITRATE_ITEMS = "extra_bitrate_items";
    private static final String EXTRA_AUDIO_TRACK_ITEMS = "extra_audio_track_items";
    private static final String EXTRA_SUBTITLE_ITEMS = "extra_subtitle_items";

    private static final boolean IS_SUBTITLES_ENABLED = false;
    private static final boolean IS_FAVOURITES_ENABLED = true;
    private static final boolean IS_CHANGE_PLAYER_ENABLED = true;

    /**
     * Position 0 of mBitrateItems, which is always the Auto entry. It is also that entry's index
     * value, so picking Auto sends 0 to onBitrateChanged.
     */
    private static final int AUTO_BITRATE_INDEX_INTERNAL = 0;
    /**
     * Position 0 of mSubtitleItems, which is the "off" entry created with index -1.
     */
    private static final int DISABLED_SUBTITLE_INDEX_INTERNAL = 0;
    /**
     * Sentinel for "no id". It stops favourite listener registration, and onCreate replaces it
     * with the config's id when the config has one.
     */
    private static final int UNKNOWN_OBJECT_ID = -1;

    private PlayerConfig mConfig;
    private int mObjectId = UNKNOWN_OBJECT_ID;
    private boolean mIsLive;
    private FavoriteStateManager mFavoriteStateManager;
    private TextView mFavouriteButton;
    private AnalyticsHelper mAnalytics = new AnalyticsHelper();

    /**
     * These three are positions in the matching item lists, not the model indices. The model value
     * is SettingsItem.index at that position.
     */
    private int mActiveBitrateIndex;
    private int mActiveAudioTrackIndex;
    private int mActiveSubtitleIndex;

    private ArrayList<SettingsItem> mBitrateItems;
    private ArrayList<SettingsItem> mAudioTrackItems;
    private ArrayList<SettingsItem> mSubtitleItems;

    private SeekBar mBitrateSeekBar;
    private TextView mBitrateValueText;

    private ViewGroup mAudioTracksGroup;
    private List<CheckedTextView> mAudioTrackViews;

    private ViewGroup mSubtitlesGroup;
    private List<CheckedTextView> mSubtitleViews;


    /**
     * No-op fallback returned by getListener when the content fragment does not implement the
     * interface, so callers never need a null check.
     */
    private static OnPlayerConfigChangedListener sDummyListener = new OnPlayerConfigChangedListener() {

        @Override
        public void onBitrateChanged(int resolution) {
            // do nothing
        }

        @Override
        public void onAudioTrackChanged(int audioTrackIndex) {
            // do nothing
        }

        @Override
        public void onSubtitleChanged(int subtitleIndex) {
            // do nothing
        }

        @Override
        public void onRestart() {
            // do nothing
        }
    };


    private SeekBar.OnSeekBarChangeListener mBitrateChangeListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            updateBitrateValue();
            // Outside touch mode (keyboard or D-pad), each progress step applies the selection at
            // once. In touch mode a drag only updates the label, and the selection is applied once
            // in onStopTrackingTouch, so dragging across several steps does not send a bitrate
            // change at each step.
            if (!seekBar.isInTouchMode()) {
                onActiveBitrateIndexChanged(progress);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // do nothing
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            int bitrateIndex = seekBar.getProgress();
            onActiveBitrateIndexChanged(bitrateIndex);
        }
    }; 
    
    
    private View.OnClickListener mAudioTrackViewClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            CheckedTextView trackView = (CheckedTextView) v;
            // Views were added in the same order as mAudioTrackItems, so the view's position in
            // mAudioTrackViews is the item position. The loop can index both lists by i because
            // setupAudioTracks creates exactly one view per item.
            int trackIndexInternal  = mAudioTrackViews.indexOf(trackView);
            for (int i = 0; i < mAudioTrackItems.size(); i++) {
                mAudioTrackViews.get(i).setChecked(i == trackIndexInternal);
            }
            onActiveAudioTrackChanged(trackIndexInternal);
        }
    };

    private View.OnClickListener mSubtitleViewClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            CheckedTextView trackView = (CheckedTextView) v;
            // Same position mapping as the audio list: views are added in mSubtitleItems order.
            int subtitleIndex  = mSubtitleViews.indexOf(trackView);
            for (int i = 0; i < mSubtitleItems.size(); i++) {
                mSubtitleViews.get(i).setChecked(i == subtitleIndex);
            }

            onActiveSubtitleChanged(subtitleIndex);
        }
    };
    
    
    
    private FavoriteStateManager.OnFavoriteStateChangedListener mFavoriteStateChangedListener 
            = new FavoriteStateManager.OnFavoriteStateChangedListener() {
                @Override
                public void onFavoriteStateChanged(int id, boolean isFavorite) {
                    // Ignores notifications for ids other than the one this panel shows.
                    if (mObjectId == id) {
                        onFavoriteStateChangedInternal(isFavorite);
                    }
                }
            };

    /**
     * Implemented by the fragment in R.id.content. onBitrateChanged gets a Bitrate resolution, or
     * 0 for Auto. onAudioTrackChanged gets an AudioTrack index. onSubtitleChanged gets a Subtitle
     * index, or -1 for off.
     */
    public interface OnPlayerConfigChangedListener {
        void onBitrateChanged(int resolution);
        void onAudioTrackChanged(int audioTrackIndex);
        void onSubtitleChanged(int subtitleIndex);
        void onRestart();
    }
    
    /**
     * Stores UNKNOWN_OBJECT_ID, so onCreate falls back to the config's own id if it has one.
     */
    public static PlaybackSettingsFragment newInstance(PlayerConfig config, boolean isLive) {
        return newInstance(config, isLive, UNKNOWN_OBJECT_ID);
    }

    public static PlaybackSettingsFragment newInstance(PlayerConfig config, boolean isLive, int id) {
        Bundle args = new Bundle();
        args.putParcelable(EXTRA_PLAYER_CONFIG, config);
        args.putBoolean(EXTRA_IS_LIVE, isLive);
        args.putInt(EXTRA_ID, id);
        PlaybackSettingsFragment fragment = new PlaybackSettingsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        mConfig = args.getParcelable(EXTRA_PLAYER_CONFIG);
        mIsLive = args.getBoolean(EXTRA_IS_LIVE, false);

        // newInstance always writes EXTRA_ID, but it may hold UNKNOWN_OBJECT_ID. In that case the
        // fallback below takes the id from the config.
        if (args.containsKey(EXTRA_ID)) {
            mObjectId = args.getInt(EXTRA_ID, UNKNOWN_OBJECT_ID);
        }

        if (mObjectId == UNKNOWN_OBJECT_ID && mConfig.hasId()) {
            mObjectId = mConfig.getId();
        }

        // On first creation the lists are built from the config. On recreation the saved lists and
        // positions are reused instead, so the user's choices and checked flags survive and the
        // config's original active flags do not overwrite them.
        if (savedInstanceState == null) {
            // bitrates, audio tracks and subtitles can't be changed while playing live
            if (mIsLive) {
                // Empty lists make setupBitrates and setupAudioTracks hide their groups, because
                // both require more than one item.
                mBitrateItems = new ArrayList<>();
                mAudioTrackItems = new ArrayList<>();
                mSubtitleItems = new ArrayList<>();
            } else {
                prepareBitrateItems(mConfig);
                prepareAudioTrackItems(mConfig);
                prepareSubtitleItems(mConfig);
            }
        } else {
            mActiveBitrateIndex = savedInstanceState.getInt(EXTRA_BITRATE_INDEX_INTERNAL);
            mActiveAudioTrackIndex = savedInstanceState.getInt(EXTRA_AUDIO_TRACK_INDEX_INTERNAL);
            mActiveSubtitleIndex = savedInstanceState.getInt(EXTRA_SUBTITLE_INDEX_INTERNAL);

            mBitrateItems = savedInstanceState.getParcelableArrayList(EXTRA_BITRATE_ITEMS);
            mAudioTrackItems = savedInstanceState.getParcelableArrayList(EXTRA_AUDIO_TRACK_ITEMS);
            mSubtitleItems = savedInstanceState.getParcelableArrayList(EXTRA_SUBTITLE_ITEMS);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
        outState.putInt(EXTRA_BITRATE_INDEX_INTERNAL, mActiveBitrateIndex);
        outState.putInt(EXTRA_AUDIO_TRACK_INDEX_INTERNAL, mActiveAudioTrackIndex);
        outState.putInt(EXTRA_SUBTITLE_INDEX_INTERNAL, mActiveSubtitleIndex);

        // SettingsItem is Parcelable, so the whole lists, including their checked flags, go into
        // the bundle that onCreate reads back.
        outState.putParcelableArrayList(EXTRA_BITRATE_ITEMS, mBitrateItems);
        outState.putParcelableArrayList(EXTRA_AUDIO_TRACK_ITEMS, mAudioTrackItems);
        outState.putParcelableArrayList(EXTRA_SUBTITLE_ITEMS, mSubtitleItems);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The manager comes from the hosting activity. Without a provider it stays null, and
        // setupFavorite then hides the favourite button.
        if (getActivity() instanceof FavoriteStateManager.FavoriteStateManagerProvider) {
            mFavoriteStateManager = ((FavoriteStateManager.FavoriteStateManagerProvider) getActivity())
                    .getFavoriteStateManager();
            if (mObjectId != UNKNOWN_OBJECT_ID) {
                mFavoriteStateManager.addListener(mObjectId, mFavoriteStateChangedListener);
            }
        }
        // Runs here rather than in onCreate because it needs both mFavouriteButton, set in
        // onCreateView, and the manager obtained just above.
        setupFavorite();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.player_core__fragment_playback_settings, container, false);
        setupViews(root);
        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregisters the listener added in onActivityCreated, if a manager was obtained and the
        // config has an id.
        if (mFavoriteStateManager != null && mConfig.hasId()) {
            mFavoriteStateManager.removeListener(mFavoriteStateChangedListener);
        }
    }


    /**
     * Called from onCreateView after onCreate has filled the three item lists, which the setup
     * methods below read without null checks.
     */
    private void setupViews(View root) {
        root.findViewById(R.id.settings_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager manager = getFragmentManager();
                // Removes this fragment and pops the back stack entry that showSettings added.
                hideSettings(manager, PlaybackSettingsFragment.this);
            }
        });

        mFavouriteButton = (TextView) root.findViewById(R.id.manage_favourite);

        View changePlayerButton = root.findViewById(R.id.change_player);
        changePlayerButton.setVisibility(IS_CHANGE_PLAYER_ENABLED ? View.VISIBLE : View.GONE);
        changePlayerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSelectExternalPlayer();
            }
        });

        View restartVodButton = root.findViewById(R.id.settings_restart);
        restartVodButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onVodRestart();
            }
        });

        // Row views for the audio and subtitle lists are inflated with the activity's inflater.
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        setupBitrates(root);
        setupAudioTracks(root, inflater);
        setupSubtitles(root, inflater);
    }


    /**
     * Reads the current state and writes its inverse. The button is not redrawn here. Redraws
     * happen in onFavoriteStateChangedInternal, reached from setupFavorite or
     * mFavoriteStateChangedListener.
     */
    private void toggleFavoriteState() {
        int id = mObjectId;
        boolean isFavorite = mFavoriteStateManager.getFavoriteState(id);
        mFavoriteStateManager.setFavoriteState(id, !isFavorite);
    }

    
    /*----- BITRATES -----*/
    
    private void setupBitrates(View root) {
        View bitrateGroup = root.findViewById(R.id.quality);
        mBitrateSeekBar = (SeekBar) root.findViewById(R.id.quality_bar);
        mBitrateValueText = (TextView) root.findViewById(R.id.quality_value);
        // A single option, or none as in live mode, leaves nothing to choose, so the group is
        // hidden. With four items the bar runs from 0 to 3.
        if (mBitrateItems.size() > 1) {
            bitrateGroup.setVisibility(View.VISIBLE);
            int max = mBitrateItems.size()-1;
            QualityProgressDrawableHolder holder = new QualityProgressDrawableHolder(getActivity());
            holder.setMax(max);
            mBitrateSeekBar.setProgressDrawable(holder.getProgressDrawable());
            // The listener is attached only after the initial progress is set. Restoring
            // mActiveBitrateIndex therefore does not trigger onActiveBitrateIndexChanged, and the
            // label is filled by the explicit updateBitrateValue call.
            mBitrateSeekBar.setProgress(mActiveBitrateIndex);
            mBitrateSeekBar.setMax(max);
            updateBitrateValue();
            mBitrateSeekBar.setOnSeekBarChangeListener(mBitrateChangeListener);
        } else {
            bitrateGroup.setVisibility(View.GONE);
        }
    }
    
    private void prepareBitrateItems(PlayerConfig config) {
        // Copied so that removing HD entries does not change the list held by the config.
        List<Bitrate> configBitrates = new ArrayList<>(config.getBitrates());
        boolean isHdEnabled = Utils.isDeviceHdEnabled(getActivity());
        if (!isHdEnabled) {
            filterOutHdBitrates(configBitrates);
        }

        // One extra slot for the Auto entry at position 0. Each config bitrate at position i
        // becomes position i + 1.
        int size = configBitrates.size() + 1;
        mBitrateItems = new ArrayList<>(size);

        SettingsItem auto = new SettingsItem(AUTO_BITRATE_INDEX_INTERNAL, getString(R.string.player_core__quality_auto), false);
        mBitrateItems.add(auto);
        mActiveBitrateIndex = AUTO_BITRATE_INDEX_INTERNAL;

        for (int i = 0; i < configBitrates.size(); i++) {
            Bitrate bitrate = configBitrates.get(i);
            // Example: with bitrates b0, b1, b2 and b1 active, the list is Auto, b0, b1, b2 and
            // mActiveBitrateIndex is 2. If more than one is active, the last one wins. If none is
            // active, Auto stays selected and is marked checked below.
            if (bitrate.isActive()) {
                mActiveBitrateIndex = i + 1;
            }
            SettingsItem item = new SettingsItem(bitrate);
            mBitrateItems.add(item);
        }
        
        if (mActiveBitrateIndex == AUTO_BITRATE_INDEX_INTERNAL) {
            mBitrateItems.get(0).checked = true;
        }
    }

    private static void filterOutHdBitrates(List<Bitrate> bitrates) {
        // i advances only when nothing was removed, because a removal shifts the next element into
        // position i. For HD, SD, HD, all removals happen at i = 0, then at i = 1 after SD is
        // kept.
        for (int i = 0; i < bitrates.size(); ) {
            Bitrate bitrate = bitrates.get(i);
            boolean isHd = Utils.isHdBitrate(bitrate);
            if (isHd) {
                bitrates.remove(i);
            } else {
                i++;
            }
        }
    }

    private void updateBitrateValue() {
        int index = mBitrateSeekBar.getProgress();
        // Guards against a progress outside the list, for example before setMax has narrowed the
        // bar. The label is then left unchanged.
        if (index >= 0 && index <= mBitrateItems.size()-1) {
            SettingsItem active = mBitrateItems.get(index);
            mBitrateValueText.setText(active.title);
        }
    }
    
    
    
    /*----- AUDIO TRACKS -----*/

    private void prepareAudioTrackItems(PlayerConfig config) {
        // Defaults to the first track when no track is marked active. If several are active, the
        // last one wins. Unlike bitrates and subtitles, there is no extra leading entry, so
        // positions match config positions.
        mActiveAudioTrackIndex = 0;
        int size = config.getAudioTracks().size();
        mAudioTrackItems = new ArrayList<SettingsItem>(size);
        for (int i = 0; i < size; i++) {
            AudioTrack track = config.getAudioTracks().get(i);
            SettingsItem item = new SettingsItem(track);
            mAudioTrackItems.add(item);
            if (track.isActive()) {
                mActiveAudioTrackIndex = i;
            }
        }
    }
    
    private void setupAudioTracks(View root, LayoutInflater inflater) {
        mAudioTracksGroup = (ViewGroup) root.findViewById(R.id.audio_tracks);
        mAudioTrackViews = new ArrayList<CheckedTextView>();
        // Only shown when there is a real choice. With zero or one track, mAudioTrackViews stays
        // empty and no click can reach onActiveAudioTrackChanged.
        if (mAudioTrackItems.size() > 1) {
            mAudioTracksGroup.setVisibility(View.VISIBLE);
            for (SettingsItem item : mAudioTrackItems) {
                addTrackView(inflater, item);
            }
        } else {
            mAudioTracksGroup.setVisibility(View.GONE);
        }
    }
    
    private void addTrackView(LayoutInflater inflater, SettingsItem item) {
        // Inflated against the group for layout params, but not attached. addView below attaches
        // it, and the view is also recorded in mAudioTrackViews so the click listener can find its
        // position.
        CheckedTextView trackView = (CheckedTextView) inflater.inflate(
                R.layout.player_core__settings_checkable_item, mAudioTracksGroup, false);
        trackView.setText(item.title);
        trackView.setChecked(item.checked);
        trackView.setOnClickListener(mAudioTrackViewClickListener);
        
        mAudioTracksGroup.addView(trackView);
        mAudioTrackViews.add(trackView);
    }

    
    
    /*----- SUBTITLES -----*/

    private void prepareSubtitleItems(PlayerConfig config) {
        mActiveSubtitleIndex = DISABLED_SUBTITLE_INDEX_INTERNAL;
        // Position 0 is the "off" entry with index -1, so subtitle i in the config sits at
        // position i + 1. Example: with two subtitles and the second active, mActiveSubtitleIndex
        // is 2.
        int size = config.getSubtitles().size() + 1;
        mSubtitleItems = new ArrayList<SettingsItem>(size);
        SettingsItem disabled = new SettingsItem(-1, 
                getString(R.string.player_core__subtitles_off), false);
        mSubtitleItems.add(disabled);
        for (int i = 0; i < config.getSubtitles().size(); i++) {
            Subtitle subtitle = config.getSubtitles().get(i);
            if (subtitle.isActive()) {
                mActiveSubtitleIndex = i + 1;
            }
            SettingsItem item = new SettingsItem(subtitle);
            mSubtitleItems.add(item);
        }

        if (mActiveSubtitleIndex == DISABLED_SUBTITLE_INDEX_INTERNAL) {
            mSubtitleItems.get(0).checked = true;
        }
    }
    
    private void setupSubtitles(View root, LayoutInflater inflater) {
        mSubtitlesGroup = (ViewGroup) root.findViewById(R.id.subtitles);
        mSubtitleViews = new ArrayList<CheckedTextView>();
        if (!mSubtitleItems.isEmpty()) {
        } 

        // subtitles selection is always hidden
        mSubtitlesGroup.setVisibility(View.GONE);
    }
    
    /**
     * Mirrors addTrackView for the subtitle group. Views are recorded in mSubtitleItems order,
     * which keeps the indexOf lookup in mSubtitleViewClickListener aligned with item positions.
     */
    private void addSubtitleView(LayoutInflater inflater, SettingsItem item) {
        CheckedTextView trackView = (CheckedTextView) inflater.inflate(
                R.layout.player_core__settings_checkable_item, mSubtitlesGroup, false);
        trackView.setText(item.title);
        trackView.setChecked(item.checked);
        trackView.setOnClickListener(mSubtitleViewClickListener);

        mSubtitlesGroup.addView(trackView);
        mSubtitleViews.add(trackView);
    }   
    
    
    
    
    /*----- ACTIONS -----*/
    
    private void setupFavorite() {
        // The button needs the feature switch, a manager from the activity, and a config id. If
        // any is missing, it is hidden and left without a click handler.
        if (IS_FAVOURITES_ENABLED && mFavoriteStateManager != null && mConfig.hasId()) {
            mFavouriteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleFavoriteState();
                }
            });
            boolean isFavorite = mFavoriteStateManager.getFavoriteState(mObjectId);
            onFavoriteStateChangedInternal(isFavorite);
        } else {
            mFavouriteButton.setVisibility(View.GONE);
        }
    }

    /**
     * Swaps both icon and label between the add and remove forms. It is used for the first paint
     * and for every change reported for mObjectId.
     */
    private void onFavoriteStateChangedInternal(boolean isFavorite) {
        int drawableResId = isFavorite ? R.drawable.player_components__ic_remove_from_favs_panel
                : R.drawable.player_components__ic_add_to_favs_panel;
        mFavouriteButton.setCompoundDrawablesWithIntrinsicBounds(drawableResId, 0, 0, 0);

        mFavouriteButton.setText(isFavorite ? R.string.player_components__favs_remove 
                : R.string.player_components__favs_add);
    }


    private void onSelectExternalPlayer() {
        // Passes only the media URI on to the external-player chooser dialog.
        PlayerUtils.showSelectExternalPlayerDialog(getActivity(), getFragmentManager(), mConfig.getMediaUri());
    }

    private void onActiveBitrateIndexChanged(int index) {
        // Repeated reports of the same position, such as keyboard steps followed by a touch
        // release, are dropped here, so the listener and analytics fire once per real change.
        if (index != mActiveBitrateIndex) {
            mActiveBitrateIndex = index;
            // update checked states
            for (int i = 0; i < mBitrateItems.size(); i++) {
                mBitrateItems.get(i).checked = i == mActiveBitrateIndex;
            }
            // send new bitrate resolution to the listener
            int resolution = mBitrateItems.get(mActiveBitrateIndex).index;

            mAnalytics.onBitrateChange(mConfig);
            getListener().onBitrateChanged(resolution);
        }
    }
    
    private void onActiveAudioTrackChanged(int index) {
        if (index != mActiveAudioTrackIndex) {
            // The previous track's model index must be read before mActiveAudioTrackIndex is
            // overwritten, because the analytics call needs both tracks.
            int prevTrackIndex = mAudioTrackItems.get(mActiveAudioTrackIndex).index;

            mActiveAudioTrackIndex = index;
            // update checked states
            for (int i = 0; i < mAudioTrackItems.size(); i++) {
                mAudioTrackItems.get(i).checked = i == mActiveAudioTrackIndex;
            }
            // send new audio track index to the listener
            int currTrackIndex = mAudioTrackItems.get(mActiveAudioTrackIndex).index;

            AudioTrack previousAudioTrack = mConfig.findAudioTrackByIndex(prevTrackIndex);
            AudioTrack currentAudioTrack = mConfig.findAudioTrackByIndex(currTrackIndex);
            // Analytics is sent only when the config can resolve both indices to tracks. The
            // listener below is notified either way.
            if (previousAudioTrack != null && currentAudioTrack != null) {
                mAnalytics.onAudioTrackChange(mConfig, previousAudioTrack, currentAudioTrack);
            }

            getListener().onAudioTrackChanged(currTrackIndex);
        }
    }
    
    private void onActiveSubtitleChanged(int index) {
        if (index != mActiveSubtitleIndex) {
            mActiveSubtitleIndex = index;
            // update checked states
            for (int i = 0; i < mSubtitleItems.size(); i++) {
                mSubtitleItems.get(i).checked = i == mActiveSubtitleIndex;
            }
            // send new subtitle index to the listener
            int subtitleIndex = mSubtitleItems.get(mActiveSubtitleIndex).index;
            getListener().onSubtitleChanged(subtitleIndex);
        }
    }
    
    private OnPlayerConfigChangedListener getListener() {
        // Looked up on every call rather than cached, so it always reaches whichever fragment
        // currently occupies R.id.content.
        FragmentManager manager = getFragmentManager();
        Fragment fragment = manager.findFragmentById(R.id.content);
        return fragment instanceof OnPlayerConfigChangedListener 
                ? (OnPlayerConfigChangedListener) fragment : sDummyListener;
    }

    private void onVodRestart() {
    }
    
    
    /**
     * One selectable row. index holds the model value (bitrate resolution, track or subtitle
     * index, or a sentinel for Auto and off), title is the text shown, and checked is the only
     * mutable field, rewritten on every selection change.
     */
    private static class SettingsItem implements Parcelable {
        public final int index;
        public final String title;
        public boolean checked;

        public SettingsItem(Bitrate bitrate) {
            this.index = bitrate.getResolution();
            this.title = bitrate.getTitle();
            this.checked = bitrate.isActive();
        }
        
        public SettingsItem(AudioTrack track) {
            this.index = track.getIndex();
            this.title = track.getTitle();
            this.checked = track.isActive();
        }

        public SettingsItem(Subtitle subtitle) {
            this.index = subtitle.getIndex();
            this.title = subtitle.getTitle();
            this.checked = subtitle.isActive();
        }

        public SettingsItem(int index, String title, boolean checked) {
            this.index = index;
            this.title = title;
            this.checked = checked;
        }

        /**
         * Reads fields in the same order writeToParcel writes them. checked travels as an int, 1
         * or 0.
         */
        private SettingsItem(Parcel in) {
            index = in.readInt();
            title = in.readString();
            checked = in.readInt() > 0;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(index);
            dest.writeString(title);
            dest.writeInt(checked ? 1 : 0);
        }

        public static final Parcelable.Creator<SettingsItem> CREATOR = new Parcelable.Creator<SettingsItem>() {
            @Override
            public SettingsItem createFromParcel(Parcel in) {
                return new SettingsItem(in);
            }

            @Override
            public SettingsItem[] newArray(int size) {
                return new SettingsItem[size];
            }
        };
    }

    public static boolean isSettingsVisible(FragmentManager manager) {
        // An empty back stack means the panel cannot have been added by showSettings, so the
        // container lookup is skipped.
        return manager.getBackStackEntryCount() == 0 ? false
                : manager.findFragmentById(R.id.settings) instanceof PlaybackSettingsFragment;
    }

    public static void showSettings(FragmentManager manager, Fragment fragment) {
        FragmentTransaction transaction = manager.beginTransaction();
        // The four animations are enter, exit, pop enter and pop exit. The same slide pair is used
        // for the forward and the pop direction.
        transaction.setCustomAnimations(
                R.anim.player_core__slide_in_right_to_left, 
                R.anim.player_core__slide_out_left_to_right, 
                R.anim.player_core__slide_in_right_to_left, 
                R.anim.player_core__slide_out_left_to_right);
        transaction.replace(R.id.settings, fragment);
        // Adding to the back stack lets the Back key close the panel, and it is what
        // isSettingsVisible checks for.
        transaction.addToBackStack(null);
        transaction.commit();
    }

    public static void hideSettings(FragmentManager manager) {
        Fragment fragment = manager.findFragmentById(R.id.settings);
        hideSettings(manager, fragment);
    }

    public static void hideSettings(FragmentManager manager, Fragment fragment) {
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.setCustomAnimations(
                R.anim.player_core__slide_in_right_to_left, 
                R.anim.player_core__slide_out_left_to_right, 
                R.anim.player_core__slide_in_right_to_left, 
                R.anim.player_core__slide_out_left_to_right);
        transaction.remove(fragment);
        // State loss is allowed so the panel can be closed even after the host has saved its
        // state. popBackStack then removes the entry that showSettings added.
        transaction.commitAllowingStateLoss();
        manager.popBackStack();
    }

    public static boolean isSettingsAvailable(Context context, PlayerConfig config) {
        // Settings are offered for any non-null config. The context argument is not read.
        return config != null;
    }
}
