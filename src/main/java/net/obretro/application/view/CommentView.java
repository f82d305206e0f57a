/*
 * Shows one comment: avatar or initials, formatted date, author name and text. When given null it
 * hides itself instead. A URL that passes Utils.isValidUserAvatar is loaded through Picasso,
 * fitted and cropped to a circle. Initials are the fallback when the URL is empty or the load
 * fails, and are shown at once for any other URL. Date and initials formatting are delegated to
 * CommentsAdapter, using two strings read once in init.
 */
package net.obretro.application.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import kz.mobikino.app.R;

import net.obretro.api.model.Comment;
import net.obretro.application.utils.PicassoCircleTransformation;
import net.obretro.application.utils.Utils;
import net.obretro.application.view.adapter.CommentsAdapter;

public class CommentView extends RelativeLayout {

    @InjectView(R.id.comment_author_avatar)
    StateViewImage mImage;

    @InjectView(R.id.comment_date)
    TextView mDate;

    @InjectView(R.id.comment_author_name)
    TextView mName;

    @InjectView(R.id.comment_text)
    TextView mText;

    @InjectView(R.id.text_placeholder)
    TextView mTextPlaceholder;

    private String mTodayTemplate;
    private String mDefaultInitials;

    public CommentView(Context context) {
        super(context);
        init();
    }

    public CommentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CommentView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.comment, this, true);

        ButterKnife.inject(this);

        mDefaultInitials = getContext().getString(R.string.comment_default_initials);
        mTodayTemplate = getContext().getString(R.string.comment_today_template);
    }

    public void setup(Comment comment) {
        // A null comment hides the view. A later non-null setup makes it visible again, so the
        // same instance can be filled again.
        if (comment == null) {
            setVisibility(GONE);
        } else {
            String userName = Utils.cutEmail(comment.getUserName().toString());
            if (Utils.isValidUserAvatar(comment.getUserAvatar())) {
                loadAvatar(comment);
            } else {
                showPlaceholder(comment);
            }

            mDate.setText(CommentsAdapter.formatDate(comment.getDate(), mTodayTemplate));
            mName.setText(userName);
            mText.setText(comment.getText());
            setVisibility(VISIBLE);
        }
    }

    private void loadAvatar(final Comment comment) {
        // The image stays hidden until Picasso reports success, so an earlier avatar is not shown
        // while the new one loads.
        mImage.getImage().setVisibility(INVISIBLE);
        String imageUrl = comment.getUserAvatar();
        if (TextUtils.isEmpty(imageUrl)) {
            // Cancels any pending load into this image view, so an earlier request cannot replace
            // the initials.
            Picasso.with(getContext()).cancelRequest(mImage.getImage());
            showPlaceholder(comment);
        } else {
            // StateViewImage's own placeholder is shown while the image loads. It is a separate
            // view from mTextPlaceholder.
            mImage.getPlaceholder().setVisibility(View.VISIBLE);
            mImage.getImage().setImageDrawable(null);
            Picasso.with(getContext())
                    .load(comment.getUserAvatar())
                    .fit()
                    .transform(new PicassoCircleTransformation())
                    .into(mImage.getImage(), new Callback() {
                        @Override
                        public void onSuccess() {
                            mImage.getImage().setVisibility(View.VISIBLE);
                            mImage.getPlaceholder().setVisibility(INVISIBLE);
                        }

                        @Override
                        public void onError() {
                            showPlaceholder(comment);
                        }
                    });
        }
    }

    private void showPlaceholder(Comment comment) {
        mImage.getImage().setVisibility(INVISIBLE);
        // Initials are taken from the raw user name, not the cut name shown in mName, and are
        // upper-cased.
        String initials = CommentsAdapter.getInitials(comment.getUserName().toString(), mDefaultInitials);
        mTextPlaceholder.setText(initials.toUpperCase());
        mTextPlaceholder.setVisibility(View.VISIBLE);
    }

}
