/*
 * Represents one API call as an Intent so it can be handed to RequestService. Builder gathers
 * type, path, method, parameters and flags. build puts path, type, cache, signing and timeout
 * settings in a meta Bundle and puts the rest directly on the Intent, and the getters read them
 * back. send attaches the callbacks and starts the service, and deliver later passes each callback
 * the Response's code and extras.
 */
package net.obretro.api;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.ResultReceiver;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;

import net.obretro.api.model.NVPair;

class Request extends Intent {
/**
 * 30 * 1000 = 30000; Builder keeps these unless connectionTimeout or readTimeout replaces them.
 */
private static final int DEFAULT_CONNECTION_TIMEOUT = 30 * 1000;
private static final int DEFAULT_READ_TIMEOUT = 30 * 1000;

private static final String UI_EXTRA_PREFIX = "net.obretro.extra";

static final String ACTION_REQUEST = "net.obretro.action.REQUEST";

/**
 * Key of the Bundle that build fills and every meta getter reads.
 */
static final String EXTRA_META = "net.obretro..extra.META";
static final String EXTRA_PATH = UI_EXTRA_PREFIX + ".meta.PATH";
static final String EXTRA_TYPE = UI_EXTRA_PREFIX + ".meta.TYPE";
static final String EXTRA_CACHE = UI_EXTRA_PREFIX + ".meta.CACHE";
static final String EXTRA_SKIP_MEMORY_CACHE = UI_EXTRA_PREFIX + ".meta.SKIP_MEMORY_CACHE";

// Additional extras
static final String EXTRA_PARAMS = UI_EXTRA_PREFIX + ".PARAMS";
/**
 * Written by send as an array of callbacks and read back by deliver.
 */
static final String EXTRA_RECEIVERS = UI_EXTRA_PREFIX + ".RECEIVERS";
static final String EXTRA_DEBUG_INFO = UI_EXTRA_PREFIX + ".DEBUGGING_INFO";
static final String EXTRA_METHOD = UI_EXTRA_PREFIX + ".METHOD";
static final String EXTRA_NON_REQUEST = UI_EXTRA_PREFIX + ".NON_REQUEST";
static final String EXTRA_PURGEABLE = UI_EXTRA_PREFIX + ".PURGEABLE";
static final String EXTRA_SKIP_SIGN = UI_EXTRA_PREFIX + ".SKIP_SIGN";
static final String EXTRA_CONNECTION_TIMEOUT = UI_EXTRA_PREFIX + ".CONNECTION_TIMEOUT";
static final String EXTRA_READ_TIMEOUT = UI_EXTRA_PREFIX + ".READ_TIMEOUT";


Request() {
	super(ACTION_REQUEST);
}

/**
 * Keeps the source's action and extras, so a copy answers the getters and equals like the
 * original.
 */
Request(Intent copy) {
	super(copy);
	putExtras(copy);
}

/**
 * Each meta getter needs the EXTRA_META bundle; missing keys inside it read as false, null or 0.
 */
boolean useCache() {
	return getBundleExtra(EXTRA_META).getBoolean(EXTRA_CACHE, false);
}

boolean isSkipSign() {
	return getBundleExtra(EXTRA_META).getBoolean(EXTRA_SKIP_SIGN, false);
}

boolean skipMemoryCache() {
	return getBundleExtra(EXTRA_META).getBoolean(EXTRA_SKIP_MEMORY_CACHE, false);
}

String getRequestPath() {
	return getBundleExtra(EXTRA_META).getString(EXTRA_PATH);
}

String getResponseType() {
	return getBundleExtra(EXTRA_META).getString(EXTRA_TYPE);
}

int getConnectionTimeout() {
	return getBundleExtra(EXTRA_META).getInt(EXTRA_CONNECTION_TIMEOUT);
}

int getReadTimeout() {
	return getBundleExtra(EXTRA_META).getInt(EXTRA_READ_TIMEOUT);
}

/**
 * Returns a new list, so changing it leaves the stored extra untouched.
 */
ArrayList<NVPair> getParamsList() {
	ArrayList<NVPair> list = getParcelableArrayListExtra(EXTRA_PARAMS);
	return new ArrayList<NVPair>(list);
}

/**
 * Equal when path and type match and both hold the same number of parameters, with each of this
 * request's pairs found in the other by NVPair.equals. Order is ignored, so [a=1, b=2] equals
 * [b=2, a=1].
 */
@Override
public boolean equals(Object o) {
	boolean equal = true;

	if (this != o) {
		if (!(o instanceof Request)) {
			equal = false;

		} else {
			Request another = (Request) o;

			if (!this.getRequestPath().equals(another.getRequestPath())) {
				equal = false;

			} else if (!this.getResponseType().equals(another.getResponseType())) {
				equal = false;

			} else {
				ArrayList<NVPair> thisPairs = this.getParamsList();
				ArrayList<NVPair> anotherPairs = another.getParamsList();

				if (anotherPairs.size() != thisPairs.size()) {
					equal = false;

				} else {
					equal = anotherPairs.containsAll(thisPairs);
				}
			}
		}
	}

	return equal;
}

@Override
public int hashCode() {
	// Product of the three hashes; parameters are hashed as a set, so their order does not count,
	// as in equals.
	return this.getRequestPath().hashCode() * this.getResponseType().hashCode() * new HashSet<NVPair>(this.getParamsList()).hashCode();
}

/**
 * Targets RequestService explicitly and stores the callbacks on the Intent before starting it, so
 * the service can deliver to them later.
 */
void send(Context ctx, ApiCallback... callbacks) {
	setClass(ctx, RequestService.class);
	putExtra(EXTRA_RECEIVERS, callbacks);

	ctx.startService(this);
}

void deliver(Response result) {
	Parcelable[] receivers = this.getParcelableArrayExtra(Request.EXTRA_RECEIVERS);
	deliver(result, receivers);
}

/**
 * A null array or null entries are skipped; each receiver gets the error code as its result code
 * with the response extras.
 */
void deliver(Response result, Parcelable[] receivers) {
	if (receivers != null) {
		for (Parcelable receiver : receivers) {
			if (receiver != null) {
				((ResultReceiver) receiver).send(result.getErrorCode(), result.getExtras());
			}
		}
	}
}

/**
 * A missing or empty method means GET.
 */
String getMethod() {
	final String method = this.getStringExtra(EXTRA_METHOD);
	return TextUtils.isEmpty(method) ? "GET" : method;
}

/**
 * The DataType fields and the method are fixed at construction. Path, flags, timeouts and
 * parameters change through chained calls, and build copies them into a new Request.
 */
static class Builder {

	private final String mType;
	private final String mMethod;
	private final ArrayList<NVPair> mParams;
	private final Bundle mNonRequestParams;
	private final boolean mIsPurgeable;

	private boolean mSkipSign;
	private boolean mUseCache;
	private boolean mSkipMemoryCache;
	private String mPath;
	private String mDebugInfo;
	private int mConnectionTimeout = DEFAULT_CONNECTION_TIMEOUT;
	private int mReadTimeout = DEFAULT_READ_TIMEOUT;

	Builder(DataType type) {
		this(type, "GET");
	}

	Builder(DataType type, String method) {
		mType = type.getAction();
		mPath = type.getPath();
		mIsPurgeable = type.isPurgeable();
		mParams = new ArrayList<>();
		mNonRequestParams = new Bundle();
		mUseCache = false;
		mSkipMemoryCache = false;
		mMethod = method;
	}

	Builder setPath(String path) {
		mPath = path;
		return this;
	}

	Builder useCache() {
		mUseCache = true;
		return this;
	}

	Builder skipSign() {
		mSkipSign = true;
		return this;
	}

	Builder skipMemoryCache() {
		mSkipMemoryCache = true;
		return this;
	}

	Builder readTimeout(int readTimeout) {
		mReadTimeout = readTimeout;
		return this;
	}

	Builder connectionTimeout(int connectionTimeout) {
		mConnectionTimeout = connectionTimeout;
		return this;
	}

	/**
	 * Null or empty values are dropped, so addParam("q", "") adds nothing; repeated names stay as
	 * separate pairs.
	 */
	Builder addParam(String name, String value) {
		if(!TextUtils.isEmpty(value)) {
			mParams.add(new NVPair(name, value));
		}
		return this;
	}

	/**
	 * Numeric overloads use String.valueOf: 2.5 becomes "2.5" and 7L becomes "7".
	 */
	Builder addParam(String name, double value) {
		addParam(name, String.valueOf(value));
		return this;
	}

	Builder addParam(String name, long value) {
		addParam(name, String.valueOf(value));
		return this;
	}

	Builder addParam(String name, int value) {
		addParam(name, String.valueOf(value));
		return this;
	}

	/**
	 * Kept in a separate Bundle under EXTRA_NON_REQUEST, apart from the request parameters.
	 */
	public Builder addNonRequestParam(String key, Parcelable value) {
		mNonRequestParams.putParcelable(key, value);
		return this;
	}

	public Builder addNonRequestParam(String key, String value) {
		mNonRequestParams.putString(key, value);
		return this;
	}

	public Builder addNonRequestParam(String key, int value) {
		mNonRequestParams.putInt(key, value);
		return this;
	}

	/**
	 * Adds one pair per element under the same name through the Object overload: "id" with [1, 2]
	 * gives id=1 and id=2, and null elements are skipped.
	 */
	Builder addParam(String name, Collection<?> value) {
		if(value != null && !value.isEmpty()) {

			for (Object item : value) {
				addParam(name, item);
			}
		}
		return this;
	}

	Builder addParam(String name, Object value) {
		if (value != null) {
			addParam(name, value.toString());
		}

		return this;
	}

	/**
	 * build puts this in meta only when it is non-empty.
	 */
	Builder addDebugInfo(String info) {
		mDebugInfo = info;

		return this;
	}

	/**
	 * Meta settings go into their own Bundle, while method, non-request values, purgeable flag and
	 * parameters sit directly on the Intent, where getMethod and getParamsList read them.
	 */
	Request build() {
		final Request res = new Request();
		final Bundle meta = new Bundle();

		meta.putString(EXTRA_TYPE, mType);
		meta.putBoolean(EXTRA_CACHE, mUseCache);
		meta.putBoolean(EXTRA_SKIP_MEMORY_CACHE, mSkipMemoryCache);
		meta.putBoolean(EXTRA_SKIP_SIGN, mSkipSign);
		meta.putString(EXTRA_PATH, mPath);
		meta.putInt(EXTRA_CONNECTION_TIMEOUT, mConnectionTimeout);
		meta.putInt(EXTRA_READ_TIMEOUT, mReadTimeout);

		if (!TextUtils.isEmpty(mDebugInfo)) {
			meta.putString(EXTRA_DEBUG_INFO, mDebugInfo);
		}

		res.putExtra(EXTRA_META, meta);
		res.putExtra(EXTRA_METHOD, mMethod);
		res.putExtra(EXTRA_NON_REQUEST, mNonRequestParams);
		res.putExtra(EXTRA_PURGEABLE, mIsPurgeable);
		res.putParcelableArrayListExtra(EXTRA_PARAMS, mParams);

		return res;
	}
}
}
