/*
 * Shows a video's screenshots in a pager and tracks the current page across view destruction and
 * recreation. newInstance stores the video, the starting index and the title in the arguments.
 * onCreate takes the starting page from the saved state or the arguments, and onCreateView fills
 * the adapter with the screenshots and jumps to that page. onSaveInstanceState and onDestroyView
 * copy the current page into mPosition, so returning from the back stack or recreating the
 * fragment reopens the same page.
 */
package net.obretro.application.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import kz.mobikino.app.R;

import net.obretro.api.model.Image;
import net.obretro.api.model.Video;
import net.obretro.application.view.ExtViewPager;
import net.obretro.application.view.adapter.ImageGalleryPagerAdapter;
import net.obretro.utils.Analytics;

/**
 * Full-screen pager of a video's screenshots, one per page, opened at the chosen one and titled
 * with the video title.
 */
public class GalleryFragment extends BaseFragment {

    private static final String EXTRA_VIDEO = "video";
    private static final String EXTRA_POSITION = "position";

    private ExtViewPager mPager;
    /**
     * The page to show the next time the view is built; it is refreshed whenever the pager is torn
     * down or its state is saved.
     */
    private int mPosition;

    /**
     * selected must be one of video.getScreenshots(); an unknown one opens the first page.
     */
    public static Fragment newInstance(Context context, Video video, Image selected) {
        Bundle b = new Bundle();
        b.putParcelable(EXTRA_VIDEO, video);
        // indexOf compares by equals and returns -1 for an image that is not found, so Math.max
        // turns that into page 0.
        b.putInt(EXTRA_POSITION, Math.max(video.getScreenshots().indexOf(selected), 0));
        b.putString(EXTRA_TITLE, String.valueOf(video.getTitle()));
        return Fragment.instantiate(context, GalleryFragment.class.getName(), b);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The page shown last wins over the chosen one after a recreation.
        mPosition = savedInstanceState != null
                ? savedInstanceState.getInt(EXTRA_POSITION)
                : getArguments().getInt(EXTRA_POSITION);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mPager = (ExtViewPager) inflater.inflate(R.layout.fragment_gallery, container, false);
        Video video = getArguments().getParcelable(EXTRA_VIDEO);

        ImageGalleryPagerAdapter adapter = new ImageGalleryPagerAdapter(getActivity(), R.layout.gallery_item, -1, mPager);
        adapter.fillAll(video.getScreenshots());
        mPager.setAdapter(adapter);
        // Passing false jumps straight to the page with no scroll animation.
        mPager.setCurrentItem(mPosition, false);
        return mPager;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // mPager is null while the view is destroyed but the fragment is kept; in that case the
        // value stored by onDestroyView is saved.
        if (mPager != null) {
            mPosition = mPager.getCurrentItem();
        }
        outState.putInt(EXTRA_POSITION, mPosition);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // This is stored before the pager is released, so a later onSaveInstanceState without a
        // view still has the page.
        mPosition = mPager.getCurrentItem();
        mPager = null;
    }

    @Override
    Analytics.View getAnalyticsScreenName() {
        return Analytics.View.Gallery;
    }
}
