/*
 * Creates VideoHolders that load the big cover on high-density screens or for any row view
 * carrying a tag, and the small cover otherwise. Screen density is checked once, at construction.
 */
package net.obretro.application.view.holder;

import android.content.Context;
import android.view.View;

import net.obretro.api.model.Video;
import net.obretro.application.utils.Utils;
import net.obretro.application.view.adapter.ListAdapter;

public class VideoHolderCreator implements ListAdapter.EntityHolderCreator<Video>
{
    protected final Context mContext;
    protected final boolean mIsHighDensityScreen;

    public VideoHolderCreator(Context context)
    {
        mContext = context;
        mIsHighDensityScreen = Utils.isHighDensityScreen(context);
    }

    @Override
    public ListAdapter.EntityHolder<Video> createHolder(View convertView)
    {

        // For example, on a normal-density screen an untagged view gets the small image. A tagged
        // view gets the big one on any screen.
        return new VideoHolder(convertView, mContext, mIsHighDensityScreen || ( convertView.getTag() != null));
    }

}
