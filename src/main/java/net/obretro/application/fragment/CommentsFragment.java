/*
 * Shows a video's comments in a paged list with a box for posting a new top-level comment.
 * requestData fetches the first page, onReceive appends pages, and updateComments flattens each
 * root comment with its replies into the adapter. A scroll listener requests further pages near
 * the end of the list. Posting goes through a callback kept in a retained holder fragment, which
 * survives recreation. A post's result is applied only if its timestamp matches
 * mTopCommentTimestamp. The loaded comments, paging counters, list position and add-box state are
 * saved and restored across recreation.
 */
package net.obretro.application.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import net.obretro.api.Api;
import net.obretro.api.DataType;
import net.obretro.api.R;
import net.obretro.api.RetainableCallback;
import net.obretro.api.model.Comment;
import net.obretro.api.model.CommentsList;
import net.obretro.api.model.NVPair;
import net.obretro.api.model.User;
import net.obretro.api.model.Video;
import net.obretro.application.view.AddCommentEdit;
import net.obretro.application.view.adapter.CommentsAdapter;
import net.obretro.utils.Analytics;
import net.obretro.view.EmptyView;

public class CommentsFragment extends BaseFragment implements AddCommentEdit.OnAddCommentListener
{
	private static final String TAG = CommentsFragment.class.getName();


	/**
	 * When the last item lies within this many rows below the first visible row, the next page is
	 * requested.
	 */
	private static final int LOADING_THRESHOLD = 10;
	private static final String STATE_VIDEO = "video";
	private static final String STATE_COMMENTS_LIST = "comments_list";
	private static final String STATE_LIST_FIRST_VISIBLE_POSITION = "list_first_visible_position";
	private static final String STATE_LIST_TOP_OFFSET = "list_top_offset";
	private static final String STATE_TOP_COMMENT = "top_comment_state";
	private static final String STATE_TOTAL = "total";
	private static final String STATE_LOAD_OFFSET = "load_offset";
	private static final String STATE_TOP_COMMENT_TIMESTAMP = "top_comment_state_timestamp";

	private Video mVideo;
	@InjectView(kz.mobikino.app.R.id.add_comment) AddCommentEdit mTopAddComment;
	@InjectView(kz.mobikino.app.R.id.list) ListView mListView;
	@InjectView(R.id.empty_view) EmptyView emptyView;
	private CommentsAdapter mCommentsAdapter;
	private ArrayList<Comment> mComments;
	private View mLoadingFooterProgress;
	/**
	 * A value of -1 means there is no pending scroll position to restore.
	 */
	private int mFirstVisiblePosition = -1;
	private int mTopOffset;
	/**
	 * The total count of root comments reported by the server; the scroll listener stops paging
	 * once mComments reaches it.
	 */
	private int mTotalRootComments;
	/**
	 * Grows by 20 for each received page; the loading footer stays visible while
	 * mTotalRootComments exceeds it.
	 */
	private int loadOffset;

	/**
	 * The time at which the pending post was sent, or 0 when no post is in flight. It is matched
	 * against the timestamp echoed in a result's extras.
	 */
	private long mTopCommentTimestamp;
	private AddCommentCallback mRetainedCallback;


	public static Fragment newInstance(Context context, Video video)
	{
		Bundle args = new Bundle();
		args.putParcelable(STATE_VIDEO, video);
		args.putString("title", context.getString(kz.mobikino.app.R.string.comments_title));
		return instantiate(context, CommentsFragment.class.getName(), args);
	}

	/**
	 * For example, a video with 5 comments gets the base title followed by " 5", and a video with
	 * 0 comments gets the base title alone.
	 */
	private static String formatTitle(Context context, Video video)
	{
		String title = context.getString(kz.mobikino.app.R.string.comments_title);
		if(video.getCommentsNum() > 0)
		{
			title += " " + video.getCommentsNum();
		}
		return title;
	}

	@Override
	public void onCreate(Bundle state)
	{
		super.onCreate(state);
		// This runs before the state branch, so a recreated fragment reattaches to the same
		// retained callback as its predecessor.
		mRetainedCallback = getCallback();
		if(state == null)
		{
			mVideo = getArguments().getParcelable(STATE_VIDEO);
		}
		else
		{
			mVideo = state.getParcelable(STATE_VIDEO);
			// The restored list lets onActivityCreated render comments without a new request,
			// because requestData fetches only when mComments is null.
			mComments = state.getParcelableArrayList(STATE_COMMENTS_LIST);
			mTotalRootComments = state.getInt(STATE_TOTAL);
			loadOffset = state.getInt(STATE_LOAD_OFFSET, 0);
			mFirstVisiblePosition = state.getInt(STATE_LIST_FIRST_VISIBLE_POSITION, -1);
			mTopOffset = state.getInt(STATE_LIST_TOP_OFFSET, 0);
			mTopCommentTimestamp = state.getLong(STATE_TOP_COMMENT_TIMESTAMP, 0);
		}

		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle state)
	{
		View root = inflater.inflate(kz.mobikino.app.R.layout.comments_list, container, false);
		setupViews(root);

		// A saved add-comment box keeps its restored mode. A fresh box is set up according to the
		// current login state.
		if(state != null)
		{
			Bundle topCommentState = state.getBundle(STATE_TOP_COMMENT);
			mTopAddComment.restoreState(topCommentState);
		}
		else
		{
			if(isAuthorized())
				mTopAddComment.setupReady();
			else
				mTopAddComment.setupLoginNeeded();
		}
		return root;
	}

	private void setupViews(View root)
	{
		ButterKnife.inject(this, root);

		// The footer is added before any adapter is set and stays attached; it is only shown or
		// hidden.
		View footer = LayoutInflater.from(getActivity()).inflate(kz.mobikino.app.R.layout.loading_footer, null);
		mLoadingFooterProgress = footer.findViewById(kz.mobikino.app.R.id.footer_loading);
		mListView.addFooterView(footer);
		mLoadingFooterProgress.setVisibility(View.GONE);
		mListView.setItemsCanFocus(true);

		mTopAddComment.setListener(this);

		emptyView.setIcon(kz.mobikino.app.R.drawable.no_comments);
		emptyView.setMessage(kz.mobikino.app.R.string.no_comments);
	}

	private void restoreListPosition()
	{
		// Applied only when a saved position exists.
		if(mFirstVisiblePosition >= 0)
			mListView.setSelectionFromTop(mFirstVisiblePosition, mTopOffset);
	}

	private final AbsListView.OnScrollListener mScrollListener = new AbsListView.OnScrollListener()
	{
		// Starts out true, so paging waits until the first item count is seen. Each growth of
		// totalItemCount clears the flag and records the new count.
		boolean loading = true;
		int previousTotal;

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState)
		{
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
		{
			if(loading && totalItemCount > previousTotal)
			{
				loading = false;
				previousTotal = totalItemCount;
			}

			// For example, with 25 items, 8 visible and the first at row 10, 25 - 8 = 17 is at
			// most 10 + 10 = 20, so the next page is requested at offset mComments.size().
			if(!loading && (totalItemCount - visibleItemCount) <= (firstVisibleItem + LOADING_THRESHOLD))
			{
				if(mComments.size() < mTotalRootComments)
				{
					// Set before the request so that further scroll events do not send duplicate
					// requests until the item count grows.
					loading = true;
					Log.e(TAG, "Loading from onScroll().");

					Api.getInstance()
					   .withCallbacks(getApiCallback())
					   .getComments(mVideo.getId(), mComments.size());
				}
			}
		}
	};

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();

		// mTopAddComment and emptyView are left set, and onSaveInstanceState still reads
		// mTopAddComment.
		mCommentsAdapter = null;
		mLoadingFooterProgress = null;
		mListView = null;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		hideKeyboard();
	}

	@Override
	public void onActivityCreated(Bundle state)
	{
		super.onActivityCreated(state);
		// The adapter is created here because mListView is only bound in onCreateView.
		mCommentsAdapter = new CommentsAdapter(getActivity());
		mListView.setAdapter(mCommentsAdapter);

		// A video with no comments shows the empty view at once. Restored comments are rendered
		// directly. Otherwise the list waits for requestData.
		if(mVideo.getCommentsNum() == 0)
		{
			emptyView.setVisibility(View.VISIBLE);
		}
		else if(mComments != null)
		{
			updateComments();
		}
		updateTitle();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		outState.putParcelable(STATE_VIDEO, mVideo);
		outState.putParcelableArrayList(STATE_COMMENTS_LIST, mComments);
		outState.putInt(STATE_TOTAL, mTotalRootComments);

		// Once the view is destroyed, mListView is null and the last recorded position is saved
		// instead. The top offset is the first child's pixel offset, or 0 when the list has no
		// children.
		if(mListView != null)
		{
			mFirstVisiblePosition = mListView.getFirstVisiblePosition();
			View view = mListView.getChildAt(0);
			mTopOffset = (view == null) ? 0 : view.getTop();
		}

		outState.putInt(STATE_LIST_FIRST_VISIBLE_POSITION, mFirstVisiblePosition);
		outState.putInt(STATE_LIST_TOP_OFFSET, mTopOffset);
		outState.putBundle(STATE_TOP_COMMENT, mTopAddComment.getState());
		outState.putInt(STATE_LOAD_OFFSET, loadOffset);
		outState.putLong(STATE_TOP_COMMENT_TIMESTAMP, mTopCommentTimestamp);
	}

	@Override
	Analytics.View getAnalyticsScreenName()
	{
		return Analytics.View.Comments;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Pairs with detach in onPause, so the callback refers to this fragment only while it is
		// resumed.
		mRetainedCallback.attach(this);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		mRetainedCallback.detach();
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu)
	{
		super.onPrepareOptionsMenu(menu);
		menu.removeItem(kz.mobikino.app.R.id.menu_search);
	}

	@Override
	public void requestData()
	{
		super.requestData();

		// Runs on each request so that the add-comment box follows login changes that happen while
		// the fragment is alive.
		if(mTopAddComment.isAuthorized() != isAuthorized())
		{
			if(isAuthorized())
				mTopAddComment.setupReady();
			else
				mTopAddComment.setupLoginNeeded();
		}

		Log.e(TAG, "requestData()");
		// The first page, at offset 0, is fetched only when nothing is loaded and the video
		// reports comments.
		if(mComments == null && mVideo.getCommentsNum() > 0)
		{
			Api.getInstance()
			   .withCallbacks(getApiCallback())
			   .showLoading(true)
			   .getComments(mVideo.getId(), 0);
		}
	}

	private boolean isAuthorized()
	{
		User user = Api.getInstance().getUser();
		return user != null && user.isLoggedIn();
	}

	@Override
	public void onReceive(DataType dataType, Parcelable data, Bundle extras)
	{
		super.onReceive(dataType, data, extras);
		switch(dataType)
		{
			case COMMENTS:
				CommentsList list = dataType.getData(data);
				if(mComments == null)
					mComments = new ArrayList<Comment>();

				// A page with a positive offset is inserted at that index of the root list; the
				// first page is appended.
				if(list.offset > 0)
					mComments.addAll(list.offset, list.comments);
				else
					mComments.addAll(list.comments);

				mTotalRootComments = list.total;
				loadOffset += 20;
				updateComments();
				break;
		}
	}

	private static long getTimestamp(Bundle extras)
	{
		// A missing or empty value is treated as timestamp 0.
		String value = extras.getString("timestamp");
		if(TextUtils.isEmpty(value))
			value = "0";
		return Long.parseLong(value);
	}

	/**
	 * Rebuilds the whole adapter from mComments, restores any saved scroll position once, and then
	 * turns the paging listener and footer on or off.
	 */
	private void updateComments()
	{
		updateVisibility(mComments.size() == 0, emptyView);

		List<Comment> flat = new ArrayList<Comment>();
		// Root comments are flattened with their replies: root A with replies a1 and a2, followed
		// by root B, gives A, a1, a2, B.
		for(Comment comment : mComments)
		{
			flat.add(comment);
			flat.addAll(comment.getSubComments());
		}
		mCommentsAdapter.fillAll(flat);
		restoreListPosition();
		// Cleared after one use, so later page loads do not jump back to the saved position.
		mFirstVisiblePosition = -1;

		// For example, with 45 comments in total and one page received, 45 > 20 keeps the listener
		// and footer. After three pages, 45 > 60 is false and both are removed.
		boolean addLoading = mTotalRootComments > loadOffset;
		Log.e(TAG, "updateComments(), add loading = " + addLoading + ", total = " + mTotalRootComments + ", loaded = " + mComments.size());
		if(addLoading)
		{
			mListView.setOnScrollListener(mScrollListener);
			mLoadingFooterProgress.setVisibility(View.VISIBLE);
		}
		else
		{
			mListView.setOnScrollListener(null);
			mLoadingFooterProgress.setVisibility(View.GONE);
			if(mCommentsAdapter.getCount() == 0)
			{
				emptyView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Sets every given view to VISIBLE or GONE according to the flag, and returns the flag.
	 */
	static boolean updateVisibility(boolean visible, View... views)
	{
		for(View view : views)
		{
			view.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
		return visible;
	}

	@Override
	public void onPostComment(String text, Comment parent, int position)
	{
		hideKeyboard();
		// Parent id 0 is sent for a top-level comment.
		int parentId = parent == null ? 0 : parent.getId();

		// The new timestamp replaces any earlier pending one, so a result for an older post no
		// longer matches and is ignored.
		mTopCommentTimestamp = System.currentTimeMillis();

		// Uses the retained callback rather than the fragment's API callback, so the result can
		// reach a recreated fragment through the holder.
		Api.getInstance()
		   .withCallbacks(mRetainedCallback)
		   .invalidateByValueAfter(DataType.VIDEO, new NVPair("id", mVideo.getId()))
		   .invalidateByTypeAfter(DataType.COMMENTS)
		   .addComment(mVideo.getId(), parentId, text, mTopCommentTimestamp);
	}

	private void hideKeyboard()
	{
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		final View view = getActivity().getCurrentFocus();
		if(view != null)
		{
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	private void onPostSuccess(DataType dataType, Parcelable data, Bundle extras)
	{
		// The retained callback is used only for addComment, so any other data type here is a
		// programming error.
		if(dataType != DataType.ADD_COMMENT)
		{
			// This shouldn't happen
			throw new IllegalStateException("Wrong usage of the retained API callback, data type is " + dataType);
		}

		long timestamp = getTimestamp(extras);
		Comment comment = dataType.getData(data);
		// Only the result of the post that is still pending is applied. The comment goes to index
		// 0 of both mComments and the adapter instead of rebuilding the list, and the comment
		// count and title are updated.
		if(timestamp == mTopCommentTimestamp)
		{
			mTopAddComment.setupReady();
			mTopAddComment.reset();

			if(mComments == null)
				mComments = new ArrayList<Comment>();

			mComments.add(0, comment);
			mVideo.incCommentsNum();

			mCommentsAdapter.insert(comment, 0);
			if(emptyView.getVisibility() == View.VISIBLE)
			{
				emptyView.setVisibility(View.GONE);
			}

			updateTitle();

			// Resetting the timestamp to 0 marks that no post is in flight.
			mTopCommentTimestamp = 0;
		}
	}

	private void onPostFail(DataType dataType, int errorCode, CharSequence errorMessage, Bundle extras)
	{
		if(dataType != DataType.ADD_COMMENT)
		{
			// This shouldn't happen
			throw new IllegalStateException("Wrong usage of the retained API callback, data type is " + dataType);
		}

		long timestamp = getTimestamp(extras);
		// On a matching failure, the box is made ready again without resetting its text, and the
		// user is told that posting failed.
		if(timestamp == mTopCommentTimestamp)
		{
			mTopAddComment.setupReady();
			mTopCommentTimestamp = 0;
			Toast.makeText(getActivity(), kz.mobikino.app.R.string.comment_posting_failed, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onLogIn()
	{
		mCallback.showLogin();
	}

	private void updateTitle()
	{
		String title = formatTitle(getActivity(), mVideo);
		((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(title);
	}

	/**
	 * Reuses the callback already stored in the retained holder if there is one, so a posting
	 * started before recreation still finds the new fragment.
	 */
	private AddCommentCallback getCallback()
	{
		CallbackHolder holder = findOrCreateRetainFragment(getActivity().getSupportFragmentManager());
		AddCommentCallback callback = holder.getCallback();
		if(callback == null)
		{
			callback = new AddCommentCallback();
			holder.setCallback(callback);
		}
		return callback;
	}

	private static CallbackHolder findOrCreateRetainFragment(FragmentManager fm)
	{
		CallbackHolder fragment = (CallbackHolder) fm.findFragmentByTag(CallbackHolder.TAG);
		if(fragment == null)
		{
			fragment = new CallbackHolder();
			// commitAllowingStateLoss lets the holder be added even after the activity's state has
			// been saved. The holder is found by its tag on later calls.
			fm.beginTransaction().add(fragment, CallbackHolder.TAG).commitAllowingStateLoss();
		}
		return fragment;
	}

	public static class CallbackHolder extends Fragment
	{
		static final String TAG = CallbackHolder.class.getName();
		private AddCommentCallback mCallback;

		@Override
		public void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);
			// Retaining the instance keeps mCallback alive across activity recreation.
			setRetainInstance(true);
		}

		public void setCallback(AddCommentCallback callback)
		{
			mCallback = callback;
		}

		public AddCommentCallback getCallback()
		{
			return mCallback;
		}
	}

	/**
	 * Forwards addComment results to the fragment it is attached to, through a weak reference.
	 * Results that arrive after that fragment has been collected are dropped.
	 */
	private static class AddCommentCallback extends RetainableCallback
	{
		private WeakReference<CommentsFragment> mReference;

		public AddCommentCallback()
		{
			// The Handler binds to the looper of the thread that creates the callback, here the
			// thread running onCreate.
			super(new Handler(), false);
		}

		public void attach(CommentsFragment fragment)
		{
			// A new weak reference replaces the previous fragment on each attach.
			mReference = new WeakReference<CommentsFragment>(fragment);
			super.attach();
		}

		@Override
		public void onReceive(DataType dataType, Parcelable data, Bundle extras)
		{
			CommentsFragment fragment = mReference.get();
			if(fragment != null)
			{
				fragment.onPostSuccess(dataType, data, extras);
			}
		}

		@Override
		public void onError(DataType dataType, int errorCode, CharSequence errorMessage, Bundle extras)
		{
			CommentsFragment fragment = mReference.get();
			if(fragment != null)
			{
				fragment.onPostFail(dataType, errorCode, errorMessage, extras);
			}
		}
	}
}
