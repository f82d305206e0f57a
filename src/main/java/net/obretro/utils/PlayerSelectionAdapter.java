/*
 * Builds and shows a list of video players to choose from. createItems turns descriptors of
 * installed external apps into items whose labels and icons come from PackageManager, optionally
 * sorts them, and puts the app's built-in players ahead of them. The adapter draws each item as
 * its name in the text1 view with its icon on the left, and findPosition maps a package name back
 * to a list index for preselection.
 */
package net.obretro.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.obretro.commons.R;

public class PlayerSelectionAdapter extends ArrayAdapter<PlayerSelectionAdapter.AdapterItem> {

    private static final String APP_NAME = "obretro";

    /**
     * Both sizes are read once from dimension resources, in pixels, and reused for every row.
     */
    private final int mDrawablePadding;
    private final int mIconSize;

    public PlayerSelectionAdapter(Context context, int resource, List<AdapterItem> players) {
        // text1 is the TextView the base ArrayAdapter fills with each item's toString(), which is
        // its name.
        super(context, resource, android.R.id.text1, players);
        Resources res = getContext().getResources();
        mDrawablePadding = res.getDimensionPixelSize(R.dimen.padding);
        mIconSize = res.getDimensionPixelSize(R.dimen.player_selection_dialog_item_icon_size);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        // setCompoundDrawables draws the icon at its bounds, so they are set to a square of the
        // configured size first; the drawable itself is modified each time its row is shown.
        getItem(position).icon.setBounds(0, 0, mIconSize, mIconSize);
        TextView textView = (TextView) view.findViewById(android.R.id.text1);
        textView.setCompoundDrawables(getItem(position).icon, null, null, null);
        textView.setCompoundDrawablePadding(mDrawablePadding);
        return view;
    }

    public static List<AdapterItem> createItems(final Context context, List<AppPlayerDescriptor> internalPlayers, List<ExternalPlayerDescriptor> externalPlayerDescriptors, boolean sortExternalPlayers) {
        final PackageManager packageManager = context.getPackageManager();
        List<AdapterItem> adapterItems = new ArrayList<AdapterItem>();
        for (int i = 0; i < externalPlayerDescriptors.size(); i++) {
            AdapterItem item = AdapterItem.create(packageManager, externalPlayerDescriptors.get(i));
            adapterItems.add(item);
        }

        if (sortExternalPlayers) {
            // Only external items are in the list at this point, so built-in players are never
            // reordered.
            Collections.sort(adapterItems, new Comparator<AdapterItem>() {
                @Override
                public int compare(AdapterItem lhs, AdapterItem rhs) {
                    // the app's own players go first, the rest by name
                    boolean lhsOwn = lhs.name.toLowerCase().startsWith(APP_NAME);
                    boolean rhsOwn = rhs.name.toLowerCase().startsWith(APP_NAME);
                    if (lhsOwn != rhsOwn) {
                        return lhsOwn ? -1 : 1;
                    }
                    return lhs.name.compareTo(rhs.name);
                }
            });
        }

        if (internalPlayers != null && !internalPlayers.isEmpty()) {
            List<AdapterItem> appInEntities = new ArrayList<AdapterItem>();
            for (int i = 0; i < internalPlayers.size(); i++) {
                AdapterItem item = AdapterItem.create(context, internalPlayers.get(i));
                appInEntities.add(item);
            }

            // Built-in players go in at index 0 in their given order; a null or empty list adds
            // nothing.
            adapterItems.addAll(0, appInEntities);
        }

        return adapterItems;
    }

    /**
     * Returns the index of the first item whose intent targets the package, or 0 when the name is
     * empty or nothing matches, which looks the same as a match at index 0; items without an
     * intent are skipped.
     */
    public static int findPosition(List<AdapterItem> players, String packageName) {
        int result = 0;
        if (!TextUtils.isEmpty(packageName)) {
            for (int i = 0; i < players.size(); i++) {
                AdapterItem item = players.get(i);
                if (item.intent != null && packageName.equals(item.intent.getPackage())) {
                    result = i;
                    break;
                }
            }
        }
        return result;
    }

    public static class AdapterItem {
        public final String name;
        public final Drawable icon;
        public final Intent intent;
        /**
         * True for items built from external descriptors, false for built-in players.
         */
        public final boolean external;

        public static AdapterItem create(PackageManager pm, ExternalPlayerDescriptor d) {
            String name = d.info.loadLabel(pm).toString();
            Drawable icon = d.info.loadIcon(pm);
            return new AdapterItem(name, icon, d.intent, true);
        }

        public static AdapterItem create(Context context, AppPlayerDescriptor d) {
            String name = context.getString(d.textResId);
            Drawable icon = context.getResources().getDrawable(d.iconResId);
            return new AdapterItem(name, icon, d.intent, false);
        }

        public AdapterItem(String name, Drawable icon, Intent intent, boolean external) {
            this.name = name;
            this.icon = icon;
            this.intent = intent;
            this.external = external;
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
