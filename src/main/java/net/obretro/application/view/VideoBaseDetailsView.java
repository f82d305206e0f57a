/*
 * A grid of title and value rows describing a Video: age, year, country, genre, duration and an
 * expandable description. Each constructor inflates the base_details layout into this view and
 * then binds the fields through ButterKnife. setup then fills each row, passing its title view,
 * plus the separator for the description, to ViewUtils.setTextOrHide along with the value.
 */
package net.obretro.application.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.GridLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import kz.mobikino.app.R;

import net.obretro.api.model.Video;
import net.obretro.application.utils.Utils;
import net.obretro.application.utils.ViewUtils;

public class VideoBaseDetailsView extends GridLayout {

    /**
     * Title fields are typed as plain View because only their visibility is handled, through
     * setTextOrHide.
     */
    @InjectView(R.id.age_title)
    View mAgeTitle;

    @InjectView(R.id.age_value)
    TextView mAgeValue;

    @InjectView(R.id.year_title)
    View mYearTitle;

    @InjectView(R.id.year_value)
    TextView mYearValue;

    @InjectView(R.id.country_title)
    View mCountryTitle;

    @InjectView(R.id.country_value)
    TextView mCountryValue;

    @InjectView(R.id.genre_title)
    View mGenreTitle;

    @InjectView(R.id.genre_value)
    TextView mGenreValue;

    @InjectView(R.id.duration_title)
    View mDurationTitle;

    @InjectView(R.id.duration_value)
    TextView mDurationValue;

    @InjectView(R.id.description_sep)
    View mDescriptionSeparator;

    @InjectView(R.id.description_title)
    View mDescriptionTitle;

    @InjectView(net.obretro.api.R.id.description)
    ExpandableTextView mDescription;

    public VideoBaseDetailsView(Context context) {
        super(context);
        init();
    }

    public VideoBaseDetailsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public VideoBaseDetailsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // The layout is attached before ButterKnife.inject so the bound ids can be found among
        // this view's children.
        LayoutInflater.from(getContext()).inflate(R.layout.base_details, this, true);
        ButterKnife.inject(this);
    }

    /**
     * video must be non-null, because every row reads from it.
     */
    public void setup(Video video) {
        // Example: age "16" becomes "16+", while a null or empty age gives null for this row.
        ViewUtils.setTextOrHide(mAgeValue, TextUtils.isEmpty(video.getAge()) ? null : video.getAge()+"+", mAgeTitle);
        ViewUtils.setTextOrHide(mYearValue, video.getYear(), mYearTitle);
        ViewUtils.setTextOrHide(mCountryValue, video.getCountry(), mCountryTitle);
        ViewUtils.setTextOrHide(mGenreValue, video.getGenresString(), mGenreTitle);
        // don't show video duration that less than 1 minute
        ViewUtils.setTextOrHide(mDurationValue, video.getDuration() > 60 ? Utils.formatDuration(getResources(), video.getDuration()) : null, mDurationTitle);
        // The description call passes both the title and the separator, so this section can be
        // hidden as a whole.
        ViewUtils.setTextOrHide(mDescription, video.getDescription(), mDescriptionTitle, mDescriptionSeparator);
    }

}
