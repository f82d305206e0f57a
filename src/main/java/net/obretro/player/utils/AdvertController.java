/*
 * Binds an ad's VAST settings to the overlay views and keeps them in step with playback. setup()
 * must run first: it looks up the views, reads colors, stores the Vast and configures the title,
 * index, close, visit-advertiser and skip controls. After that, update() is called with each
 * playback position to reveal a postponed close button, count down and enable a postponed skip
 * button, and move the progress bar. Clicks go to the listener, which falls back to a no-op so
 * handlers need no null check. Cached values skip redundant view writes.
 */
package net.obretro.player.utils;

import android.content.Context;
import android.content.res.ColorStateList;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import net.obretro.api.player.Vast;
import net.obretro.player.advert.AdvertBlock;
import net.obretro.player.advert.AdvertControllerListener;
import net.obretro.player.advert.R;

public class AdvertController {

    private AdvertControllerListener mListener;

    private ProgressBar mAdProgressView;
    private TextView mVisitAdvertiserTextView;
    private TextView mSkipTextView;
    private View mCloseButton;

    private TextView mIndex;
    private TextView mTitle;

    private Vast mVast;

    /**
     * Last values written to the views; the update paths do nothing when the new value matches.
     */
    private int mCachedProgress;
    private int mCachedSecondsLeft;

    /**
     * True when mSkipTitleTemplate is a format string that takes the seconds left. When false, the
     * template text is shown as it is.
     */
    private boolean mIsDynamicSkipTitle;
    private String mSkipTitle;
    private String mSkipTitleTemplate;
    private ColorStateList mEnabledTextColor;
    private ColorStateList mDisabledTextColor;

    public AdvertController() {
        mListener = sDummyListener;
    }

    private static final AdvertControllerListener sDummyListener = new AdvertControllerListener() {
        @Override
        public void onAdvertClosed() {
        }

        @Override
        public void onAdvertSkipped() {
        }

        @Override
        public void onVisitAdvertiser() {
        }
    };

    public void setup(View root, Vast vast) {
        setup(root, vast, null);
    }

    /**
     * block may be null, in which case the index label is hidden. setupViews must run before the
     * helpers below, because they all write to the views it looks up.
     */
    public void setup(View root, Vast vast, AdvertBlock block) {
        setupViews(root);

        mEnabledTextColor = root.getResources().getColorStateList(R.color.player_core__text_visit_advertiser);
        mDisabledTextColor = root.getResources().getColorStateList(R.color.player_core__text_skip_advert);

        mVast = vast;

        // Reset so that a value cached by an earlier setup does not suppress this ad's first
        // countdown update.
        mCachedSecondsLeft = 0;

        setupTitle(vast);
        setupIndex(root.getContext(), block);
        setupCloseButton(vast);
        setupAdvertiserButton(vast);
        setupSkipButton(root.getContext(), vast);

        final View bottomGroup = root.findViewById(R.id.bottom_controls);
        if (bottomGroup != null) {
            final boolean visible = isBottomGradientNeeded(vast);
            bottomGroup.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    public void setListener(AdvertControllerListener listener) {
        // A null listener is replaced by the no-op one, so the click handlers can call mListener
        // unconditionally.
        if(listener == null){
            mListener = sDummyListener;
        } else {
            mListener = listener;
        }
    }

    public void setupViews(View root) {
        mTitle = (TextView) root.findViewById(R.id.ad_title);
        mIndex = (TextView) root.findViewById(R.id.ad_index);
        mCloseButton = root.findViewById(R.id.ad_close);
        mVisitAdvertiserTextView = (TextView) root.findViewById(R.id.ad_link);
        mSkipTextView = (TextView) root.findViewById(R.id.ad_skip);
        mAdProgressView = (ProgressBar) root.findViewById(R.id.ad_progress);
    }

    private void setupTitle(Vast vast) {
        if (vast.hasTitle()) {
            mTitle.setText(vast.getTitle());
        } else {
            mTitle.setText(R.string.player_core__ad_title);
        }
    }

    private void setupIndex(Context context, AdvertBlock block) {
        // Shown only for blocks of two or more ads. The text is formatted from the template with
        // the ad's index and the block's initial size, for example 2 and 3.
        if (block != null && block.getInitialSize() >= 2) {
            mIndex.setVisibility(View.VISIBLE);
            final String indexTemplate = context.getString(R.string.player_core__ad_index_template);
            mIndex.setText(String.format(indexTemplate, block.getAdvertIndex(), block.getInitialSize()));
        } else {
            mIndex.setVisibility(View.GONE);
        }
    }

    private void setupCloseButton(Vast vast) {
        // A click handler is attached whenever closing is allowed at all, but the button starts
        // visible only when closing is immediate. A postponed button stays INVISIBLE until
        // updateCloseButton reveals it.
        if (vast.isCloseImmediatelyAvailable() || vast.isClosePostponed()) {
            mCloseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mListener.onAdvertClosed();
                }
            });
        }

        if(vast.isCloseImmediatelyAvailable()) {
            mCloseButton.setVisibility(View.VISIBLE);
        } else {
            mCloseButton.setVisibility(View.INVISIBLE);
        }
    }

    private void setupAdvertiserButton(Vast vast) {
        if (vast.isClickable() && mVast.hasAdvertiserUri()) {
            if (TextUtils.isEmpty(vast.getLinkText())) {
                mVisitAdvertiserTextView.setText(R.string.player_core__ad_open_site);
            } else {
                mVisitAdvertiserTextView.setText(vast.getLinkText());
            }
            mVisitAdvertiserTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mListener.onVisitAdvertiser();
                }
            });
            mVisitAdvertiserTextView.setVisibility(View.VISIBLE);
        } else {
            mVisitAdvertiserTextView.setVisibility(View.GONE);
        }
    }

    /**
     * mSkipTitle is the label once skipping is allowed, and mSkipTitleTemplate is the countdown
     * label. A custom template without a substitution parameter is set as static text at once;
     * otherwise it is kept for formatting in updateSkipButton. With no custom template, the
     * built-in one is used and treated as dynamic.
     */
    private void setupSkipButton(Context context, Vast vast) {
        mSkipTitle = vast.hasCustomSkipTitle() ? vast.getCustomSkipTitle()
                : context.getString(R.string.player_core__ad_skip);

        if (vast.hasCustomTimedSkipTitleTemplate()) {
            mSkipTitleTemplate = vast.getCustomTimedSkipTitleTemplate();
            mIsDynamicSkipTitle = Vast.containsSubstitutionParameter(mSkipTitleTemplate);

            if (mIsDynamicSkipTitle) {
                // Turn the custom template into a format string for the seconds left.
                mSkipTitleTemplate = Vast.prepareCustomTimedSkipTitleTemplate(mSkipTitleTemplate);
            } else {
                mSkipTextView.setText(mSkipTitleTemplate);
            }
        } else {
            mSkipTitleTemplate = context.getString(R.string.player_core__ad_skip_template);
            mIsDynamicSkipTitle = true;
        }

        if (vast.isSkipImmediatelyAvailable() || vast.isSkipPostponed()) {
            mSkipTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mListener.onAdvertSkipped();
                }
            });

            // Hidden when the countdown template is empty, even if mSkipTitle is not.
            if (TextUtils.isEmpty(mSkipTitleTemplate)) {
                mSkipTextView.setVisibility(View.GONE);
            } else {
                mSkipTextView.setVisibility(View.VISIBLE);
            }

            // A postponed skip starts disabled and greyed, and updateSkipButton enables it once
            // the countdown reaches zero.
            if(vast.isSkipPostponed()) {
                mSkipTextView.setEnabled(false);
                mSkipTextView.setTextColor(mDisabledTextColor);
            } else {
                mSkipTextView.setText(mSkipTitle);
                mSkipTextView.setEnabled(true);
                mSkipTextView.setTextColor(mEnabledTextColor);
            }
        } else {
            mSkipTextView.setVisibility(View.GONE);
        }
    }

    /**
     * Uses the same rules as the advertiser and skip buttons, so the bottom group shows only when
     * at least one of them can appear.
     */
    public boolean isBottomGradientNeeded(Vast vast) {
        final boolean isVisitAdvertiserVisible = vast.isClickable() && vast.hasAdvertiserUri();
        final boolean isSkipVisible = vast.isSkipImmediatelyAvailable() || vast.isSkipPostponed();
        return isVisitAdvertiserVisible || isSkipVisible;
    }

    /**
     * Position and duration must use the unit of the Vast start times, which the seconds
     * calculation treats as milliseconds. Duration must be non-zero.
     */
    public void update(long position, long duration) {
        updateCloseButton(position);
        updateSkipButton(position);
        updateProgress(position, duration);
    }

    private void updateCloseButton(long position) {
        // Only reveals the button and never hides it; once it is visible, the check
        // short-circuits.
        if (mCloseButton.getVisibility() != View.VISIBLE
                && mVast.isClosePostponed()
                && position >= mVast.getCloseButtonStartTime()) {
                mCloseButton.setVisibility(View.VISIBLE);
        }
    }

    private void updateSkipButton(long position) {
        if(!mSkipTextView.isEnabled() && mVast.isSkipPostponed()) {
            // Rounds the remaining milliseconds up to whole seconds. With 2300 ms left, 2.3 + 0.5
            // = 2.8 rounds to 3, and exactly 2000 ms gives 2.5, which also rounds to 3. Once the
            // start time has passed, the value is 0 or negative.
            int secondsLeft = (int) Math.round((mVast.getSkipButtonStartTime() - position) * 1E-3 + 0.5);

            // Only update the button when the number of seconds left has changed.
            if (secondsLeft != mCachedSecondsLeft) {
                mCachedSecondsLeft = secondsLeft;

                // Any value that is not positive enables the button with its final label and
                // color.
                if(secondsLeft > 0) {
                    if (mIsDynamicSkipTitle) {
                        mSkipTextView.setText(String.format(mSkipTitleTemplate, secondsLeft));
                    }
                } else {
                    mSkipTextView.setEnabled(true);
                    mSkipTextView.setText(mSkipTitle);
                    mSkipTextView.setTextColor(mEnabledTextColor);
                    mSkipTextView.setVisibility(TextUtils.isEmpty(mSkipTitle) ? View.GONE : View.VISIBLE);
                }
            }
        }
    }

    private void updateProgress(long position, long duration) {
        // Scales position to thousandths of duration, plus one. For example, 2500 of 10000 gives
        // 251, and position 0 gives 1.
        int progress = (int) (1000 * position / duration + 1); // Intentionally add one

        if (progress != mCachedProgress) {
            mCachedProgress = progress;
            mAdProgressView.setProgress(progress);
        }
    }
}
