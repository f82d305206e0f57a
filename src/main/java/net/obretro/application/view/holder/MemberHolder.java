/*
 * Shows a cast member's name, original name and small avatar in a row, for both flat and grouped
 * lists; the grouped update ignores the section. When Utils rejects the avatar, the image is
 * hidden and the no-star placeholder is shown.
 */
package net.obretro.application.view.holder;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import kz.mobikino.app.R;

import net.obretro.api.model.Member;
import net.obretro.application.utils.Utils;
import net.obretro.application.view.StateViewImage;
import net.obretro.application.view.adapter.GroupedListAdapter;
import net.obretro.application.view.adapter.ListAdapter;

public class MemberHolder implements ListAdapter.EntityHolder<Member>, GroupedListAdapter.Holder<String, Member>
{
    @InjectView(R.id.item_image) StateViewImage mImage;
    @InjectView(R.id.item_title) TextView mTitle;
    @InjectView(R.id.item_subtitle) TextView mSubtitle;

    private final Context mContext;

    public MemberHolder(View view, Context context)
    {
        mContext = context;
        ButterKnife.inject(this, view);
        // Set once at construction so the placeholder is in place before the first update.
        mImage.getPlaceholder().setImageResource(R.drawable.ic_no_star);
    }

    @Override
    public void update(Member member)
    {

        // Both branches set the image's visibility because rows are reused. A row that last showed
        // the placeholder must have its image made visible again before loading.
        if(Utils.isValidSmallActorAvatar(member.getAvatar())) {
            mImage.getImage().setVisibility(View.VISIBLE);
            Utils.loadImage(mContext, mImage, member.getAvatar().small);
        } else {
            mImage.getImage().setVisibility(View.INVISIBLE);
            // The placeholder is forced visible and reset here, since no image load runs in this
            // branch.
            mImage.getPlaceholder().setVisibility(View.VISIBLE);
            mImage.getPlaceholder().setImageResource(R.drawable.ic_no_star);
        }

        mTitle.setText(member.getName());
        // Fills the subtitle with the original name.
        mSubtitle.setText(member.getOriginalName());
    }

    @Override
    public void update(String section, Member object)
    {
        update(object);
    }
}
