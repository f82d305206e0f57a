/*
 * Shows the activities that can handle an intent as a list of labelled rows with icons. The
 * createIntentList methods turn ResolveInfo results into ListItem rows. The second one can also
 * sort the rows and put a specific component first. getView then draws each row's icon to the left
 * of its text at a fixed size taken from dimension resources.
 */
package net.obretro.utils;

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

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import net.obretro.commons.R;

public class IntentAdapter extends ArrayAdapter<IntentAdapter.ListItem> {
	/**
	 * Both sizes are read once, in pixels, in the constructor, and reused for every row.
	 */
	private final int mDrawablePadding;
	private final int mIconSize;

	public IntentAdapter(Context context, int resource,
			int textViewResourceId, ListItem[] objects) {
		super(context, resource, textViewResourceId, objects);

		Resources r = getContext().getResources();
		mDrawablePadding = r
				.getDimensionPixelSize(R.dimen.padding);
		mIconSize = r.getDimensionPixelSize(
				R.dimen.player_selection_dialog_item_icon_size);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = super.getView(position, convertView, parent);
		TextView tv = (TextView) v.findViewById(android.R.id.text1);
		// setCompoundDrawables draws a Drawable within its bounds, so the bounds are set to a
		// square of mIconSize on each call. Without this, icons could show at their own size or
		// not at all.
		getItem(position).icon.setBounds(0, 0, mIconSize, mIconSize);
		tv.setCompoundDrawables(getItem(position).icon, null, null, null);
		tv.setCompoundDrawablePadding(mDrawablePadding);
		return v;
	}

	/**
	 * Asks PackageManager for every activity matching the intent, with flags 0. The rows have no
	 * intent of their own (null), so a caller has to rebuild one from packageName and className.
	 */
	public static ListItem[] createIntentList(Context context, Intent intent) {
		PackageManager manager = context.getPackageManager();
		List<ResolveInfo> resInfos = manager.queryIntentActivities(intent, 0);
		ListItem[] items = new ListItem[resInfos.size()];
		for (int i = 0; i < resInfos.size(); i++) {
			ResolveInfo ri = resInfos.get(i);
			String name = ri.loadLabel(manager).toString();
			Drawable icon = ri.loadIcon(manager);
			String packageName = ri.activityInfo.packageName;
			String className = ri.activityInfo.name;
			items[i] = new ListItem(name, icon, packageName, className, null);
		}
		return items;
	}

	/**
	 * resInfos and intents are parallel lists, so row i pairs resInfos[i] with intents[i]. intents
	 * must hold at least resInfos.size() entries. obretroIntent, when given, becomes the first row
	 * and is never part of the sort.
	 */
	public static ListItem[] createIntentList(Context context,
											  Intent obretroIntent, List<ResolveInfo> resInfos,
											  List<Intent> intents, boolean sort) {
		PackageManager manager = context.getPackageManager();
		ListItem[] items = new ListItem[resInfos.size()];
		for (int i = 0; i < resInfos.size(); i++) {
			ResolveInfo ri = resInfos.get(i);
			String name = ri.loadLabel(manager).toString();
			Drawable icon = ri.loadIcon(manager);
			String packageName = ri.activityInfo.packageName;
			String className = ri.activityInfo.name;
			Intent intent = intents.get(i);
			items[i] =
					new ListItem(name, icon, packageName, className, intent);
		}

		if (sort) {
			// Labels containing "obretro" (any case) sort first; ties are ordered by case-sensitive
			// label comparison.
			Arrays.sort(items, new Comparator<ListItem>() {
				@Override
				public int compare(ListItem lhs, ListItem rhs) {
					final boolean isLObretroPlayer = lhs.name.toLowerCase()
							.contains("obretro");
					final boolean isRObretroPlayer = rhs.name.toLowerCase()
							.contains("obretro");
					// Example: labels "Zeta", "alpha" and "Obretro Player" sort to "Obretro
					// Player", "Zeta", "alpha". compareTo places uppercase letters before
					// lowercase ones.
					if (isLObretroPlayer == isRObretroPlayer) {
						return lhs.name.compareTo(rhs.name);
					} else if (isLObretroPlayer) {
						return -1;
					} else {
						return 1;
					}
				}
			});
		}

		// The sorted rows are copied one slot to the right so index 0 is free for the component
		// named by obretroIntent. With 3 rows the result has 4.
		if (obretroIntent != null) {
			final ListItem[] finalItems = new ListItem[items.length + 1];
			System.arraycopy(items, 0, finalItems, 1, items.length);
			try {
				final ActivityInfo info = manager
						.getActivityInfo(obretroIntent.getComponent(), 0);
				final String name = info.loadLabel(manager).toString();
				final Drawable icon = info.loadIcon(manager);
				final String packageName = info.packageName;
				final String className = info.name;
				finalItems[0] =
						new ListItem(name, icon, packageName, className,
								obretroIntent);
				return finalItems;
			} catch (PackageManager.NameNotFoundException ignored) {
			}
		}

		return items;
	}

	/**
	 * One row of the list. Its intent is null for rows from the single-intent createIntentList.
	 */
	public static class ListItem {
		public final String name;
		public final Drawable icon;
		public final String packageName;
		public final String className;
		public final Intent intent;

		public ListItem(String name, Drawable icon, String packageName,
				String className, Intent intent) {
			this.name = name;
			this.icon = icon;
			this.packageName = packageName;
			this.className = className;
			this.intent = intent;
		}

		@Override
		public String toString() {
			// ArrayAdapter shows toString() in the text view, so the row's label is what the user
			// sees.
			return name;
		}
	}
}
