/*
 * Builds each API Request the app sends and turns raw response text into a Response. Each factory
 * method creates a Request.Builder for one DataType, sometimes with "POST", then adds query
 * parameters, cache flags, timeouts or a caller-supplied path, and builds it. Values given to
 * addNonRequestParam are kept apart from the query parameters, and the callback can read them back
 * from its nonRequest bundle. parseResponse works the other way: it finds the DataType from the
 * response action and lets that type's creator parse the body into a Parcelable stored under
 * Response.EXTRA_RESULT.
 */
package net.obretro.api;

import android.net.Uri;
import android.os.Build;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.obretro.api.Request.Builder;
import net.obretro.api.kibana.KibanaEvent;
import net.obretro.api.player.Vast;
import net.obretro.utils.DeviceInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestManager {

	/**
	 * Parsing depends on the kind of creator the DataType holds: a StringCreator gets the raw
	 * text, and a JsonCreator gets a parsed JSONObject. If the creator is neither, the returned
	 * Response carries no result extra. Malformed JSON throws JSONException to the caller.
	 */
	static Response parseResponse(String action, String data) throws JSONException {
		DataType type = DataType.fromAction(action);

		Response response = new Response();
		if(type.creator instanceof ModelUtils.StringCreator) {
			ModelUtils.StringCreator<?> creator = (ModelUtils.StringCreator<?>) type.creator;
			Parcelable parcels = (Parcelable) creator.createFromString(data);
			response.putExtra(Response.EXTRA_RESULT, parcels);
		}
		if(type.creator instanceof ModelUtils.JsonCreator) {
			JSONObject json = new JSONObject(data);
			// A missing "result" key counts as success, so only an explicit "error" value switches
			// to an ErrorResponse.
			if ("error".equals(json.optString("result", "success"))) {
				// The message is refined in steps, and each step overrides the last: "error", then
				// "message", then the first entry of "errors". For example,
				// {"result":"error","error":"bad","errors":{"email":"taken"}} yields "taken".
				// optString gives an empty string when "error" is absent.
				String message = json.optString("error");
				if (json.has("message")) message = (json.getString("message"));
				JSONObject errors = json.optJSONObject("errors");
				// names() is null for an empty object, so both checks guard the getString(0)
				// below.
				if (errors != null && errors.names() != null && errors.names().length() > 0) {
					String field = errors.names().getString(0);
					message = errors.getString(field);
				}
				// This replaces the plain Response, so nothing parsed is attached on the error
				// path.
				response = new ErrorResponse(Api.ERR_API, message);
			} else {
				ModelUtils.JsonCreator<?> creator = (ModelUtils.JsonCreator<?>) type.creator;
				Parcelable parcels = (Parcelable) creator.createFromJSON(json);
				response.putExtra(Response.EXTRA_RESULT, parcels);
			}
		}

		return response;
	}

	static Request getConfiguration() {
		Builder builder = new Builder(DataType.CONFIGURATION);
		// Marks the request for caching; RequestService stores a successful response in the Api
		// cache when useCache is set and skipMemoryCache is not.
		builder.useCache();
		return builder.build();
	}

	static Request getConfigurationRestrictions() {
		// No useCache here, so RequestService never puts this response in the Api cache.
		Builder builder = new Builder(DataType.GEO_RESTRICTIONS);
		return builder.build();
	}

	static Request getDigest() {
		Builder builder = new Builder(DataType.DIGEST);
		builder.useCache();
		// Only the first 20 digest entries are requested, and there is no offset parameter.
		builder.addParam("limit", "20");
		return builder.build();
	}

    static Request getPremieres(int offset, int limit) {
        Builder builder = new Builder(DataType.PREMIERES);
        builder.useCache();
        builder.addParam("offset", offset);
        builder.addParam("limit", limit);
        return builder.build();
    }

	/**
	 * A size of zero or less falls back to 20, and a negative offset becomes 0, so size -1 with
	 * offset -5 sends limit=20 and offset=0. genres is joined with commas, so [3, 7] becomes "3,7"
	 * and an empty list sends an empty genre value; the list itself must not be null.
	 */
	static Request getVideos(int category, int offset, int size, String sort, List<Integer> genres) {
		Builder builder = new Builder(DataType.VIDEOS);
		builder.useCache();
		builder.addParam("category_id", category);
		builder.addParam("limit", size > 0 ? size : 20);
		builder.addParam("offset", offset > 0 ? offset : 0);
		builder.addParam("sort", sort);
		builder.addParam("genre", TextUtils.join(",", genres));
		return builder.build();
	}

	static Request getCategoryCollections(int category) {
		Builder builder = new Builder(DataType.COLLECTIONS);
		builder.useCache();
		builder.addParam("category_id", category);
		return builder.build();
	}
	
	/**
	 * Takes the same DataType as getCategoryCollections but filters by count instead of category.
	 */
	static Request getCollections(int size) {
		Builder builder = new Builder(DataType.COLLECTIONS);
		builder.addParam("limit", size);
		builder.useCache();
		return builder.build();
	}
	
	static Request getVideo(int id) {
		Builder builder = new Builder(DataType.VIDEO);
		builder.useCache();
		builder.addParam("id", id);
		return builder.build();
	}
	
	static Request getComments(int video, int offset, int size) {
		Builder builder = new Builder(DataType.COMMENTS);
		builder.useCache();
		builder.addParam("video_id", video);
		builder.addParam("offset", offset);
		builder.addParam("limit", size);
		return builder.build();
	}

	static Request getEpisodes(int season) {
		Builder builder = new Builder(DataType.EPISODES);
		builder.useCache();
		builder.addParam("id", season);
		return builder.build();
	}
	
	/**
	 * Always the first page: offset 0 with a fixed limit of 20.
	 */
	static Request getTvDigest() {
		final int limit = 20;
		Builder builder = new Builder(DataType.TV_DIGEST);
		builder.useCache();
		builder.addParam("offset", 0);
		builder.addParam("limit", limit);
		return builder.build();
	}
	
	/**
	 * Genres are joined the same way as in getVideos, so the list must not be null.
	 */
	static Request getTvPackages(List<Integer> genres) {
		Builder builder = new Builder(DataType.TV_PACKAGES);
		builder.useCache();
		builder.addParam("genre", TextUtils.join(",", genres));
		return builder.build();
	}
	
	/**
	 * A bitrate of 0 means none, and both uses are then omitted. Otherwise the bitrate is also
	 * kept as the non-request value extra_bitrate, so the receiver can see which bitrate was asked
	 * for.
	 */
	static Request getStream(int id, String resolution, int bitrate) {
		Builder builder = new Builder(DataType.STREAM);
		builder.addParam("video_id", id);
		builder.addParam("resolution", resolution);
		if (bitrate != 0) {
			builder.addParam("bitrate", bitrate);
			builder.addNonRequestParam("extra_bitrate", bitrate);
		}
		return builder.build();
	}

	/**
	 * Asks for up to 200 channels in one page at offset 0. Without useCache, the result is never
	 * stored in the Api cache.
	 */
	static Request getTvChannels() {
		final int limit = 200;
		Builder builder = new Builder(DataType.TV_CHANNELS);
		builder.addParam("offset", 0);
		builder.addParam("limit", limit);
		return builder.build();
	}
	
	static Request getFavoriteChannels(int limit, int offset) {
		Builder builder = new Builder(DataType.FAVORITES_TV);
		builder.addParam("offset", offset);
		builder.addParam("limit", limit);
		return builder.build();
	}
	
	static Request addFavoriteChannel(int id) {
		Builder builder = new Builder(DataType.TV_FAVORITE_ADD);
		builder.addParam("video_id", id);
		return builder.build();
	}
	
	static Request deleteFavoriteChannel(int id) {
		Builder builder = new Builder(DataType.TV_FAVORITE_REMOVE);
		builder.addParam("video_id", id);
		return builder.build();
	}
	
	/**
	 * The time window is sent as parameters and also kept, as strings, under extra_from and
	 * extra_to. This lets the schedule result be matched with the range it covers.
	 */
	static Request getTvChannelSchedule(int id, long from, long to) {
		Builder builder = new Builder(DataType.TV_SCHEDULE);
		builder.addParam("external_id", id);
		builder.addParam("from", from);
		builder.addParam("to", to);
		builder.useCache();
		builder.addNonRequestParam("extra_from", Long.toString(from));
		builder.addNonRequestParam("extra_to", Long.toString(to));
		return builder.build();
	}
	
	/**
	 * Sends to the caller's path with skipSign, describing the device as a mobile Android device.
	 * A channelId of -1 leaves d_channel_id out.
	 */
	static Request getWatchStatInfo(String path, int channelId) {
    	Builder builder = new Builder(DataType.PLAYER_WATCH_STAT);
    	if (channelId != -1)
    	builder.addParam("d_channel_id", channelId);
    	builder.addParam("d_type", "mobile");
    	builder.addParam("d_os", "android");
    	builder.addParam("d_model", getDeviceModelName());
    	builder.addParam("d_app_version", "1.0.0");
        builder.setPath(path);
        builder.skipSign();
        return builder.build();
    }
	
	/**
	 * Joins brand and model with an underscore, trims the ends, replaces each run of whitespace
	 * with one underscore and lowercases the result. Brand "Acme" with model "Tab 10  Pro" gives
	 * "acme_tab_10_pro".
	 */
	private static String getDeviceModelName(){
        Pattern pattern = Pattern.compile("\\s+");
        String field = (Build.BRAND + "_" + android.os.Build.MODEL).trim();
        Matcher matcher = pattern.matcher(field);
        String modelName = matcher.replaceAll("_");
        return modelName.toLowerCase();
    }

	/**
	 * The query is also kept as the non-request value "query", so the receiver can tell which
	 * search a result belongs to.
	 */
	static Request doSearch(String query, int offset, int limit) {
		Builder builder = new Builder(DataType.SEARCH);
		builder.useCache();
		builder.addParam("text", query);
		builder.addParam("offset", offset);
		builder.addParam("limit", limit);
		builder.addNonRequestParam("query", query);
		return builder.build();
	}
	
	/**
	 * Posts the event's message and data, unsigned, to the address the event class supplies. The
	 * caller chooses the DataType.
	 */
	static Request trackKibanaEvent(DataType type, KibanaEvent event) {
		Builder builder = new Builder(type, "POST");
		builder.setPath(KibanaEvent.getUrl());
		builder.skipSign();
		builder.addParam("text", event.getMessage());
		builder.addParam("data", event.getData());
		return builder.build();
	}

	/**
	 * Pages through one collection by id with offset and limit.
	 */
	static Request getCollectionDetails(int id, int offset, int size) {
		Builder builder = new Builder(DataType.COLLECTION_DETAILS);
		builder.useCache();
		builder.addParam("id", id);
		builder.addParam("offset", offset);
		builder.addParam("limit", size);
		return builder.build();
	}
	
	/**
	 * Combines useCache with skipMemoryCache, so RequestService leaves these responses out of the
	 * Api cache.
	 */
	static Request getFavorites(int offset, int limit) {
		Builder builder = new Builder(DataType.WATCH_LATER);
		builder.useCache();
		builder.skipMemoryCache();
		builder.addParam("offset", offset);
		builder.addParam("limit", limit);
		return builder.build();
	}
	
	/**
	 * Uses the same cache settings as getFavorites, so purchased lists are not kept in the Api
	 * cache either.
	 */
	static Request getPurchased(int offset, int limit) {
		Builder builder = new Builder(DataType.PURCHASED);
		builder.useCache();
		builder.skipMemoryCache();
		builder.addParam("offset", offset);
		builder.addParam("limit", limit);
		return builder.build();
	}

	static Request getMemberInfo(int id) {
		Builder builder = new Builder(DataType.MEMBER_INFO);
		builder.useCache();
		builder.addParam("id", id);
		return builder.build();
	}
	
	/**
	 * Every password login sends remember=1.
	 */
	static Request doLogin(String login, String password) {
		Builder builder = new Builder(DataType.LOGIN, "POST");
		builder.addParam("login", login);
		builder.addParam("password", password);
		builder.addParam("remember", "1");
		return builder.build();
	}
	
	static Request doLogout() {
		Builder builder = new Builder(DataType.LOGOUT, "POST");
		return builder.build();
	}
	
	static Request getUser() {
		Builder builder = new Builder(DataType.USER);
		return builder.build();
	}

    static Request partnerUser() {
        Builder builder = new Builder(DataType.PARTNER_USER);
        return builder.build();
    }

	/**
	 * A positive vote sends like=1, and a negative one sends like=-1.
	 */
	static Request doVote(int id, boolean positive) {
		Builder builder = new Builder(DataType.VOTE, "POST");
		builder.addParam("video_id", id);
		builder.addParam("like", positive ? "1" : "-1");
		return builder.build();
	}
	
	/**
	 * The caller's time is not sent as a parameter. It is kept as the non-request value timestamp,
	 * stored as a string.
	 */
	static Request addComment(int id, int parentId, String text, long time) {
		Builder builder = new Builder(DataType.ADD_COMMENT, "POST");
		builder.addParam("video_id", id);
		builder.addParam("parent_id", parentId);
		builder.addParam("text", text);
		builder.addNonRequestParam("timestamp", Long.toString(time));
		return builder.build();
	}
	
	static Request addFavorite(int id) {
		Builder builder = new Builder(DataType.FAVORITE_ADD);
		builder.addParam("video_id", id);
		return builder.build();
	}
	
	static Request removeFavorite(int id) {
		Builder builder = new Builder(DataType.FAVORITE_REMOVE);
		builder.addParam("video_id", id);
		return builder.build();
	}
	
	static Request restorePassword(String email) {
		Builder builder = new Builder(DataType.RESTORE_PASSWORD, "POST");
		builder.addParam("login", email);
		return builder.build();
	}
	
	/**
	 * agree=1 is always sent along with the account fields.
	 */
	static Request register(String nickname, String email, String password) {
		Builder builder = new Builder(DataType.REGISTER, "POST");
		builder.addParam("nickname", nickname);
		builder.addParam("email", email);
		builder.addParam("password", password);
		builder.addParam("agree", "1");
		return builder.build();
	}
	
	/**
	 * Token login overload: type, token, secret and user id go as POST parameters to LOGIN_TOKEN.
	 */
	static Request doLogin(String type, String token, String secret, String user) {
		Builder builder = new Builder(DataType.LOGIN_TOKEN, "POST");
		builder.addParam("type", type);
		builder.addParam("token", token);
		builder.addParam("secret", secret);
		builder.addParam("user_id", user);
		return builder.build();
	}
	
	/**
	 * A category of 0 or less leaves category_id out.
	 */
	static Request getVideosBySubscription(int offset, int size, int category) {
		Builder builder = new Builder(DataType.SUBSCRIPTIONS);
		builder.useCache();
		builder.addParam("offset", offset);
		builder.addParam("limit", size);
		if (category > 0)
			builder.addParam("category_id", category);
		return builder.build();
	}

	static Request getSubscriptionsInfo() {
		Builder builder = new Builder(DataType.SUBSCRIPTIONS_INFO);
		return builder.build();
	}
	
	static Request purchaseMovieByCode(String code, int id, int tariff) {
		Builder builder = new Builder(DataType.PAYMENT_CODE, "POST");
		builder.addParam("code", code);
		builder.addParam("video_id", id);
		builder.addParam("tariff_id", tariff);
		return builder.build();
	}
	
	/**
	 * Sends the same parameters as purchaseSubscriptionByCode, but uses the one-argument Builder
	 * constructor instead of "POST".
	 */
	static Request purchaseSubscriptionByCodeUsingGet(String code, int id, String promoDeviceId) {
		Builder builder = new Builder(DataType.PAYMENT_CODE);
		builder.addParam("code", code);
		builder.addParam("subscription_id", id);
		builder.addParam("promo_device_id", promoDeviceId);
		return builder.build();
	}
	
	static Request purchaseSubscriptionByCode(String code, int id, String promoDeviceId) {
		Builder builder = new Builder(DataType.PAYMENT_CODE, "POST");
		builder.addParam("code", code);
		builder.addParam("subscription_id", id);
		builder.addParam("promo_device_id", promoDeviceId);
		return builder.build();
	}

	public static Request purchaseMovie(int id, int tariff) {
		Builder builder = new Builder(DataType.PAYMENT_VIDEO, "POST");
		builder.addParam("video_id", id);
		builder.addParam("tariff_id", tariff);
		return builder.build();
	}

	public static Request purchaseSubscription(int id) {
		Builder builder = new Builder(DataType.PAYMENT_SUBSCRIPTION, "POST");
		builder.addParam("tariff_id", id);
		return builder.build();
	}
	
	/**
	 * Loads from the caller's full path, unsigned, with read and connect timeouts of 5 * 1000 =
	 * 5000 milliseconds each.
	 */
	static Request getAdlist(String path) {
		Builder builder = new Builder(DataType.PLAYER_ADLIST);
		builder.setPath(path);
		builder.skipSign();
		builder.readTimeout(5 * 1000);
        builder.connectionTimeout(5 * 1000);
        return builder.build();
	}
	
	/**
	 * First step of loading an ad description. The descriptor's URL goes through prepareVastPath,
	 * and the descriptor itself travels as extra_source_descriptor; VastLoader reads it to tell
	 * that the result was fetched directly.
	 */
	static Request getVast(Vast.Descriptor vastDescriptor, DeviceInfo deviceInfo) {
		String path = prepareVastPath(vastDescriptor.url, deviceInfo);
        Builder builder = new Builder(DataType.PLAYER_VAST);
        builder.setPath(path);
        builder.skipSign();
        builder.addNonRequestParam("extra_source_descriptor", vastDescriptor);
        return builder.build();
	}
	
	/**
	 * Follows a wrapper: fetches the URL the given Vast wraps and carries that Vast as
	 * extra_source_vast, so VastLoader can wrap the next response in it.
	 */
	static Request getVast(Vast vast, DeviceInfo deviceInfo) {
		String path = prepareVastPath(vast.getWrappedAdvertUrl(), deviceInfo);
		Builder builder = new Builder(DataType.PLAYER_VAST);
		builder.setPath(path);
		builder.skipSign();
		builder.addNonRequestParam("extra_source_vast", vast);
        return builder.build();
	}
	
	private static String prepareVastPath(String path, DeviceInfo deviceInfo) {
		if(ModelUtils.isMailRuRequest(path)) {
        	if (path.length() > 0 && path.endsWith("&")) {
        		path = path.substring(0, path.length() - 1); 
        	}
        	Uri uri = Uri.parse(path);
        	Uri.Builder uBuilder = uri.buildUpon();
        	uBuilder.appendQueryParameter("os", "android");
        	uBuilder.appendQueryParameter("manufacture", Build.BRAND);
        	uBuilder.appendQueryParameter("device", Build.MODEL);
        	if (deviceInfo.hasAndroidId())
        	uBuilder.appendQueryParameter("android_id", deviceInfo.getAndroidId());
        	if (deviceInfo.hasAdvertisingId())
        	uBuilder.appendQueryParameter("advertising_id", deviceInfo.getAdvertisingId());
            path = uBuilder.build().toString();
        }
        return path;
	}
	
	/**
	 * Sends a request to the caller's path, unsigned, with the debug text attached through
	 * addDebugInfo.
	 */
	static Request trackEvent(String path, String debug) {
		Builder builder = new Builder(DataType.TRACKING_EVENT);
		builder.setPath(path);
		builder.skipSign();
		builder.addDebugInfo(debug);
		return builder.build();
	}
	
	/**
	 * Sends to the caller's path, unsigned, with the playback position given as v_timeline.
	 */
	static Request trackWatchStatEvent(String path, int timeline) {
    	Builder builder = new Builder(DataType.TRACKING_EVENT);
    	builder.setPath(path);
    	builder.addParam("v_timeline", timeline);
        builder.skipSign();
        return builder.build();
    }
	
	/**
	 * video_id is sent and also kept as a non-request value, so the receiver knows which channel
	 * changed.
	 */
	static Request addTvFavorite(int id) {
		Builder builder = new Builder(DataType.TV_FAVORITE_ADD, "POST");
		builder.addParam("video_id", id);
		builder.addNonRequestParam("video_id", id);
		return builder.build();
	}
	
	static Request removeTvFavorite(int id) {
		Builder builder = new Builder(DataType.TV_FAVORITE_REMOVE, "POST");
		builder.addParam("video_id", id);
		builder.addNonRequestParam("video_id", id);
		return builder.build();
	}
}
