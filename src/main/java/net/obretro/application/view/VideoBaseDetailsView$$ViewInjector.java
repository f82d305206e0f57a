/*
 * Binds VideoBaseDetailsView's thirteen view fields to views found by id in the given source, and
 * reset clears them all again. inject must run before the target reads its fields. After reset,
 * the fields stay null until inject is called once more.
 */
package net.obretro.application.view;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import kz.mobikino.app.R;

public class VideoBaseDetailsView$$ViewInjector {
    /**
     * Each findRequiredView call throws, with the quoted field name in its message, if the id is
     * not found. The casts to TextView and ExpandableTextView throw if the layout uses other view
     * types.
     */
    public static void inject(ButterKnife.Finder finder, final VideoBaseDetailsView target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.age_title, "field 'mAgeTitle'");
        // Fields are assigned directly, so in VideoBaseDetailsView they must stay non-private and
        // in this package.
        target.mAgeTitle = view;
        view = finder.findRequiredView(source, R.id.age_value, "field 'mAgeValue'");
        target.mAgeValue = (TextView) view;
        view = finder.findRequiredView(source, R.id.year_title, "field 'mYearTitle'");
        target.mYearTitle = view;
        view = finder.findRequiredView(source, R.id.year_value, "field 'mYearValue'");
        target.mYearValue = (TextView) view;
        view = finder.findRequiredView(source, R.id.country_title, "field 'mCountryTitle'");
        target.mCountryTitle = view;
        view = finder.findRequiredView(source, R.id.country_value, "field 'mCountryValue'");
        target.mCountryValue = (TextView) view;
        view = finder.findRequiredView(source, R.id.genre_title, "field 'mGenreTitle'");
        target.mGenreTitle = view;
        view = finder.findRequiredView(source, R.id.genre_value, "field 'mGenreValue'");
        target.mGenreValue = (TextView) view;
        view = finder.findRequiredView(source, R.id.duration_title, "field 'mDurationTitle'");
        target.mDurationTitle = view;
        view = finder.findRequiredView(source, R.id.duration_value, "field 'mDurationValue'");
        target.mDurationValue = (TextView) view;
        view = finder.findRequiredView(source, R.id.description_sep, "field 'mDescriptionSeparator'");
        target.mDescriptionSeparator = view;
        view = finder.findRequiredView(source, R.id.description_title, "field 'mDescriptionTitle'");
        target.mDescriptionTitle = view;
        view = finder.findRequiredView(source, net.obretro.api.R.id.description, "field 'mDescription'");
        target.mDescription = (ExpandableTextView) view;
    }

    /**
     * Nulls every field set by inject, so the target no longer holds the bound views.
     */
    public static void reset(VideoBaseDetailsView target) {
        target.mAgeTitle = null;
        target.mAgeValue = null;
        target.mYearTitle = null;
        target.mYearValue = null;
        target.mCountryTitle = null;
        target.mCountryValue = null;
        target.mGenreTitle = null;
        target.mGenreValue = null;
        target.mDurationTitle = null;
        target.mDurationValue = null;
        target.mDescriptionSeparator = null;
        target.mDescriptionTitle = null;
        target.mDescription = null;
    }
}
