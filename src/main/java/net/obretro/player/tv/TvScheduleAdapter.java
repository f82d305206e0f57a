package net.obretro.player.tv;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import net.obretro.api.model.epg.EpgProgram;
import net.obretro.player.components.R;
import net.obretro.player.view.CurrentProgramView;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

/**
 * Schedule list filled day by day; every day gets a sticky header with its date. A header's
 * separator line (schedule_header_separator) starts hidden and is shown by the list owner once the
 * header has become sticky.
 */
public class TvScheduleAdapter extends BaseAdapter implements StickyListHeadersAdapter {

    private final Context mContext;
    private final DateFormat mTimeFormat;

    private final List<EpgProgram> mPrograms = new ArrayList<>();
    /**
     * The number of the day each programme was added with, counting addDay calls from 0; it is
     * the programme's header id.
     */
    private final List<Integer> mProgramDays = new ArrayList<>();
    /**
     * Counts every addDay call, including calls with an empty list. Such a day takes an id but
     * adds no rows, so header ids can skip numbers.
     */
    private int mDays;

    public TvScheduleAdapter(Context context) {
        mContext = context;
        // Shared by every row. SimpleDateFormat keeps state, so it is only used from getView.
        mTimeFormat = new SimpleDateFormat(context.getString(R.string.player_components__program_date_format_pattern));
    }

    /**
     * Appends the programmes of the day after the last one added.
     */
    public void addDay(List<EpgProgram> programs) {
        for (EpgProgram program : programs) {
            mPrograms.add(program);
            // Both lists grow together, so one position indexes a programme and its day.
            mProgramDays.add(mDays);
        }
        mDays++;

        notifyDataSetChanged();
    }

    /**
     * The programme airing now or, in a hole of the schedule, the next one; the last programme
     * when all have ended, and 0 for an empty list.
     */
    public int getClosestToNowProgramPosition() {
        long now = System.currentTimeMillis();
        for (int i = 0; i < mPrograms.size(); i++) {
            // Assumes airing order. The first programme ending after now is the one on air, or the
            // next one after a hole. An end equal to now counts as ended.
            if (mPrograms.get(i).getEndDate().getTime() > now) {
                return i;
            }
        }
        // Example: with 5 programmes that have all ended, this is 4.
        return mPrograms.isEmpty() ? 0 : mPrograms.size() - 1;
    }

    /**
     * Whether the item at the position belongs to the first day in the list.
     */
    public boolean isFirstHeader(int position) {
        // The emptiness check keeps getHeaderId(0) in range. The position itself must be valid.
        return !mPrograms.isEmpty() && getHeaderId(position) == getHeaderId(0);
    }

    @Override
    public int getCount() {
        return mPrograms.size();
    }

    @Override
    public EpgProgram getItem(int position) {
        return mPrograms.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions make stable ids, because addDay only appends.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The cast holds because this adapter has a single view type and only creates
        // CurrentProgramView.
        CurrentProgramView view = (CurrentProgramView) convertView;
        if (view == null) {
            view = new CurrentProgramView(mContext);
            int padding = mContext.getResources().getDimensionPixelSize(R.dimen.padding);
            // Padding is applied once, at creation. Recycled views keep it.
            view.setPadding(padding, padding / 2, padding, padding / 2);
        }
        view.setup(getItem(position), mTimeFormat);
        return view;
    }

    @Override
    public long getHeaderId(int position) {
        // Consecutive rows with the same day number share one sticky header.
        return mProgramDays.get(position);
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        HeaderHolder holder;
        if (convertView == null) {
            holder = new HeaderHolder(mContext);
            convertView = holder.root;
            convertView.setTag(holder);
        } else {
            holder = (HeaderHolder) convertView.getTag();
        }

        // The day is the one the programme starts on, e.g. "Monday, March 7".
        long start = getItem(position).getStartDate().getTime();
        holder.title.setText(DateUtils.formatDateTime(mContext, start,
                DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR));
        return convertView;
    }

    /**
     * Day title over a separator line, on the content background so rows scrolling under a sticky
     * header do not show through.
     */
    private static class HeaderHolder {
        final LinearLayout root;
        final TextView title;

        HeaderHolder(Context context) {
            int padding = context.getResources().getDimensionPixelSize(R.dimen.padding);

            root = new LinearLayout(context);
            root.setOrientation(LinearLayout.VERTICAL);
            root.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            root.setBackgroundResource(R.color.player_components__tv_content_background);

            title = new TextView(context);
            title.setPadding(padding, padding, padding, padding / 2);
            title.setAllCaps(true);
            title.setTextColor(context.getResources().getColorStateList(R.color.accented_text));
            root.addView(title, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));

            View separator = new View(context);
            // The id lets the list owner find the separator and show it once the header is sticky.
            separator.setId(R.id.schedule_header_separator);
            separator.setBackgroundColor(title.getTextColors().getDefaultColor());
            // GONE, so the separator takes no space until it is shown.
            separator.setVisibility(View.GONE);
            // One dp in whole pixels, never under 1. For example, 480 dpi gives 3 px, and 120 dpi
            // gives 0, raised to 1.
            int height = Math.max(1, context.getResources().getDisplayMetrics().densityDpi / 160);
            root.addView(separator, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        }
    }

    /**
     * Implemented by the owner of the list to open the details of a programme's video object.
     */
    public interface OnVodObjectWatchRequestReceivedListener {
        void onVodObjectWatchRequestReceived(int vodObjectId);
    }
}
