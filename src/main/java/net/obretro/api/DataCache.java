/*
 * In-memory LRU store of up to 36 responses keyed by their Request, logging each hit and update.
 * invalidate hands the cache, for each condition in turn, every cached key that findAll matches,
 * so one call can drop entries for several conditions.
 */
package net.obretro.api;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.obretro.utils.Condition;
import net.obretro.utils.ExtLruCache;
import net.obretro.utils.Ln;

class DataCache {

    private static final String TAG = DataCache.class.getSimpleName();

    private static final int ITEMS_COUNT = 36;

    private final ExtLruCache<Request, Response> mCache;

    DataCache() {
        mCache = new ExtLruCache<Request, Response>(ITEMS_COUNT);
    }

    Response get(Request key) {
        Response response = mCache.get(key);
        if (response != null) {
            Ln.d(TAG, "memory cache hit " + key.getResponseType());
        }
        return response;
    }

    void put(Request key, Response result) {
        Ln.d(TAG, "memory cache update " + key.getResponseType());
        mCache.put(key, result);
    }

    public void clear() {
        mCache.evictAll();
    }

    public void remove(Request key) {
        mCache.remove(key);
    }

    public void invalidate(List<Condition<Request>> list) {
        for (Condition<Request> condition : list) {
            mCache.remove(findAll(condition));
        }
    }

    /**
     * Scans the cache's current keys and collects those the condition accepts; with no match it
     * returns an empty list.
     */
    List<Request> findAll(Condition<Request> condition) {
        List<Request> result = new ArrayList<Request>();
        Set<Request> requests = mCache.keys();
        for (Request req : requests) {
            if (condition.satisfied(req)) {
                result.add(req);
            }
        }
        Ln.d(TAG, "Found %s entries", result.size());
        return result;
    }

}
