/*
 * Resolves the two episode text colors and the embed tint from resources once. It then hands them
 * to every EpisodeHolder it creates, so no bind repeats the lookups.
 */
package net.obretro.application.view.holder;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.View;

import net.obretro.api.R;
import net.obretro.api.model.Episode;
import net.obretro.application.view.adapter.ListAdapter;

public class EpisodeHolderCreator implements ListAdapter.EntityHolderCreator<Episode>
{
    private final Context mContext;

    private final ColorStateList mDefaultEpisodeTextColor;
    private final ColorStateList mEmbeddedEpisodeTextColor;
    private final int mEmbeddedHighlightColor;

    public EpisodeHolderCreator(Context context)
    {
        mContext = context;
        // The text color lists come from the imported api module R. The tint uses the app's R,
        // written in full because the import already takes the short name R.
        mDefaultEpisodeTextColor = context.getResources().getColorStateList(R.color.primary_text);
        mEmbeddedEpisodeTextColor = context.getResources().getColorStateList(R.color.secondary_text);
        mEmbeddedHighlightColor = context.getResources().getColor(kz.mobikino.app.R.color.embedded_episode_tint);
    }

    @Override
    public ListAdapter.EntityHolder<Episode> createHolder(View convertView)
    {
        return new EpisodeHolder(convertView, mContext,
            mDefaultEpisodeTextColor, mEmbeddedEpisodeTextColor, mEmbeddedHighlightColor);
    }
}
