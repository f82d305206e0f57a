/*
 * Builds and displays a list of activities that can handle an intent, with each row showing the
 * activity's label and its icon to the left. getIntentList turns PackageManager resolve results
 * into ListItem rows, and can put a default entry, taken from the first of a supplied intent list,
 * at the head. getView sizes each row's icon using dimensions read once in the constructor.
 * ListItem's toString supplies the text that ArrayAdapter writes into each row.
 */
package net.obretro.application.purchase.adapters;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.obretro.api.R;

public class IntentAdapter extends ArrayAdapter<IntentAdapter.ListItem> {

    private final int mDrawablePadding;
    private final int mIconSize;

    public IntentAdapter(Context context, int resource, int textViewResourceId,
                         ListItem[] objects) {
        super(context, resource, textViewResourceId, objects);
        Resources resources = getContext().getResources();
        // Both dimensions are converted to pixels once here, so getView does not read resources
        // for every row.
        mDrawablePadding = resources.getDimensionPixelSize(R.dimen.padding);
        mIconSize = resources.getDimensionPixelSize(R.dimen.player_selection_dialog_item_icon_size);
    }

    public static ListItem[] getIntentList(Context ctx, Intent intent) {
        // The flags value 0 adds no extra matching options, and null is passed for the intents, so
        // no item carries an intent and no head entry is added.
        List<ResolveInfo> resInfos = ctx.getPackageManager().queryIntentActivities(intent, 0);
        return getIntentList(ctx, null, resInfos);
    }

    /**
     * When intents is non-null it must hold one more entry than resInfos: intents.get(i + 1) pairs
     * with resInfos.get(i), and intents.get(0) becomes the head. For example, 3 resolve results
     * need 4 intents.
     */
    public static ListItem[] getIntentList(Context ctx, ArrayList<Intent> intents, List<ResolveInfo> resInfos) {
        PackageManager pm = ctx.getPackageManager();

        ListItem[] items = new ListItem[resInfos.size()];
        for (int i = 0; i < resInfos.size(); i++) {
            ResolveInfo resInfo = resInfos.get(i);
            // This local, named context, holds the package name, which ends up in
            // ListItem.context.
            String context = resInfo.activityInfo.packageName;
            String packageClassName = resInfo.activityInfo.name;
            CharSequence label = resInfo.loadLabel(pm);
            Drawable icon = resInfo.loadIcon(pm);
            // The index is offset by one because index 0 of intents is reserved for the head
            // entry.
            Intent intent = intents == null ? null : intents.get(i + 1);
            items[i] = new ListItem(label.toString(), icon, context, packageClassName, intent);
        }

        if (intents != null) {
            // The first intent is the default player, placed at the head of the list
            ListItem[] list = new ListItem[items.length + 1];
            // Every resolved item moves one slot to the right, leaving slot 0 for the head entry.
            System.arraycopy(items, 0, list, 1, items.length);

            Intent intent = intents.get(0);
            try {
                // If the first intent's component is not found, the exception is swallowed and
                // items is returned without a head entry, giving resInfos.size() entries instead
                // of one more.
                ActivityInfo info = pm.getActivityInfo(intent.getComponent(), 0);
                list[0] = new ListItem(info.loadLabel(pm).toString(), info.loadIcon(pm), info.packageName, info.name,
                        intent);
                items = list;
            } catch (PackageManager.NameNotFoundException e) {
            }
        }
        return items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // super.getView inflates or reuses the row and sets its text from ListItem.toString.
        View v = super.getView(position, convertView, parent);
        TextView tv = (TextView) v.findViewById(android.R.id.text1);
        // setCompoundDrawables uses the drawable's bounds as they stand, so every icon is first
        // given a square of mIconSize pixels.
        getItem(position).icon.setBounds(0, 0, mIconSize, mIconSize);
        tv.setCompoundDrawables(getItem(position).icon, null, null, null);
        tv.setCompoundDrawablePadding(mDrawablePadding);
        return v;
    }

    /**
     * One selectable row: display name, icon, package name (held in context), activity class name,
     * and an intent that is null for rows built by the one-argument getIntentList.
     */
    public static class ListItem {
        public final String name;
        public final Drawable icon;
        public final String context;
        public final String packageClassName;
        public final Intent intent;


        public ListItem(String text, Drawable icon, String context, String packageClassName, Intent intent) {
            this.name = text;
            this.icon = icon;
            this.context = context;
            this.packageClassName = packageClassName;
            this.intent = intent;
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
