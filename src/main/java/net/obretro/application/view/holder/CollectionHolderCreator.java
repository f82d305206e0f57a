/*
 * Creates a CollectionHolder for each row view the list adapter hands over, passing along the
 * context given here.
 */
package net.obretro.application.view.holder;

import android.content.Context;
import android.view.View;

import net.obretro.api.model.Collection;
import net.obretro.application.view.adapter.ListAdapter;

public class CollectionHolderCreator implements ListAdapter.EntityHolderCreator<Collection>
{
    /**
     * The same context goes to every holder this creator makes.
     */
    protected final Context mContext;

    public CollectionHolderCreator(Context context)
    {
        mContext = context;
    }

    @Override
    public ListAdapter.EntityHolder<Collection> createHolder(View convertView)
    {
        return new CollectionHolder(convertView, mContext);
    }
}
