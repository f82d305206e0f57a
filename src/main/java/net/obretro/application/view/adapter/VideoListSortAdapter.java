/*
 * Spinner adapter over the R.array.sort_mode_names strings. Each closed row shows the category
 * name as caption and a sort mode as text, and the dropdown uses the platform's simple spinner
 * dropdown row.
 */
package net.obretro.application.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import kz.mobikino.app.R;

public class VideoListSortAdapter extends ArrayAdapter<String> {

	private final LayoutInflater mInflater;
	private final CharSequence mCatName;

	public VideoListSortAdapter(Context context, CharSequence categoryName) {
		// The -1 layout is never used for the closed view because getView inflates its own. The
		// dropdown rows come from setDropDownViewResource below.
		super(context, -1, context.getResources().getStringArray(R.array.sort_mode_names));
		mCatName = categoryName;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		if (convertView == null) {
			view = mInflater.inflate(R.layout.sort_item, parent, false);

			TextView title = (TextView) view.findViewById(R.id.item_caption);
			title.setText(mCatName);
		} else {
			view = convertView;
		}
		// Both texts are set on every call, so a recycled row never keeps an older sort mode or
		// caption.
		String sortMode = getItem(position);
		TextView title = (TextView) view.findViewById(R.id.item_caption);
		TextView text = (TextView) view.findViewById(R.id.item_text);
		text.setText(sortMode);
		title.setText(mCatName);
		return view;
	}
}
