package net.obretro.player.tv;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.obretro.api.model.TvChannel;
import net.obretro.api.model.TvChannelsList;
import net.obretro.api.model.epg.EpgProgram;
import net.obretro.player.OnChannelSelectedListener;
import net.obretro.player.components.R;
import net.obretro.player.utils.ExpiringTvProgram;
import net.obretro.player.utils.ScheduleCache;
import net.obretro.player.view.ChannelItemView;

/**
 * Channel grid grouped by each channel's first genre: a full-width header row with the genre name
 * opens every group. Channels without a genre name come first, under no header. Each channel row
 * shows what it airs now, and the selected channel is highlighted.
 */
public class TvChannelsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int VIEW_TYPE_HEADER = 0;
    private static final int VIEW_TYPE_CHANNEL = 1;

    private final Context mContext;

    /**
     * Header titles (String) and channels (TvChannel) in display order.
     */
    private final List<Object> mItems = new ArrayList<>();
    private TvChannel mSelected;
    private OnChannelSelectedListener mListener;

    public TvChannelsAdapter(Context context) {
        mContext = context;
    }

    public void setOnChannelSelectedListener(OnChannelSelectedListener listener) {
        mListener = listener;
    }

    public void setup(TvChannelsList channels, TvChannel selected) {
        // Compared with equals() at bind time, so a different instance of the same channel is
        // still highlighted.
        mSelected = selected;

        // Groups keep the order in which their genre first appears in the list.
        Map<String, List<TvChannel>> groups = new LinkedHashMap<>();
        // Seeding the "" group first fixes its place at the head of the insertion-ordered map, so
        // unnamed channels lead the list. A null genre gets a separate group without a header,
        // placed where it first appears.
        groups.put("", new ArrayList<TvChannel>());
        for (TvChannel channel : channels.tvChannels) {
            String genre = channel.getFirstGenre();
            List<TvChannel> group = groups.get(genre);
            if (group == null) {
                group = new ArrayList<>();
                groups.put(genre, group);
            }
            group.add(channel);
        }

        mItems.clear();
        for (Map.Entry<String, List<TvChannel>> group : groups.entrySet()) {
            // Only the seeded "" group can be empty here. Every other group was created for a
            // channel.
            if (!group.getValue().isEmpty()) {
                if (!TextUtils.isEmpty(group.getKey())) {
                    mItems.add(group.getKey());
                }
                mItems.addAll(group.getValue());
            }
        }

        notifyDataSetChanged();
    }

    public boolean isHeader(int position) {
        // Header titles must be the only Strings in mItems.
        return mItems.get(position) instanceof String;
    }

    /**
     * The position that brings the channel's grid row into view: the start of that row, or the
     * group header when the channel sits in the group's first row. -1 if the channel is not
     * listed. For example, with 3 columns the 5th channel under a header at 0 gives 4.
     */
    public int getChannelScrollPosition(TvChannel channel, int spanCount) {
        // indexOf goes by TvChannel.equals().
        int position = channel == null ? -1 : mItems.indexOf(channel);
        if (position < 0) {
            return -1;
        }

        // Header rows span the whole grid, so every group starts on a new row.
        int groupStart = position;
        // Walks back to the item right after a header, or to 0 for the headerless first group.
        while (groupStart > 0 && !isHeader(groupStart - 1)) {
            groupStart--;
        }
        // spanCount must be at least 1. Integer division rounds the offset in the group down to a
        // whole row. Example: header at 0, channel at 2, 3 columns: groupStart 1, offset 1 → 0,
        // rowStart 1.
        int rowStart = groupStart + (position - groupStart) / spanCount * spanCount;

        // groupStart above 0 means a header sits right before the group. In the example above, 0
        // is returned so the header stays visible. The headerless first group simply returns 0.
        if (rowStart == groupStart && groupStart > 0) {
            return groupStart - 1;
        }
        return rowStart;
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    @Override
    public int getItemViewType(int position) {
        return isHeader(position) ? VIEW_TYPE_HEADER : VIEW_TYPE_CHANNEL;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE_HEADER) {
            TextView header = new TextView(mContext);
            header.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            int padding = mContext.getResources().getDimensionPixelSize(R.dimen.padding);
            header.setPadding(padding, padding, padding, padding / 2);
            header.setAllCaps(true);
            header.setTextColor(mContext.getResources().getColorStateList(R.color.secondary_text_inverse));
            return new HeaderHolder(header);
        } else {
            ChannelItemView item = new ChannelItemView(mContext);
            item.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            TypedValue background = new TypedValue();
            // Resolving references yields the theme's selectable background resource, which gives
            // rows click feedback.
            mContext.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, background, true);
            item.setBackgroundResource(background.resourceId);
            return new ChannelHolder(item);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof HeaderHolder) {
            ((HeaderHolder) holder).title.setText((String) mItems.get(position));
        } else {
            final TvChannel channel = (TvChannel) mItems.get(position);

            // Gaps are placeholders for holes in the schedule and are not worth showing.
            EpgProgram program = null;
            // Read from the cache at bind time, so a row only shows a new programme when it is
            // rebound.
            ExpiringTvProgram current = ScheduleCache.getInstance().getCurrentProgram(channel);
            if (current != null && !current.getEpgProgram().isGap()) {
                program = current.getEpgProgram();
            }

            ChannelItemView item = ((ChannelHolder) holder).item;
            item.setup(channel, program, channel.equals(mSelected));
            // Set on every bind because holders are reused, and the click must report the channel
            // now at this position.
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener is read at click time, so setting it after setup also works.
                    if (mListener != null) {
                        mListener.onChannelSelected(channel);
                    }
                }
            });
        }
    }

    private static class HeaderHolder extends RecyclerView.ViewHolder {
        final TextView title;

        HeaderHolder(TextView view) {
            super(view);
            title = view;
        }
    }

    private static class ChannelHolder extends RecyclerView.ViewHolder {
        final ChannelItemView item;

        ChannelHolder(ChannelItemView view) {
            super(view);
            item = view;
        }
    }
}
