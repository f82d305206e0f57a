package net.obretro.application;

import android.app.SearchManager;
import android.content.Intent;
import android.content.SearchRecentSuggestionsProvider;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import net.obretro.api.Api;
import net.obretro.api.ApiCallback;
import net.obretro.api.DataType;
import net.obretro.api.model.Video;
import net.obretro.api.model.VideoList;
import net.obretro.utils.Ln;

/**
 * Search suggestions of MainActivity: the saved recent queries (kept by the base class, written
 * through SearchRecentSuggestions with AUTHORITY and MODE) followed by the videos the server found
 * for the typed text.
 * <p>
 * A suggestion query starts a search for its text; the answer arrives later on the main looper,
 * its videos are kept and a change of ALL_OBRETRO_SUGGESTIONS_URI is notified, so an observer of
 * SUGGESTION_URI can query ALL_OBRETRO_SUGGESTIONS_URI again. A picked video is handed out by
 * call(SUGGESTION_URI, "obretro_suggestions", videoId).
 */
public class SuggestionsProvider extends SearchRecentSuggestionsProvider {
    private static final String TAG = SuggestionsProvider.class.getName();

    public static final String AUTHORITY = "kz.mobikino.app.suggestions";
    public static final int MODE = DATABASE_MODE_QUERIES;

    public static final Uri SUGGESTION_URI = Uri.parse("content://" + AUTHORITY);
    public static final Uri ALL_OBRETRO_SUGGESTIONS_URI = Uri.withAppendedPath(SUGGESTION_URI, "obretro_suggestions");

    private static final int MATCH_SEARCH_SUGGEST = 1;
    private static final int MATCH_ALL_OBRETRO_SUGGESTIONS = 2;

    public static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        URI_MATCHER.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_QUERY, MATCH_SEARCH_SUGGEST);
        URI_MATCHER.addURI(AUTHORITY, "obretro_suggestions", MATCH_ALL_OBRETRO_SUGGESTIONS);
    }

    private static final String METHOD_OBRETRO_SUGGESTIONS = "obretro_suggestions";
    private static final String EXTRA_VIDEO = "video";

    private static final Uri SEARCH_SUGGEST_URI = Uri.withAppendedPath(SUGGESTION_URI, SearchManager.SUGGEST_URI_PATH_QUERY);

    private static final String[] COLUMNS = {
            "_id",
            SearchManager.SUGGEST_COLUMN_ICON_1,
            SearchManager.SUGGEST_COLUMN_TEXT_1,
            SearchManager.SUGGEST_COLUMN_QUERY,
            SearchManager.SUGGEST_COLUMN_INTENT_ACTION,
            SearchManager.SUGGEST_COLUMN_INTENT_EXTRA_DATA
    };

    private Handler mHandler;

    /**
     * The text of the last search started; null when nothing is typed.
     */
    private String mQuery;
    /**
     * Videos of the last answer for mQuery; replaced, never changed in place.
     */
    private List<Video> mVideos = new ArrayList<>();

    /**
     * The base class needs setupSuggestions in the constructor, before its onCreate. AUTHORITY and
     * MODE must match those given to SearchRecentSuggestions when queries are saved.
     */
    public SuggestionsProvider() {
        setupSuggestions(AUTHORITY, MODE);
    }

    @Override
    public boolean onCreate() {
        // Queries arrive on binder threads, so searches and their answers are run on the main
        // looper.
        mHandler = new Handler(Looper.getMainLooper());
        return super.onCreate();
    }

    /**
     * SearchView queries on a worker thread, with the typed text as the only selection argument.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        switch (URI_MATCHER.match(uri)) {
            case MATCH_SEARCH_SUGGEST:
                // The typed text is the first selection argument. Without one, the text counts as
                // empty and the kept videos are dropped.
                String text = selectionArgs != null && selectionArgs.length > 0 ? selectionArgs[0] : null;
                // The search starts before the list is built, so this cursor still holds the
                // previous answer's videos. The new ones come with the re-query after
                // notifyChange.
                startSearch(text);
                return buildSuggestions(super.query(uri, projection, selection, selectionArgs, sortOrder));
            case MATCH_ALL_OBRETRO_SUGGESTIONS:
                // Rebuilds the list for the last searched text without starting a search.
                return buildSuggestions(super.query(SEARCH_SUGGEST_URI, null, " ?", new String[]{getQuery()}, null));
            default:
                return super.query(uri, projection, selection, selectionArgs, sortOrder);
        }
    }

    /**
     * Answers "obretro_suggestions" with the suggested video whose id is arg, under "video"; null
     * when no such video is kept.
     */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if (METHOD_OBRETRO_SUGGESTIONS.equals(method)) {
            // The list is replaced, never changed in place, so iterating it outside the lock sees
            // one whole answer.
            for (Video video : getVideos()) {
                // arg is the id as text, the same form buildSuggestions writes to the intent extra
                // data.
                if (String.valueOf(video.getId()).equals(arg)) {
                    Bundle result = new Bundle();
                    result.putParcelable(EXTRA_VIDEO, video);
                    return result;
                }
            }
            return null;
        }
        return super.call(method, arg, extras);
    }

    private synchronized String getQuery() {
        return mQuery;
    }

    private synchronized List<Video> getVideos() {
        return mVideos;
    }

    /**
     * An empty text drops the videos; the same text as the last search starts nothing new.
     */
    private synchronized void startSearch(final String text) {
        if (TextUtils.isEmpty(text)) {
            // A late answer for an earlier text is then dropped, since no query equals null.
            mQuery = null;
            mVideos = new ArrayList<>();
        } else if (!text.equals(mQuery)) {
            mQuery = text;
            // The request is made from the main looper, and the callback gets the same handler.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Api.getInstance().withCallbacks(new SearchCallback(mHandler)).doSearch(text, 0);
                }
            });
        }
    }

    /**
     * Keeps the answer only if it is for the text searched last.
     */
    private void onVideosReceived(String query, List<Video> videos) {
        synchronized (this) {
            if (query == null || !query.equals(mQuery)) {
                return;
            }
            // The answer is copied, so later changes to the callback's list don't reach mVideos.
            mVideos = new ArrayList<>(videos);
        }
        // Notified outside the lock. Observers re-query ALL_OBRETRO_SUGGESTIONS_URI and get the
        // new videos.
        getContext().getContentResolver().notifyChange(ALL_OBRETRO_SUGGESTIONS_URI, null);
    }

    /**
     * Recent queries (from the base class's cursor) send ACTION_SEARCH with their text; videos send
     * ACTION_VIEW with their title as the query and their id as the extra data.
     */
    private Cursor buildSuggestions(Cursor recent) {
        MatrixCursor cursor = new MatrixCursor(COLUMNS);
        // Row ids start at 0 and run on from the recent rows into the video rows, so each id is
        // unique in the cursor.
        long id = 0;
        if (recent != null) {
            int iconColumn = recent.getColumnIndex(SearchManager.SUGGEST_COLUMN_ICON_1);
            int textColumn = recent.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1);
            int queryColumn = recent.getColumnIndex(SearchManager.SUGGEST_COLUMN_QUERY);
            while (recent.moveToNext()) {
                // Values follow the order of COLUMNS.
                cursor.addRow(new Object[]{id++, recent.getString(iconColumn), recent.getString(textColumn),
                        recent.getString(queryColumn), Intent.ACTION_SEARCH, null});
            }
            // The base class's cursor is closed once copied, and only the MatrixCursor is
            // returned.
            recent.close();
        }
        for (Video video : getVideos()) {
            // String.valueOf turns a null title into the text "null".
            String title = String.valueOf(video.getTitle());
            cursor.addRow(new Object[]{id++, null, title, title, Intent.ACTION_VIEW, String.valueOf(video.getId())});
        }
        return cursor;
    }

    private final class SearchCallback extends ApiCallback {
        public SearchCallback(Handler handler) {
            super(handler, true);
        }

        @Override
        public void onReceive(DataType type, Parcelable data, Bundle nonRequestBundle) {
            // The answer names its query in the non-request bundle. A missing one gives null, and
            // the answer is then dropped.
            onVideosReceived(nonRequestBundle.getString(VideoList.EXTRA_QUERY), ((VideoList) data).videos);
        }

        @Override
        public void onError(DataType type, int code, CharSequence description, Bundle nonRequestBundle) {
            // A failed search leaves the kept videos as they were.
            Ln.w(TAG, "Suggestions search failed [%d]", code);
        }
    }
}
