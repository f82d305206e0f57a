/*
 * A comment input panel that switches between three visible states. Ready shows the text field and
 * a post button that is enabled only while there is text. Busy disables both and shows progress.
 * Login-needed shows only a log-in button. Pressing post trims the text, rejects empty input with
 * a toast, and otherwise goes busy and passes the text, the parent comment and the position from
 * setup to the listener. The panel stays busy until setupReady or setupLoginNeeded is called.
 * getState and restoreState save and reapply the mode and text through a Bundle.
 */
package net.obretro.application.view;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;

import kz.mobikino.app.R;

import net.obretro.api.model.Comment;

public class AddCommentEdit extends RelativeLayout {
    @InjectView(R.id.comment)
    EditText mEditText;
    @InjectView(R.id.post_comment)
    Button mPostButton;
    @InjectView(R.id.log_in)
    Button mLogInButton;
    @InjectView(R.id.post_progress)
    ProgressBar mPostProgress;

    private static final String EXTRA_MODE = "mode";
    private static final String EXTRA_TEXT = "text";

    private static final int MODE_INIT = 0;
    private static final int MODE_NEED_LOGIN = 1;
    private static final int MODE_WAITING = 2;
    private static final int MODE_NORMAL = 3;

    /**
     * Holds one of the MODE_ constants. After construction it is MODE_NORMAL, because init ends in
     * setupReady.
     */
    private int mMode;
    private OnAddCommentListener mListener;
    /**
     * The watcher attached to mEditText while ready. It is null after setupBusy or
     * setupLoginNeeded has detached it.
     */
    private TextWatcher mWatcher;
    /**
     * The position and parent are returned unchanged in onPostComment. They are -1 and null until
     * setup is called.
     */
    private int mPosition = -1;
    private Comment mParent;

    public interface OnAddCommentListener {
        void onPostComment(String text, Comment mParent, int pos);

        void onLogIn();
    }

    public AddCommentEdit(Context context) {
        super(context);
        init();
    }

    public AddCommentEdit(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AddCommentEdit(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        mMode = MODE_INIT;
        // Inflates into this view with attachToRoot true, so the views that setupViews injects are
        // children of this panel. This must run before the injection.
        LayoutInflater.from(getContext()).inflate(R.layout.layout_add_comment, this, true);

        setBackgroundResource(R.drawable.bg_add_comment_item);

        setupViews();
    }

    private void setupViews() {
        ButterKnife.inject(this);

        mLogInButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mListener != null) {
                    mListener.onLogIn();
                }
            }
        });
        mPostButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                handlePost();
            }
        });

        setupReady();
    }

    public void setListener(OnAddCommentListener listener) {
        mListener = listener;
    }
    
    public void setup(OnAddCommentListener listener, Comment parent, int position) {
        mListener = listener;
        mParent = parent;
        mPosition = position;
    }

    public void setupReady() {
        mMode = MODE_NORMAL;

        mWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Typing one character enables post and deleting it disables post again.
                // Whitespace counts here, but handlePost trims it.
                mPostButton.setEnabled(editable.length() > 0);
            }
        };

        mEditText.setVisibility(View.VISIBLE);
        mEditText.setEnabled(true);
        mEditText.addTextChangedListener(mWatcher);
        mPostButton.setVisibility(View.VISIBLE);
        // Set directly, because the watcher only reacts to later changes.
        mPostButton.setEnabled(mEditText.getText().length() > 0);
        mPostProgress.setVisibility(View.INVISIBLE);
        mLogInButton.setVisibility(View.GONE);
    }

    private void setupBusy() {
        mMode = MODE_WAITING;

        if (mWatcher != null) {
            // Detached so that text set while busy, such as by restoreState, does not re-enable
            // post.
            mEditText.removeTextChangedListener(mWatcher);
            mWatcher = null;
        }

        mEditText.setVisibility(View.VISIBLE);
        mEditText.setEnabled(false);
        mPostButton.setVisibility(View.VISIBLE);
        mPostButton.setEnabled(false);
        mPostProgress.setVisibility(View.VISIBLE);
        mLogInButton.setVisibility(View.GONE);
    }

    public void setupLoginNeeded() {
        mMode = MODE_NEED_LOGIN;

        if (mWatcher != null) {
            mEditText.removeTextChangedListener(mWatcher);
            mWatcher = null;
        }

        mEditText.setVisibility(View.GONE);
        mEditText.setEnabled(true);
        mPostButton.setVisibility(View.GONE);
        mPostButton.setEnabled(false);
        mPostProgress.setVisibility(View.GONE);
        mLogInButton.setVisibility(View.VISIBLE);
    }

    /**
     * Acts only when the mode differs from the current one. Since the panel starts in MODE_NORMAL,
     * restoring MODE_NORMAL changes no views. MODE_INIT only records the mode and leaves the views
     * as they are.
     */
    private void updateState(int mode) {
        if (mMode != mode) {
            mMode = mode;

            switch (mMode) {
                case MODE_INIT:
                    break;
                case MODE_NEED_LOGIN:
                    setupLoginNeeded();
                    break;
                case MODE_WAITING:
                    setupBusy();
                    break;
                case MODE_NORMAL:
                    setupReady();
                    break;
            }
        }
    }

    public Bundle getState() {
        Bundle bundle = new Bundle();
        bundle.putInt(EXTRA_MODE, mMode);
        // The text is saved in every mode, including login-needed, where the field is hidden.
        bundle.putString(EXTRA_TEXT, mEditText.getText().toString());
        return bundle;
    }

    public void restoreState(Bundle state) {
        if (null != state) {
            String text = state.getString(EXTRA_TEXT);
            // The text is set before the mode. In ready mode the watcher that is still attached
            // then updates the post button for it.
            mEditText.setText(text);
            // A bundle without the mode key gives MODE_INIT.
            int mode = state.getInt(EXTRA_MODE, MODE_INIT);
            updateState(mode);
        }
    }
    
    private void handlePost() {
        // Trimmed, so "  " counts as empty and "  hi " is posted as "hi".
        String commentText = mEditText.getText().toString().trim();
        if (TextUtils.isEmpty(commentText)) {
            Toast.makeText(getContext(), R.string.comment_empty_not_allowed, Toast.LENGTH_LONG).show();
        } else {
            // Busy disables the post button before the callback runs, so a second tap cannot post
            // the same text again.
            setupBusy();

            if (mListener != null) {
                mListener.onPostComment(commentText, mParent, mPosition);
            }
        }
    }
    
    /**
     * Clears the text. In ready mode the watcher then disables post.
     */
    public void reset(){
        mEditText.setText("");
    }

    public String getText() {
        return mEditText.getText().toString();
    }

    public void setText(String text) {
        mEditText.setText(text);
    }

    /**
     * True in every mode except MODE_NEED_LOGIN, including busy and MODE_INIT.
     */
    public boolean isAuthorized(){
        return mMode != MODE_NEED_LOGIN;
    }

}
