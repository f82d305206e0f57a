/*
 * Shows one cast or crew member: photo, name, original name, an expandable biography and a
 * horizontal strip of films. The member comes from the arguments built by newInstance, or from
 * saved state after recreation, and it can be refreshed from the API. onReceive replaces the
 * member and reruns init, which shows or hides each section depending on whether its data is
 * present. Tapping a film opens its details through the host callback.
 */
package net.obretro.application.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import kz.mobikino.app.R;

import net.obretro.api.Api;
import net.obretro.api.DataType;
import net.obretro.api.model.Member;
import net.obretro.api.model.Video;
import net.obretro.application.utils.Utils;
import net.obretro.application.utils.ViewUtils;
import net.obretro.application.view.ExpandableTextView;
import net.obretro.application.view.ExtHorizontalList;
import net.obretro.application.view.StateViewImage;
import net.obretro.application.view.adapter.AbsPagerAdapter;
import net.obretro.application.view.adapter.VideoGalleryAdapter;
import net.obretro.utils.Analytics;
import net.obretro.utils.LangUtils;
import net.obretro.utils.Ln;

public class MemberInfoFragment extends BaseFragment {

    private static final String TAG = MemberInfoFragment.class.getName();
    /**
     * Key shared by the arguments bundle and the saved-state bundle.
     */
    private static final String EXTRA_MEMBER = "member";

    @InjectView(R.id.item_image)
    StateViewImage mMemberImage;
    @InjectView(R.id.item_title)
    TextView mMemberName;
    @InjectView(R.id.item_subtitle)
    TextView mMemberNameOrig;
    @InjectView(R.id.bio)
    ExpandableTextView mBio;
    @InjectView(R.id.bio_title)
    View mBioTitle;
    @InjectView(R.id.bio_sep)
    View mBioSep;
    @InjectView(R.id.filmography_sep)
    View mFilmographySep;
    @InjectView(R.id.filmography_title)
    View mFilmographyTitle;
    @InjectView(R.id.filmography_pager)
    ExtHorizontalList mFilmographyPager;

    /**
     * Member currently shown. It is replaced as a whole when the API responds.
     */
    private Member mMember;

    /**
     * Sends a view event with the member's name before building the fragment, so member must be
     * non-null.
     */
    public static Fragment newInstance(Context context, Member member) {
        Analytics.getInstance().sendEvent(Analytics.Category.Video, Analytics.Action.ViewMember, member.getName());
        Bundle b = new Bundle();
        b.putParcelable(EXTRA_MEMBER, member);
        b.putString("title", member.getName());
        return Fragment.instantiate(context, MemberInfoFragment.class.getName(), b);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loads only while the field is null. Saved state wins over the arguments because
        // onSaveInstanceState stores the latest copy, which may include data received from the
        // API.
        if (mMember == null) {
            if (savedInstanceState != null && savedInstanceState.containsKey(EXTRA_MEMBER)) {
                mMember = savedInstanceState.getParcelable(EXTRA_MEMBER);
            } else {
                mMember = getArguments().getParcelable(EXTRA_MEMBER);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.member_info, container, false);
        ButterKnife.inject(this, v);
        // The placeholder is set before any load, so a member without a usable avatar shows the
        // no-star icon.
        mMemberImage.getPlaceholder().setImageResource(R.drawable.ic_no_star);
        // Views are filled only when a member is known. init also runs updateMemberImage, so the
        // image load is requested twice on this path.
        if (mMember != null) {
            updateMemberImage();
            mMemberName.setText(mMember.getName());
            mMemberNameOrig.setText(mMember.getOriginalName());
            init();
        }
        return v;
    }

    private void updateMemberImage() {
        // Loads the big avatar only when Utils accepts it; otherwise the placeholder stays.
        if (Utils.isValidBigActorAvatar(mMember.getAvatar()))
            Utils.loadImage(getActivity(), mMemberImage, mMember.getAvatar().big);
    }

    @Override
    public void requestData() {
        super.requestData();
        // Requests full info when the host asks for a state update or when the known member has no
        // filmography yet. Because && binds tighter than ||, shouldUpdateState alone triggers the
        // request, and mMember is then dereferenced, so it must be set.
        if (mCallback.shouldUpdateState() || mMember != null && mMember.getFilmography().isEmpty()) {
            Api.getInstance().withCallbacks(getApiCallback()).getMemberInfo(mMember.getId());
        }
    }

    private void init() {
        updateMemberImage();

        // Falls back to the member's name when the title is empty.
        String title = mMember.getTitle();
        if (!LangUtils.isNotEmpty(title)) {
            title = mMember.getName();
        }
        setTitle(title);

        // The pager, its title and its separator are shown or hidden together.
        boolean haveFilmography = !mMember.getFilmography().isEmpty();
        ViewUtils.setVisible(haveFilmography, mFilmographyPager, mFilmographyTitle, mFilmographySep);
        if (haveFilmography) {
            // Each film uses the recommended_item layout and width, and a tap hands a
            // VideoInfoFragment to the host to display.
            VideoGalleryAdapter adapter = new VideoGalleryAdapter(getActivity(), R.layout.recommended_item,
                    R.dimen.recommended_item_width, new AbsPagerAdapter.OnItemClickListener<Video>() {
                @Override
                public void OnItemClick(Video item) {
                    mCallback.showDetails(VideoInfoFragment.newInstance(getActivity(), item));
                }
            });
            adapter.fillAll(mMember.getFilmography());
            mFilmographyPager.setAdapter(adapter);
        }

        // The bio, its separator and its title follow the same show-or-hide rule, keyed on a
        // non-empty bio.
        boolean showBio = !TextUtils.isEmpty(mMember.getBio());
        ViewUtils.setVisible(showBio, mBio, mBioSep, mBioTitle);
        if (showBio) {
            mBio.setText(mMember.getBio());
        }
    }

    @Override
    public void onReceive(DataType dataType, Parcelable result, Bundle extras) {
        super.onReceive(dataType, result, extras);
        Ln.d(TAG, "update video info");
        // A null result leaves the current member and the views as they are.
        if (result != null) {
            mMember = dataType.getData(result);
            init();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Persists the latest member so that onCreate can restore it in preference to the
        // arguments.
        outState.putParcelable(EXTRA_MEMBER, mMember);
    }

    @Override
    Analytics.View getAnalyticsScreenName() {
        return Analytics.View.MemberPage;
    }
}
