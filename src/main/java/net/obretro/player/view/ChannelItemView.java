/*
 * Renders one channel row: it inflates a horizontal layout holding a framed logo, a title and a
 * subtitle, and setup() fills them from a TvChannel and an optional EpgProgram. The subtitle shows
 * the program title when the program is present and valid, and the channel's first genre
 * otherwise. The text colours switch between an accent and the stored defaults. The logo loads
 * through Glide, or a placeholder background is shown when there is no URL.
 */
package net.obretro.player.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import net.obretro.api.model.TvChannel;
import net.obretro.api.model.epg.EpgProgram;
import net.obretro.player.components.R;
import net.obretro.view.FramedImageView;

public class ChannelItemView extends LinearLayout {

    private FramedImageView mLogo;

    private TextView mTitle;
    /**
     * The default colours are read once in init so setup can restore them after a row has been
     * drawn with the accent colour.
     */
    private ColorStateList mTitleDefaultTextColor;

    private TextView mSubtitle;
    private ColorStateList mSubtitleDefaultTextColor;

    private ColorStateList mCurrentTextColor;

    public ChannelItemView(Context context) {
        super(context);
        init();
    }

    public ChannelItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ChannelItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * The layout is inflated with attachToRoot true, so its children belong to this view. Every
     * constructor calls this before setup can run, because the view fields are null until it does.
     */
    private void init() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.player_components__channel_item_view, this, true);

        setOrientation(HORIZONTAL);

        mLogo = (FramedImageView) findViewById(R.id.item_channel_logo);
        mTitle = (TextView) findViewById(R.id.item_channel_title);
        mSubtitle = (TextView) findViewById(R.id.item_channel_subtitle);

        Resources res = getResources();
        mTitleDefaultTextColor = res.getColorStateList(R.color.primary_text_inverse);
        mSubtitleDefaultTextColor = res.getColorStateList(R.color.secondary_text_inverse);
        mCurrentTextColor = res.getColorStateList(R.color.accented_text);
    }

    public void setup(TvChannel channel, EpgProgram program, boolean current) {
        // A null program or one that fails isValid falls back to the channel's genre, so the
        // subtitle is never left with the previous row's text.
        if (program == null || !program.isValid()) {
            mTitle.setText(channel.getTitle());
            mSubtitle.setText(channel.getFirstGenre());
        } else {
            mTitle.setText(channel.getTitle());
            mSubtitle.setText(program.getTitle());
        }

        // Both branches set both colours. A reused view that was last marked current would
        // otherwise keep the accent colour.
        if (current) {
            mTitle.setTextColor(mCurrentTextColor);
            mSubtitle.setTextColor(mCurrentTextColor);
        } else {
            mTitle.setTextColor(mTitleDefaultTextColor);
            mSubtitle.setTextColor(mSubtitleDefaultTextColor);
        }

        String logoUrl = channel.getLogoUrl();
        // Glide.clear cancels any pending load into this view. Without it, a slow load for an
        // earlier channel could still land on top of the placeholder.
        if (TextUtils.isEmpty(logoUrl)) {
            Glide.clear(mLogo);
            mLogo.setImageDrawable(null);
            mLogo.setBackgroundResource(R.drawable.player_components__state_view_nine);
        } else {
            // A resource id of 0 removes the placeholder background left by an earlier logo-less
            // setup.
            mLogo.setBackgroundResource(0);
            Glide.with(getContext())
                    .load(logoUrl)
                    .into(mLogo);
        }
    }
}
