/*
 * Builds a plain-text share intent for the video passed in the arguments and lets the user pick a
 * target app. With no capable app a toast is shown, with exactly one the share starts at once, and
 * otherwise a list dialog offers the choices. Each share is logged to analytics with the video
 * title before the chosen activity is started.
 */
package net.obretro.application.fragment.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.widget.TextView;
import android.widget.Toast;

import kz.mobikino.app.R;

import net.obretro.api.model.Video;
import net.obretro.application.purchase.adapters.IntentAdapter;
import net.obretro.utils.Analytics;

public class ShareListDialog extends BaseDialogFragment
{

	/**
	 * Set in onCreateDialog and used as the analytics label in share, so share only runs after
	 * onCreateDialog.
	 */
	private String mTitle;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		// The arguments must carry a Video under "video"; without one, getTitle below fails.
		Video info=getArguments().getParcelable("video");

		mTitle = info.getTitle().toString();
		final Intent intent= getShareIntent(getActivity(), info);
		final IntentAdapter.ListItem[] items = IntentAdapter.getIntentList(getActivity(), intent);

		if(items.length==0)
		{
			Toast.makeText(getActivity(),R.string.share_error,Toast.LENGTH_SHORT).show();
		}
		else if(items.length==1)
		{
			share(intent, items[0]);
		}
		else
		{
			AlertDialog.Builder builder=new AlertDialog.Builder(getActivity(),net.obretro.api.R.style.AppCompatAlertDialog);
			TextView title= (TextView) LayoutInflater.from(getActivity()).inflate(net.obretro.api.R.layout.layout_dialog_title,null,false);
			title.setText(R.string.share_via);
			builder.setCustomTitle(title);
			builder.setPositiveButton(net.obretro.api.R.string.ok,new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					dismiss();
				}
			});
			builder.setAdapter(new IntentAdapter(getActivity(),R.layout.dialog_share_item,android.R.id.text1 , items), new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					// which indexes the same items array the adapter was built from, so it selects
					// the tapped target.
					share(intent, items[which]);
				}
			});
			return builder.show();
		}
		// The zero and one target cases still return a bare themed dialog, because the method has
		// to return a Dialog.
		return new AlertDialog.Builder(getActivity(),net.obretro.api.R.style.AppCompatAlertDialog).show();
	}

	private void share(Intent intent, IntentAdapter.ListItem item)
	{
		Analytics.getInstance().sendEvent(Analytics.Category.Share.name(),item.name, mTitle);
		// Setting the class makes the intent explicit, so only the chosen app receives it.
		intent.setClassName(item.context, item.packageClassName);
		startActivity(intent);
	}

	private static Intent getShareIntent(Context context, Video info)
	{
		Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND);
		// The share_body format gets title, year, description and URL in that order.
		sendIntent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.share_body, info.getTitle(), info.getYear(), info.getDescription(), info.getUrl()));
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.share_title, info.getTitle()));
		sendIntent.setType("text/plain");
		return sendIntent;
	}
}
