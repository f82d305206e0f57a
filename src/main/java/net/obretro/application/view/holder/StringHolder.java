/*
 * Puts one string into a title view. It serves as a flat list row and as the grouped list's header
 * holder. In the grouped case the Void section carries nothing and is ignored.
 */
package net.obretro.application.view.holder;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import kz.mobikino.app.R;

import net.obretro.application.view.adapter.GroupedListAdapter;
import net.obretro.application.view.adapter.ListAdapter;

public class StringHolder implements GroupedListAdapter.Holder<Void, String>, ListAdapter.EntityHolder<String>
{
    @InjectView(R.id.item_title) TextView mTitle;

    public StringHolder(View view)
    {
        ButterKnife.inject(this, view);
    }

    @Override
    public void update(String object)
    {
        mTitle.setText(object);
    }

    @Override
    public void update(Void section, String object)
    {
        // Forwards to the single-argument update, so header and row display match.
        update(object);
    }
}
