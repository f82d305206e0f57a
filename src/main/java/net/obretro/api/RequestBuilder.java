/*
 * Collects callbacks and cache-invalidation rules for one API call, then sends one Request from
 * RequestManager to Api.processRequest along with the callback array. Request methods send at
 * once, so the fluent setters for retry, loading and invalidation must be called first. The login,
 * register, getUser and logout methods first add an internal callback that updates the shared Api
 * user, cookies or cache on success. When invalidation conditions were registered, processRequest
 * adds one more callback that invalidates matching cache entries once data arrives.
 */
package net.obretro.api;

import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.webkit.CookieManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.obretro.api.model.NVPair;
import net.obretro.api.model.User;
import net.obretro.utils.Condition;

public class RequestBuilder {

    /**
     * Limit used by getCollections, including the fallback from getCategoryCollections when no
     * valid category id is given.
     */
    private static final int DEFAULT_COLLECTIONS_LIMIT =  100;

    /**
     * Not final, because addCallback replaces it with a longer copy. It may be null if the
     * constructor receives a null array, and every loop here and addCallback check for that.
     */
    private ApiCallback[] callbacks;
    /**
     * Filled by the invalidate...After methods. The invalidation callback holds this same list
     * rather than a copy, so it sees the list as it is when the response arrives.
     */
    private final List<Condition<Request>> invalidateConditions;

    RequestBuilder(ApiCallback... callbacks) {
        this.callbacks = callbacks;
        this.invalidateConditions = new ArrayList<Condition<Request>>();
    }

    public RequestBuilder shouldShowRetry() {
        return shouldShowRetry(true);
    }

    /**
     * Only true has an effect: each non-null callback is told at once to show retry. False leaves
     * the callbacks untouched rather than passing false to them.
     */
    public RequestBuilder shouldShowRetry(boolean show) {
        if (show && callbacks != null) {
            for (ApiCallback callback : callbacks)
                if (callback != null)
                    callback.shouldShowRetry(true);
        }
        return this;
    }

    public RequestBuilder showLoading() {
        return showLoading(true);
    }

    /**
     * Works like shouldShowRetry: when show is true, showLoading is called at once on each
     * non-null callback, before any request is sent.
     */
    public RequestBuilder showLoading(boolean show) {
        if (show && callbacks != null) {
            for (ApiCallback callback : callbacks)
                if (callback != null)
                    callback.showLoading();
        }
        return this;
    }

    /**
     * Each call adds one condition. Conditions only take effect if a request method is called
     * afterwards on this builder.
     */
    public RequestBuilder invalidateByTypeAfter(DataType... types) {
        invalidateConditions.add(new ByTypeCondition(types));
        return this;
    }

    /**
     * A candidate request must match both the type and all given name-value pairs, so this narrows
     * invalidation to particular requests of one type.
     */
    public RequestBuilder invalidateByValueAfter(DataType type, NVPair... params) {
        invalidateConditions.add(new ByValueCondition(type, params));
        return this;
    }

    public void getConfigurationRestrictions() {
        processRequest(RequestManager.getConfigurationRestrictions());
    }

    public void getCollections() {
        processRequest(RequestManager.getCollections(DEFAULT_COLLECTIONS_LIMIT));
    }

    /**
     * Ids of zero or below are not sent; the call falls back to the general collection list with
     * limit 100.
     */
    public void getCategoryCollections(int categoryId) {
        if (categoryId > 0)
            processRequest(RequestManager.getCategoryCollections(categoryId));
        else
            getCollections();
    }

    /**
     * The first page (offset 0 or less) asks for VIDEOS_FIRST_PAGE_SIZE items and later pages ask
     * for VIDEOS_PAGE_SIZE. For example, offset 0 uses the first size and offset 20 the regular
     * one. The other paged video lists below use the same rule.
     */
    public void doSearch(String query, int offset) {
        processRequest(RequestManager.doSearch(query, offset, offset > 0 ? Api.VIDEOS_PAGE_SIZE : Api.VIDEOS_FIRST_PAGE_SIZE));
    }

    public void getVideos(int categoryId, int offset, int limit, String sortType, List<Integer> genresFilter) {
        processRequest(RequestManager.getVideos(categoryId, offset, limit, sortType, genresFilter));
    }

    public void getDigest() {
        processRequest(RequestManager.getDigest());
    }

    public void getVideo(int id) {
        processRequest(RequestManager.getVideo(id));
    }

    public void getEpisodes(int seasonId) {
        processRequest(RequestManager.getEpisodes(seasonId));
    }

    /**
     * Uses Api.COMMENTS_LIMIT as the page size.
     */
    public void getComments(int id, int offset) {
        getComments(id, offset, Api.COMMENTS_LIMIT);
    }

    public void getComments(int id, int offset, int limit) {
        processRequest(RequestManager.getComments(id, offset, limit));
    }

    public void getTvPackages(List<Integer> genresFilter) {
        processRequest(RequestManager.getTvPackages(genresFilter));
    }

    public void getTvDigest() {
        processRequest(RequestManager.getTvDigest());
    }

    public void getTvChannels() {
        processRequest(RequestManager.getTvChannels());
    }

    public void getUserTvFavorites() {
        getUserTvFavorites(0);
    }

    /**
     * The defaults give offset 0 and limit 200. RequestManager.getFavoriteChannels takes limit
     * before offset, so the two are swapped when passed on.
     */
    public void getUserTvFavorites(int offset) {
        getUserTvFavorites(offset, 200);
    }

    public void getUserTvFavorites(int offset, int limit) {
        processRequest(RequestManager.getFavoriteChannels(limit, offset));
    }

    public void addFavoriteChannel(int channelId) {
        processRequest(RequestManager.addFavoriteChannel(channelId));
    }

    public void deleteFavoriteChannel(int channelId) {
        processRequest(RequestManager.deleteFavoriteChannel(channelId));
    }

    public void getTvChannelSchedule(int externalId, long from, long to) {
        processRequest(RequestManager.getTvChannelSchedule(externalId, from, to));
    }

    public void getCollectionDetails(int id, int offset) {
        processRequest(RequestManager.getCollectionDetails(id, offset, offset > 0 ? Api.VIDEOS_PAGE_SIZE : Api.VIDEOS_FIRST_PAGE_SIZE));
    }

    public void getMemberInfo(int id) {
        processRequest(RequestManager.getMemberInfo(id));
    }

    public void getWatchLater(int offset) {
        processRequest(RequestManager.getFavorites(offset,  offset > 0 ? Api.VIDEOS_PAGE_SIZE : Api.VIDEOS_FIRST_PAGE_SIZE));
    }

    public void getPremieres(int offset) {
        processRequest(RequestManager.getPremieres(offset,  offset > 0 ? Api.VIDEOS_PAGE_SIZE : Api.VIDEOS_FIRST_PAGE_SIZE));
    }

    public void getVideosBySubscriptions(int offset, int categoryId) {
        processRequest(RequestManager.getVideosBySubscription(offset,  offset > 0 ? Api.VIDEOS_PAGE_SIZE : Api.VIDEOS_FIRST_PAGE_SIZE, categoryId));
    }

    public void getPurchased(int offset) {
        processRequest(RequestManager.getPurchased(offset,  offset > 0 ? Api.VIDEOS_PAGE_SIZE : Api.VIDEOS_FIRST_PAGE_SIZE));
    }

    public void purchaseMovieByCode(String code, int videoId, int tariffId) {
        processRequest(RequestManager.purchaseMovieByCode(code, videoId, tariffId));
    }

    public void purchaseSubscriptionByCode(String code, int subscriptionId) {
        // Passes a null device id.
        processRequest(RequestManager.purchaseSubscriptionByCode(code, subscriptionId, null));
    }

    public void purchaseSubscriptionByCode(String code, int subscriptionId, String deviceId) {
        processRequest(RequestManager.purchaseSubscriptionByCode(code, subscriptionId, deviceId));
    }

    public void purchaseSubscriptionByCodeUsingGet(String code, int subscriptionId, String deviceId) {
        processRequest(RequestManager.purchaseSubscriptionByCodeUsingGet(code, subscriptionId, deviceId));
    }

    public void getUser() {
        // Stores the returned User in Api on success; the cast assumes the data for this request
        // is a User. This callback does nothing on error.
        addCallback(new ApiCallback(new Handler(), true) {
            @Override
            public void onReceive(DataType dataType, Parcelable data, Bundle extras) {
                Api.getInstance().setUser((User)data);
            }

            @Override
            public void onError(DataType dataType, int errorCode, CharSequence errorMessage, Bundle extras) {

            }
        });

        processRequest(RequestManager.getUser());
    }

    public void doVote(int videoId, boolean like) {
        processRequest(RequestManager.doVote(videoId, like));
    }
    public void addComment(int videoId, int parentId, String text, long timestamp){
        processRequest(RequestManager.addComment(videoId, parentId, text, timestamp));
    }
    public void addFavorite(int videoId){
        processRequest(RequestManager.addFavorite(videoId));
    }
    public void removeFavorite(int videoId){
        processRequest(RequestManager.removeFavorite(videoId));
    }

    private void processRequest(Request request) {
        // The invalidation callback is added only when conditions exist. Because addCallback puts
        // it at index 0, it lands ahead of any callback added earlier in the array, such as
        // login's user setter.
        if (!invalidateConditions.isEmpty()) {
            addCallback(new ApiCallback(new Handler(), true) {
                @Override
                public void onReceive(DataType dataType, Parcelable data, Bundle extras) {
                    // Invalidation waits for a successful response, so a failed request leaves
                    // cached data in place.
                    Api.getInstance().getCache().invalidate(invalidateConditions);
                }

                @Override
                public void onError(DataType dataType, int errorCode, CharSequence errorMessage, Bundle extras) {
                }
            });
        }
        // Callbacks added so far stay in the field, so a second request from the same builder
        // sends them again.
        Api.getInstance().processRequest(request, callbacks);
    }

    /**
     * Unlike the token-based doLogin, this password login stores the user without clearing the
     * cache.
     */
    public void login(String name, String password){
        addCallback(new ApiCallback(new Handler(), true) {
            @Override
            public void onReceive(DataType dataType, Parcelable data, Bundle extras) {
                Api.getInstance().setUser((User)data);
            }

            @Override
            public void onError(DataType dataType, int errorCode, CharSequence errorMessage, Bundle extras) {

            }
        });

        processRequest(RequestManager.doLogin(name, password));
    }

    public void getSubscriptionsInfo() {
        processRequest(RequestManager.getSubscriptionsInfo());
    }

    public void doLogin(String type, String token, String secret, String userId){
        addCallback(new ApiCallback(new Handler(), true) {
            @Override
            public void onReceive(DataType dataType, Parcelable data, Bundle extras) {
                // The cache is cleared before the new user is set, so entries fetched before this
                // login are dropped before the new user is in place.
                Api.getInstance().getCache().clear();
                Api.getInstance().setUser((User)data);
            }

            @Override
            public void onError(DataType dataType, int errorCode, CharSequence errorMessage, Bundle extras) {

            }
        });

        processRequest(RequestManager.doLogin(type, token, secret, userId));
    }

    public void register(String nickname, String email, String password) {
        addCallback(new ApiCallback(new Handler(), true) {
            @Override
            public void onReceive(DataType dataType, Parcelable data, Bundle extras) {
                Api.getInstance().setUser((User)data);
            }

            @Override
            public void onError(DataType dataType, int errorCode, CharSequence errorMessage, Bundle extras) {

            }
        });

        processRequest(RequestManager.register(nickname, email, password));
    }

    // Prepends the callback so it runs before the caller's callbacks.
    private void addCallback(ApiCallback callback) {
        int count = callbacks !=null ? callbacks.length : 0;
        // Trace: with two existing callbacks, count becomes 3, the new one goes to index 0 and the
        // old ones shift to 1 and 2. With a null array the result holds only the new callback.
        ApiCallback[] cbks = new ApiCallback[++count];
        cbks[0] = callback;
        for (int i = 0; i < count - 1; i++) {
            cbks[i + 1] = callbacks[i];
        }
        callbacks = cbks;
    }

    public void doLogout() {
        addCallback(new ApiCallback(new Handler(), true) {
            @Override
            public void onReceive(DataType dataType, Parcelable data, Bundle extras) {
                // On a successful logout, the stored cookies, WebView cookies, current user and
                // cache are cleared in that order.
                PersistentCookieStore.cleanup(Api.getInstance().getContext());
                CookieManager.getInstance().removeAllCookie();
                Api.getInstance().setUser(null);
                Api.getInstance().getCache().clear();
            }

            @Override
            public void onError(DataType dataType, int errorCode, CharSequence errorMessage, Bundle extras) {

            }
        });

        processRequest(RequestManager.doLogout());
    }

    public void restorePassword(String phone) {
        processRequest(RequestManager.restorePassword(phone));
    }

    public void purchaseMovie(int videoId, int tariffId) {
        processRequest(RequestManager.purchaseMovie(videoId, tariffId));
    }

    public void purchaseSubscription(int tariffId) {
        processRequest(RequestManager.purchaseSubscription(tariffId));
    }

    public void partnerUser() {
        processRequest(RequestManager.partnerUser());
    }

    public void getStream(int id, int resolution) {
        // Api.sResolution is passed along with the requested resolution.
        processRequest(RequestManager.getStream(id, Api.sResolution, resolution));
    }

    public void getAdlist(String url) {
        processRequest(RequestManager.getAdlist(url));
    }

    public void getWatchStatInfo(String url, int channelId) {
        processRequest(RequestManager.getWatchStatInfo(url, channelId));
    }

    public void addTvFavorite(int channelId) {
        processRequest(RequestManager.addTvFavorite(channelId));
    }

    public void removeTvFavorite(int channelId) {
        processRequest(RequestManager.removeTvFavorite(channelId));
    }

    /**
     * Package-private, unlike ByValueCondition, and reused by it for the type check.
     */
    static final class ByTypeCondition implements Condition<Request> {
        private final List<DataType> types;

        public ByTypeCondition(DataType... types) {
            this.types = Arrays.asList(types);
        }

        @Override
        public boolean satisfied(Request candidate) {
            // Matches when the request's response type equals the action of any listed type; an
            // empty list never matches.
            for (DataType type : types) {
                if (candidate.getResponseType().equals(type.getAction())) {
                    return true;
                }
            }
            return false;
        }
    }

    private static final class ByValueCondition implements Condition<Request> {
        private final ByTypeCondition condition;

        private final List<NVPair> values;

        private ByValueCondition(DataType type, NVPair... values) {
            this.condition = new ByTypeCondition(type);
            this.values = Arrays.asList(values);
        }

        // Satisfied only when the type matches and every given value is among the request params.
        @Override
        public boolean satisfied(Request candidate) {
            if (condition.satisfied(candidate)) {
                // Each given value must equal some parameter of the request; an empty values list
                // makes this true once the type matches.
                List<NVPair> params = candidate.getParamsList();
                for (NVPair value : values) {
                    // List.contains compares using NVPair.equals, so a match depends on how that
                    // method is defined.
                    if (!params.contains(value))
                        return false;
                }
                return true;
            }
            return false;
        }
    }
}
