/*
 * The Builder converts arbitrary filter items into Source objects and packs them into the fragment
 * arguments, together with the preselected ids and the choice mode. onCreate reads the sources and
 * the choice mode back, and onCreateView builds the list and checks the preselected rows.
 * confirm() turns the list's checked positions back into source ids. The list header shifts every
 * list position by the header count, so each place that moves between list positions and source
 * indexes must apply the same offset.
 */
package net.obretro.application.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import kz.mobikino.app.R;

import net.obretro.application.utils.Utils;
import net.obretro.utils.Analytics;
import net.obretro.utils.Converter;
import net.obretro.utils.LangUtils;

/**
 * Choice list of filter sources (genres, categories). The confirmed selection is broadcast locally
 * as ACTION_RESULT with the chosen source ids in EXTRA_SELECTED, then the screen is left.
 * Single choice confirms on tap; multiple choice confirms with the apply button.
 */
public class FilterFragment extends BaseFragment {

    /**
     * Receivers register for this action with LocalBroadcastManager; the intent carries an Integer
     * ArrayList of source ids.
     */
    public static final String ACTION_RESULT = "net.obretro.filter.RESULT";
    /**
     * This key is used twice: for the preselected ids in the arguments and for the confirmed ids
     * in the result broadcast.
     */
    public static final String EXTRA_SELECTED = "selected";

    private static final String EXTRA_SOURCES = "sources";
    private static final String EXTRA_MULTIPLE_CHOICE = "multiple_choice";

    /**
     * Set in onCreateView and cleared in onDestroyView; confirm() reaches it only through
     * listeners attached to the live view.
     */
    private ListView mList;
    private ArrayList<Source> mSources;
    private boolean mMultipleChoice;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These arguments are written by Builder.build, so the fragment is expected to be created
        // through the Builder.
        mSources = getArguments().getParcelableArrayList(EXTRA_SOURCES);
        mMultipleChoice = getArguments().getBoolean(EXTRA_MULTIPLE_CHOICE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_filter, container, false);
        mList = (ListView) view.findViewById(R.id.list);
        View apply = view.findViewById(R.id.filter_apply);

        // The header keeps the first row clear of the toolbar; choice positions count it, so
        // source indexes are shifted by the header count.
        Utils.addActionBarSizedHeader(getActivity(), mList);
        // In single mode, checking one row unchecks the previously checked row, so at most one id
        // can come back.
        mList.setChoiceMode(mMultipleChoice ? ListView.CHOICE_MODE_MULTIPLE : ListView.CHOICE_MODE_SINGLE);
        mList.setAdapter(new ArrayAdapter<>(getActivity(), mMultipleChoice
                ? android.R.layout.simple_list_item_multiple_choice
                : android.R.layout.simple_list_item_single_choice, mSources));

        // The ListView restores the user's checks itself after a recreation.
        ArrayList<Integer> selected = getArguments().getIntegerArrayList(EXTRA_SELECTED);
        // With one header row, source 0 sits at list position 1, source 1 at position 2, and so
        // on.
        for (int i = 0; i < mSources.size(); i++) {
            if (selected.contains(mSources.get(i).id)) {
                mList.setItemChecked(i + mList.getHeaderViewsCount(), true);
            }
        }

        if (mMultipleChoice) {
            apply.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirm();
                }
            });
        } else {
            apply.setVisibility(View.GONE);
            // ListView updates the checked position before calling this listener, so confirm()
            // already sees the tapped row.
            mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Positions below the header count belong to the header rather than to a
                    // source, so tapping the header does not confirm.
                    if (position >= mList.getHeaderViewsCount()) {
                        confirm();
                    }
                }
            });
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the view reference so the destroyed list is not kept while the fragment waits on
        // the back stack.
        mList = null;
    }

    /**
     * Collects the id of every checked source. Example: with one header and checked positions {1,
     * 3}, sources 0 and 2 are sent. If nothing is checked, an empty list is broadcast.
     */
    private void confirm() {
        ArrayList<Integer> selected = new ArrayList<>();
        // The keys are list positions, including the header.
        SparseBooleanArray checked = mList.getCheckedItemPositions();
        for (int i = 0; i < mSources.size(); i++) {
            // Positions with no entry read as false, so unchecked rows are skipped.
            if (checked.get(i + mList.getHeaderViewsCount())) {
                selected.add(mSources.get(i).id);
            }
        }

        Intent result = new Intent(ACTION_RESULT);
        result.putIntegerArrayListExtra(EXTRA_SELECTED, selected);
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(result);

        // Leaves the screen by returning to the previous back-stack entry after the result has
        // been sent.
        getFragmentManager().popBackStack();
    }

    @Override
    Analytics.View getAnalyticsScreenName() {
        return Analytics.View.Genres;
    }

    /**
     * Before calling build, filters, converter and selected must all be set; title and
     * multipleChoice are optional.
     */
    public static class Builder {
        private String title;
        private List<?> filters;
        private List<Integer> selected;
        private boolean multipleChoice;
        private Converter<?, Source> converter;

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        /**
         * Items of any type; the converter turns each into a Source.
         */
        public Builder filters(List<?> filters) {
            this.filters = filters;
            return this;
        }

        /**
         * Ids of the sources checked when the list opens.
         */
        public Builder selected(List<Integer> selected) {
            this.selected = selected;
            return this;
        }

        public Builder multipleChoice() {
            this.multipleChoice = true;
            return this;
        }

        /**
         * Its source type must be the item type of the filters.
         */
        public Builder converter(Converter<?, Source> converter) {
            this.converter = converter;
            return this;
        }

        @SuppressWarnings("unchecked")
        public Fragment build(Context context) {
            // The casts are unchecked, so nothing verifies at this point that the filters and the
            // converter agree; the converter() javadoc states that they must.
            List<Source> sources = LangUtils.map((List<Object>) filters, (Converter<Object, Source>) converter);

            Bundle args = new Bundle();
            args.putString(EXTRA_TITLE, title);
            // Bundle stores only ArrayList, so the lists are copied into ArrayList instances.
            args.putParcelableArrayList(EXTRA_SOURCES, new ArrayList<>(sources));
            args.putIntegerArrayList(EXTRA_SELECTED, new ArrayList<>(selected));
            args.putBoolean(EXTRA_MULTIPLE_CHOICE, multipleChoice);
            // Fragment.instantiate creates the fragment through its no-argument constructor and
            // attaches args, so the fragment can be recreated from the same arguments.
            return Fragment.instantiate(context, FilterFragment.class.getName(), args);
        }
    }

    /**
     * One choice of the list; its id is what comes back in EXTRA_SELECTED.
     */
    public static class Source implements Parcelable {
        public final int id;
        public final String title;

        public Source(int id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Reads the fields in the order writeToParcel writes them.
         */
        Source(Parcel in) {
            id = in.readInt();
            title = in.readString();
        }

        /**
         * The list shows this text.
         */
        @Override
        public String toString() {
            return title;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The order here must match Source(Parcel).
            dest.writeInt(id);
            dest.writeString(title);
        }

        /**
         * Android's Parcelable contract requires this static field in order to unparcel a Source.
         */
        public static final Parcelable.Creator<Source> CREATOR = new Parcelable.Creator<Source>() {
            @Override
            public Source createFromParcel(Parcel in) {
                return new Source(in);
            }

            @Override
            public Source[] newArray(int size) {
                return new Source[size];
            }
        };
    }
}
