/*
 * Shows one EPG program as a vertical block with a logo, a title and a formatted time. setup()
 * fills all three and loads the logo through Glide, hiding the image when the program has no logo
 * URL. The single-argument setup delegates with a null format, leaving formatting to
 * EpgProgram.getFormattedTime.
 */
package net.obretro.player.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.text.DateFormat;

import net.obretro.api.model.epg.EpgProgram;
import net.obretro.player.components.R;

public class CurrentProgramView extends LinearLayout {
    private ImageView mLogo;
    private TextView mTitle;
    private TextView mTime;

    public CurrentProgramView(Context context) {
        super(context);
        init();
    }

    public CurrentProgramView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CurrentProgramView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.player_components__current_program, this, true);

        setOrientation(VERTICAL);

        mLogo = (ImageView) findViewById(R.id.program_logo);
        mTitle = (TextView) findViewById(R.id.program_title);
        mTime = (TextView) findViewById(R.id.program_time);
    }

    /**
     * The null DateFormat is passed straight to getFormattedTime. That method decides what a
     * missing format means.
     */
    public void setup(EpgProgram program) {
        setup(program, null);
    }

    public void setup(EpgProgram program, DateFormat format) {
        mTitle.setText(program.getTitle());
        mTime.setText(program.getFormattedTime(format));

        String logoUrl = program.getLogoUrl();
        // An empty or null URL cancels any in-flight load and collapses the image with GONE, so
        // the title and time close up.
        if (TextUtils.isEmpty(logoUrl)) {
            Glide.clear(mLogo);
            mLogo.setVisibility(GONE);
            mLogo.setImageDrawable(null);
        } else {
            // The view is made visible again because an earlier setup with no logo may have set it
            // to GONE.
            mLogo.setVisibility(VISIBLE);
            Glide.with(getContext())
                    .load(logoUrl)
                    .into(mLogo);
        }
    }
}
