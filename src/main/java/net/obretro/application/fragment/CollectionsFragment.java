/*
 * Shows all collections as rows of a grid inside a ListView, and tapping one opens
 * CollectionDetailsFragment. requestData fetches the list, and onReceive fills the adapter and
 * mData only while mData is still empty. On recreation, mData and the scroll position are read
 * from the bundle. onPause records the first visible item and its pixel offset so that
 * onViewStateRestored can scroll back.
 */
package net.obretro.application.fragment;

import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.ArrayList;

import kz.mobikino.app.R;

import net.obretro.api.Api;
import net.obretro.api.DataType;
import net.obretro.api.model.Collection;
import net.obretro.api.model.CollectionsList;
import net.obretro.application.utils.Utils;
import net.obretro.application.view.adapter.AbsPagerAdapter;
import net.obretro.application.view.adapter.List2GridAdapter;
import net.obretro.application.view.holder.CollectionHolderCreator;
import net.obretro.utils.Analytics;

public class CollectionsFragment extends BaseFragment {
    private static final String LIST = "list";
    private static final String LIST_SCROLL_POSITION = "list_scroll";
    private static final String FIRST_ELEMENT = "first";

    private List2GridAdapter<Collection> mCollectionsAdapter;
    /**
     * Loaded collections; this is the list written to the saved-state bundle.
     */
    private ArrayList<Collection> mData = new ArrayList();
    /**
     * Pixel top of the first visible child, which is usually zero or negative when a row is partly
     * scrolled off.
     */
    private int mListPosition;
    /**
     * Item index of the first visible collection, not its row index, so that it can be mapped back
     * to a row whatever the column count.
     */
    private int mFirstElementPosition;
    private ListView mList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            mListPosition = savedInstanceState.getInt(LIST_SCROLL_POSITION, 0);
            mFirstElementPosition = savedInstanceState.getInt(FIRST_ELEMENT);
            ArrayList<Collection> list = savedInstanceState.getParcelableArrayList(LIST);
            mData.addAll(list);
        }

        View root = inflater.inflate(R.layout.simple_list, container, false);

        // The adapter is built once per fragment instance, so a recreated view reuses it with its
        // items. The column count comes from collections_all_width and the container size.
        if (mCollectionsAdapter == null) {
            mCollectionsAdapter = new List2GridAdapter<Collection>(getActivity(),
                    Utils.getItemsInContainer(getResources(), R.dimen.collections_all_width, container),
                    R.layout.collections_item,
                    new CollectionHolderCreator(getActivity()));

            if (!mData.isEmpty()) {
                mCollectionsAdapter.fillItems(mData);
            }
        }

        mList = (ListView) root.findViewById(R.id.list);
        // The header is added before setAdapter, and the header count is added to or removed from
        // positions when scrolling is saved and restored.
        Utils.addActionBarSizedHeader(getActivity(), mList);

        mList.setAdapter(mCollectionsAdapter);

        mCollectionsAdapter.setOnItemClickListener(new AbsPagerAdapter.OnItemClickListener<Collection>() {
            @Override
            public void OnItemClick(Collection item) {
                // Taps are ignored while no callback is attached.
                if (mCallback != null)
                    mCallback.showDetails(CollectionDetailsFragment.newInstance(getActivity(), item));
            }
        });

        return root;
    }

    @Override
    public void requestData() {
        super.requestData();
        // Fetches when the host asks for fresh state or when nothing has been loaded yet.
        if (mCallback.shouldUpdateState() || mCollectionsAdapter.isEmpty()) {
            Api.getInstance().withCallbacks(getApiCallback())
                    .showLoading()
                    .shouldShowRetry()
                    .getCollections();
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Skipped at item 0, since the list already starts at the top. Otherwise the item is
        // converted to its row and shifted past the header, then offset by the saved pixel top.
        if (savedInstanceState != null && mFirstElementPosition > 0) {
            mList.setSelectionFromTop(mCollectionsAdapter.getRowByPosition(mFirstElementPosition) +
                    mList.getHeaderViewsCount(), mListPosition);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mList != null && mList.getChildCount() > 0) {
            mListPosition = mList.getChildAt(0).getTop();
            // The first visible list position minus the headers gives the row index, which
            // getAbsPosition turns back into an item index.
            mFirstElementPosition = mCollectionsAdapter.getAbsPosition(
                    mList.getFirstVisiblePosition() - mList.getHeaderViewsCount());
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(LIST_SCROLL_POSITION, mListPosition);
        outState.putParcelableArrayList(LIST, mData);
        outState.putInt(FIRST_ELEMENT, mFirstElementPosition);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detaches the adapter, which outlives the view, and drops the ListView reference.
        mList.setAdapter(null);
        mList = null;
    }

    @Override
    public void onReceive(DataType dataType, Parcelable data, Bundle extras) {
        super.onReceive(dataType, data, extras);
        CollectionsList list = (CollectionsList) data;
        // Only the first non-empty response is taken. mData then refers to the received list, so
        // that list is what gets saved.
        if (mData.isEmpty() && !list.getList().isEmpty()) {
            mCollectionsAdapter.addItems(list.getList());
            mData = list.getList();
        }
    }

    @Override
    Analytics.View getAnalyticsScreenName() {
        return Analytics.View.Collections;
    }
}
