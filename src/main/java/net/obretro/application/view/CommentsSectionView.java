/*
 * A summary block with up to three recent comments and a link. When there are no recent comments,
 * setup shows a leave-comment link. Otherwise it shows the total count and an all-comments link.
 * The same click listener goes to whichever link is shown. setup then fills the three CommentView
 * slots in order.
 */
package net.obretro.application.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import java.util.ArrayList;
import java.util.List;

import kz.mobikino.app.R;

import net.obretro.api.model.Comment;

public class CommentsSectionView extends RelativeLayout {

    @InjectView(R.id.comments_number)
    TextView mCommentsNumber;

    @InjectView(R.id.comments_all)
    TextView mAllComments;

    @InjectView(R.id.leave_comment)
    TextView mLeaveComment;

    @InjectView(R.id.comment_1)
    CommentView mFirstComment;

    @InjectView(R.id.comment_2)
    CommentView mSecondComment;

    @InjectView(R.id.comment_3)
    CommentView mThirdComment;

    public CommentsSectionView(Context context) {
        super(context);
        init();
    }

    public CommentsSectionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CommentsSectionView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.comments_section, this, true);

        ButterKnife.inject(this);
    }

    /**
     * Same as setup with an empty list and a total of zero. Only the leave-comment link is visible
     * and all three slots hide.
     */
    public void setupEmpty(View.OnClickListener listener){
        setup(new ArrayList<Comment>(), 0, listener);
    }

    public void setup(List<Comment> recentComments, int totalComments, View.OnClickListener listener){
        // recentComments must not be null. The number shown is totalComments, not the list size,
        // so it can be larger than three.
        if (recentComments.isEmpty()) {
            mLeaveComment.setVisibility(View.VISIBLE);
            mLeaveComment.setOnClickListener(listener);

            mAllComments.setVisibility(View.GONE);
            mCommentsNumber.setVisibility(View.GONE);
        } else {
            mCommentsNumber.setVisibility(View.VISIBLE);
            mCommentsNumber.setText(Integer.toString(totalComments));
            mLeaveComment.setVisibility(View.GONE);
            mAllComments.setVisibility(View.VISIBLE);
            mAllComments.setOnClickListener(listener);
        }

        List<CommentView> commentViews = new ArrayList<CommentView>();
        commentViews.add(mFirstComment);
        commentViews.add(mSecondComment);
        commentViews.add(mThirdComment);

        // Slot i gets the i-th comment, or null, which makes that CommentView hide itself. Two
        // recent comments and a total of 10 show "10", fill slots one and two and hide slot three.
        // Comments after the third are not shown.
        for (int i = 0; i < commentViews.size(); i++) {
            commentViews.get(i).setup(recentComments.size() > i ? recentComments.get(i) : null);
        }
    }
}
