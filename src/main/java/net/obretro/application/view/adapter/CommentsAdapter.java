/*
 * Binds comments to list rows: the author name, a date that shows only the time for today's
 * comments, the text, an indent spacer for replies, and a round avatar. When the avatar address is
 * not valid, or the image has not loaded, the row shows the author's initials instead.
 * CommentHolderCreator builds one CommentHolder per row view. The holder's update resets the
 * avatar state and refills every text on each bind.
 */
package net.obretro.application.view.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.Date;

import kz.mobikino.app.R;

import net.obretro.api.model.Comment;
import net.obretro.application.utils.PicassoCircleTransformation;
import net.obretro.application.utils.Utils;
import net.obretro.application.view.StateViewImage;

public class CommentsAdapter extends ListAdapter<Comment>
{
	private static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("HH:mm");
	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd.MM.yy");

	public CommentsAdapter(Context context)
	{
		super(context, R.layout.comment_item, new CommentHolderCreator(context));
	}

	public static String formatDate(Date date, String todayTemplate)
	{
		String formatted;
		if (DateUtils.isToday(date.getTime()))
		{
			// Today's dates put only the time into the template: with the template "Today, %s", a
			// comment at 14:05 gives "Today, 14:05". Other days use day.month.two-digit-year.
			formatted = String.format(todayTemplate, TIME_FORMAT.format(date));
		} else
		{
			formatted = DATE_FORMAT.format(date);
		}
		return formatted;
	}

	/**
	 * Takes the first letter of up to two words split on whitespace, falling back to defaultValue
	 * for a null or empty name. For example, "anna maria lee" gives "am" and "bob" gives "b".
	 * Upper-casing is left to the caller.
	 */
	public static String getInitials(String userName, String defaultValue)
	{
		if (TextUtils.isEmpty(userName))
		{
			userName = defaultValue;
		}
		String[] split = userName.split("\\s+");
		int count = split.length < 2 ? split.length : 2;
		String initials = "";
		for (int i = 0; i < count; i++)
		{
			initials += split[i].substring(0, 1);
		}
		return initials;
	}

	public static class CommentHolderCreator implements EntityHolderCreator<Comment>
	{
		private final Context mContext;

		public CommentHolderCreator(Context context)
		{
			mContext = context;
		}

		@Override
		public EntityHolder<Comment> createHolder(View convertView)
		{
			return new CommentHolder(convertView, mContext);
		}
	}

	public static class CommentHolder implements EntityHolder<Comment>
	{
		private final String mDefaultInitials;
		private final String mTodayTemplate;
		@InjectView(R.id.item_date)
		TextView mDate;
		@InjectView(R.id.item_name)
		TextView mName;
		@InjectView(R.id.item_text)
		TextView mText;
		@InjectView(R.id.item_spacer)
		View mSpacer;
		@InjectView(R.id.item_avatar)
		StateViewImage mImage;
		@InjectView(R.id.text_placeholder)
		TextView mTextPlaceholder;

		private final Context mContext;

		public CommentHolder(View view, Context context)
		{
			mContext = context;
			mDefaultInitials = context.getString(R.string.comment_default_initials);
			mTodayTemplate = context.getString(R.string.comment_today_template);
			ButterKnife.inject(this, view);
		}

		@Override
		public void update(Comment comment)
		{
			String userName = Utils.cutEmail(comment.getUserName().toString());
			if (Utils.isValidUserAvatar(comment.getUserAvatar()))
			{
				loadAvatar(comment);
			} else
			{
				// Cancelling the pending load keeps a recycled row from later receiving an avatar
				// requested for a different comment.
				Picasso.with(mContext).cancelRequest(mImage.getImage());
				showPlaceholder(comment);
			}
			mDate.setText(formatDate(comment.getDate(), mTodayTemplate));
			mName.setText(userName);
			mText.setText(comment.getText());
			// Top-level comments hide the spacer; replies show it.
			mSpacer.setVisibility(comment.isTopLevel() ? View.GONE : View.VISIBLE);
		}

		private void loadAvatar(Comment comment)
		{
			mImage.getImage().setVisibility(View.INVISIBLE);
			String avatar = comment.getUserAvatar();
			// The initials stay visible until the avatar loads. onError does nothing, so on a
			// failed load the initials remain.
			showPlaceholder(comment);
			if (!TextUtils.isEmpty(avatar))
			{
				mImage.getImage().setImageDrawable(null);
				Picasso.with(mContext)
						.load(comment.getUserAvatar())
						.fit()
						.transform(new PicassoCircleTransformation())
						.into(mImage.getImage(), new Callback()
				{
					@Override
					public void onSuccess()
					{
						// Only a successful load reveals the image and hides mImage's own
						// placeholder; mTextPlaceholder's visibility is not changed here.
						mImage.getImage().setVisibility(View.VISIBLE);
						mImage.getPlaceholder().setVisibility(View.INVISIBLE);
					}

					@Override
					public void onError()
					{
					}
				});
			}
		}

		private void showPlaceholder(Comment comment)
		{
			mImage.getImage().setVisibility(View.INVISIBLE);
			String initials = getInitials(comment.getUserName().toString(), mDefaultInitials);
			mTextPlaceholder.setText(initials.toUpperCase());
			mTextPlaceholder.setVisibility(View.VISIBLE);
		}
	}
}
