/*
 * Process-wide store of favorite flags keyed by integer id, with listeners per id and a saver that
 * can be swapped. setFavoriteState updates the map, passes the change to the saver and then
 * notifies the listeners for that id. registerFavoriteState only records a known state, with no
 * saving and no notice. A no-op saver stands in whenever none is attached, so mSaver is never
 * null. getInstance creates the single instance on first call.
 */
package net.obretro.player.utils;

import android.util.SparseArray;
import android.util.SparseBooleanArray;

import java.util.ArrayList;
import java.util.List;

public class FavoriteStateManager {
    private static FavoriteStateSaver sDummySaver = new FavoriteStateSaver() {
        @Override
        public void addToFavorites(int id) {
            // do nothing
        }

        @Override
        public void removeFromFavorites(int id) {
            // do nothing
        }
    };
    private static FavoriteStateManager sInstance;

    private FavoriteStateSaver mSaver;
    private final SparseBooleanArray mState;
    private final SparseArray<List<OnFavoriteStateChangedListener>> mListeners;

    private FavoriteStateManager() {
        mSaver = sDummySaver;
        mState = new SparseBooleanArray();
        mListeners = new SparseArray<>();
    }

    public static FavoriteStateManager getInstance() {
        if (sInstance == null) sInstance = new FavoriteStateManager();
        return sInstance;
    }

    public void attachSaver(FavoriteStateSaver saver) {
        mSaver = saver == null ? sDummySaver : saver;
    }

    public void detachSaver() {
        mSaver = sDummySaver;
    }

    /**
     * Ids never registered or set read as false.
     */
    public boolean getFavoriteState(int id) {
        // default not favorite
        return mState.get(id, false);
    }

    public void registerFavoriteState(int id, boolean isFavorite) {
        mState.put(id, isFavorite);
    }

    /**
     * The saver is called before the listeners; listeners of other ids are not told.
     */
    public void setFavoriteState(int id, boolean isFavorite) {
        mState.put(id, isFavorite);
        if (isFavorite) {
            mSaver.addToFavorites(id);
        } else {
            mSaver.removeFromFavorites(id);
        }

        List<OnFavoriteStateChangedListener> listeners = mListeners.get(id);
        if (listeners != null) {
            for (int i = 0; i < listeners.size(); i++) {
                listeners.get(i).onFavoriteStateChanged(id, isFavorite);
            }
        }
    }

    public void addListener(int id, OnFavoriteStateChangedListener listener) {
        // A listener stays under one id only. Adding it for id 5 and then for id 7 leaves it
        // notified only for 7.
        removeListener(listener);

        List<OnFavoriteStateChangedListener> list = mListeners.get(id);
        if (list == null) {
            list = new ArrayList<>();
            mListeners.put(id, list);
        }

        list.add(listener);
    }

    public void removeListener(OnFavoriteStateChangedListener listener) {
        for (int i = 0; i < mListeners.size(); i++) {
            List<OnFavoriteStateChangedListener> list = mListeners.valueAt(i);
            // Lists that become empty stay in the map.
            list.remove(listener);
        }
    }

    public interface OnFavoriteStateChangedListener {
        void onFavoriteStateChanged(int id, boolean isFavorite);
    }

    public interface FavoriteStateSaver {
        void addToFavorites(int id);
        void removeFromFavorites(int id);
    }

    public interface FavoriteStateManagerProvider {
        FavoriteStateManager getFavoriteStateManager();
    }
}
