/*
 * Lists a video's members grouped by type under captioned headers, laid out as a grid inside each
 * group. Groups follow the order of the member_types resource array, and each one is captioned by
 * the entry at the same index of member_type_names. Members whose type does not appear in that
 * array are not added. Tapping a member opens its detail page through the host callback.
 */
package net.obretro.application.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kz.mobikino.app.R;

import net.obretro.api.model.Member;
import net.obretro.api.model.Video;
import net.obretro.application.utils.Utils;
import net.obretro.application.view.adapter.AbsPagerAdapter;
import net.obretro.application.view.adapter.GroupedListAdapter;
import net.obretro.application.view.adapter.List2GridGroupedAdapter;
import net.obretro.application.view.holder.MemberHolder;
import net.obretro.application.view.holder.StringHolder;
import net.obretro.utils.Analytics;

public class MembersListFragment extends BaseFragment {

    /**
     * Logs the view with the video's title, then passes the video and a fixed members title as
     * arguments.
     */
    public static Fragment newInstance(Context context, Video video) {
        Analytics.getInstance().sendEvent(Analytics.Category.Video, Analytics.Action.ViewRoles, video.getTitle().toString());
        Bundle b = new Bundle();
        b.putParcelable("video", video);
        b.putString("title", context.getString(R.string.title_members));
        return Fragment.instantiate(context, MembersListFragment.class.getName(), b);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView list = (ListView) inflater.inflate(R.layout.members_list, container, false);
        Video video = getArguments().getParcelable("video");

        // The column count comes from how many items of details_members_width fit into the
        // container. Headers use StringHolder and members use MemberHolder.
        List2GridGroupedAdapter<String, Member> adapter = new List2GridGroupedAdapter<>(getActivity(),
                R.layout.members_list_header, Utils.getItemsInContainer(getResources(), R.dimen.details_members_width, container),
                R.layout.members_list_item, new GroupedListAdapter.HolderCreator<String, Member>() {
            @Override
            public GroupedListAdapter.Holder<Void, String> createHeaderHolder(View convertView) {
                return new StringHolder(convertView);
            }

            @Override
            public GroupedListAdapter.Holder<String, Member> createChildHolder(View convertView) {
                return new MemberHolder(convertView, getActivity());
            }
        });

        adapter.setOnItemClickListener(new AbsPagerAdapter.OnItemClickListener<Member>() {
            @Override
            public void OnItemClick(Member item) {
                // Null items are ignored, so no detail page is opened for them.
                if (item != null)
                    mCallback.showDetails(MemberInfoFragment.newInstance(getActivity(), item));
            }
        });

        // membersByType groups members by type. memberTypeNames keeps insertion order, so headers
        // follow the resource array.
        HashMap<String, ArrayList<Member>> membersByType = new HashMap<>();
        LinkedHashMap<String, String> memberTypeNames = new LinkedHashMap<>();
        String[] types = getResources().getStringArray(R.array.member_types);
        String[] captions = getResources().getStringArray(R.array.member_type_names);
        // The two arrays are paired by index; captions must be at least as long as types, or this
        // loop throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < types.length; i++) {
            memberTypeNames.put(types[i], captions[i]);
        }

        for (Member member : video.getMembers()) {
            String type = member.getType();
            // A type's list is created the first time that type is seen, so each type maps to one
            // list.
            ArrayList<Member> members = membersByType.get(type);
            if (members == null) {
                members = new ArrayList<>();
                membersByType.put(type, members);
            }
            members.add(member);
        }
        for (Map.Entry<String, String> entry : memberTypeNames.entrySet()) {
            // A type with no members passes null as its items.
            adapter.addItems(entry.getValue(), membersByType.get(entry.getKey()));
        }

        // The header is added before setAdapter, which older ListView versions require for header
        // views.
        Utils.addActionBarSizedHeader(getActivity(), list);
        list.setAdapter(adapter);

        return list;
    }

    @Override
    Analytics.View getAnalyticsScreenName() {
        return Analytics.View.MembersList;
    }
}
