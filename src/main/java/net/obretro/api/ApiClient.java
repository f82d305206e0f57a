/*
 * Turns an API Request into a configured HttpRequest, runs it and parses the body into a Response.
 * execute is the entry point: executeRequest builds the call with createHttpRequest, hands it to
 * parseResponse, and turns any exception into an ErrorResponse. Each call is signed by makeSign
 * unless the request skips signing, in the query for GET and as a form field otherwise. The app
 * version and user agent are static, filled once per process and shared by all instances, while
 * base URL, locale and the optional disk ETag cache belong to each instance.
 */
package net.obretro.api;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import com.github.kevinsawicki.etag.CacheRequest;
import com.github.kevinsawicki.etag.EtagCache;
import com.github.kevinsawicki.http.HttpRequest;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import net.obretro.api.kibana.KibanaEvent;
import net.obretro.api.kibana.KibanaUtils;
import net.obretro.api.model.NVPair;
import net.obretro.utils.Ln;
import net.obretro.utils.Utils;

import org.json.JSONException;

/**
 * Send requests and parse responses received from Api.
 */
public class ApiClient {

    private static final boolean REPLACE_HTTPS_WITH_HTTP = false;

    private static final String TAG = ApiClient.class.getName();

    private final String mBaseUrl;
    private EtagCache mCache;
    private final String mLocale;

    private static String sVersion;
    private static String sUserAgent;

    ApiClient(final Context context, Api api) {
        Ln.d(TAG, "ApiClient init");

        // set base api url
        mBaseUrl = api.getBaseUrl();

        // initialize cookie store
        api.obtainCookieStore();

        // get device locale
        mLocale = context.getResources().getConfiguration().locale.getLanguage();

        // sVersion is static, so only the first client reads the package info; a lookup failure
        // pins it to "err" for the whole process.
        if (sVersion == null) {
            // get current version from the app context
            try {
                sVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                Ln.e(TAG, e.getMessage(), e);
                sVersion = "err";
            }
        }

        // The ETag cache gets 10*1024*1024 = 10485760 bytes under http-cache; if creation throws,
        // mCache stays null and every request is built as a plain HttpRequest.
        try {
            // setup etag-cache - holds http responses in FS
            mCache = EtagCache.create(new File(context.getExternalCacheDir(), "http-cache"), 10*1024*1024);
        } catch (Exception ex) {
            // log the situation when cache cannot be created
            Ln.e(TAG, "Could not setup etag-cache", ex);
        }
    }

    /**
     * Execute request.
     *
     * @param request Request
     * @return Response
     */
    Response execute(final Request request) {
        Ln.d(TAG, "Executing "+request);
        // executeRequest converts exceptions into an ErrorResponse, so updateMetadata runs on
        // error results as well as on parsed ones.
        final Response res = executeRequest(request);
        res.updateMetadata(request);
        return res;
    }

    /**
     * Prepares http request, contains all necessary specifics.
     *
     * @param request obretro.net request
     * @return Prepared http Request
     */
    private HttpRequest createHttpRequest(Request request) {
        StringBuilder requestPath = new StringBuilder();
        // A path starting with "http" is taken as an absolute URL and sent without mBaseUrl;
        // "video/info" becomes mBaseUrl + "video/info".
        boolean isApiRequest = !request.getRequestPath().startsWith("http");
        // Any method other than GET, not only POST, sends its params as a form body instead of the
        // query.
        boolean isPost = !"GET".equals(request.getMethod());
        if (isApiRequest) {
            requestPath.append(mBaseUrl);
        }
        requestPath.append(request.getRequestPath());

        ArrayList<NVPair> params = request.getParamsList();
        // GET params are joined with "&" using encoded values, after "&" if the path already has a
        // query; "search" with params q and page gives "search?q=…&page=…".
        if (!isPost && !params.isEmpty()) {
            if (requestPath.toString().contains("?")) {
                requestPath.append("&");
            } else {
                requestPath.append("?");
            }
            for (int i = 0; i < params.size(); i++) {
                NVPair param = params.get(i);
                requestPath.append(param.getName()).append("=").append(param.getEncodedValue());
                if (i < params.size() - 1) {
                    requestPath.append("&");
                }
            }
        }

        Api api = Api.getInstance();
        final String key1 = api.getKey1();
        final String key2 = api.getKey2();

        // The sign goes last, after all params; with no params the URL ends in "?sign=" plus the
        // hash and key2.
        if (!isPost && !request.isSkipSign()) {
            if (requestPath.toString().contains("?")) {
                requestPath.append("&");
            } else {
                requestPath.append("?");
            }
            requestPath.append(makeSign(params, key1, key2, false));
        }

        String preparedPath = requestPath.toString();

        HttpRequest req;
        // The disk-cached CacheRequest is used only when the cache was created and the request
        // opts in through useCache().
        if (mCache != null && request.useCache()) {
            req = new CacheRequest(preparedPath, request.getMethod(), mCache);
        } else {
            req = new HttpRequest(preparedPath, request.getMethod());
        }

        if (sUserAgent == null) {
            sUserAgent = Utils.createUserAgent();
        }
        req = req.acceptJson()
                .acceptEncoding("utf8")
                .connectTimeout(request.getConnectionTimeout())
                .readTimeout(request.getReadTimeout())
                .userAgent(sUserAgent)
                .header("X-Client-Version", sVersion)
                .header("X-Client-Type", "Android")
                .header("Accept-Language", mLocale)
                .header("Device-Name", Build.BRAND)
                .header("Device-Model", Build.MODEL)
                .acceptGzipEncoding()
                .followRedirects(true)
                .uncompress(true);

        // form() comes after all headers because it starts writing the body, after which headers
        // can no longer be set.
        if (isPost) {
            // LinkedHashMap keeps the params in list order; a repeated name keeps only its last
            // value here, while makeSign still hashes every pair.
            LinkedHashMap<String, String> data = new LinkedHashMap<String, String>();
            for (NVPair param : params) {
                data.put(param.getName(), param.getValue());
            }
            if (!request.isSkipSign()) {
                // In the form, sign holds the hash plus key2 without the "sign=" prefix.
                data.put("sign", String.valueOf(makeSign(params, key1, key2, true)));
            }
            req.form(data);
        }
        
        return req;
    }

    /**
     * Joins each name=value pair with raw, unencoded values and no separator, appends key1, takes
     * the MD5 hex and appends key2; params a=1 and b=2 hash "a=1b=2" followed by key1. The result
     * depends on param order, and with no params only key1 is hashed.
     */
    private static CharSequence makeSign(final List<NVPair> params, final String key1, final String key2, final boolean isPost) {
        final StringBuilder raw = new StringBuilder();
        for (NVPair param : params) {
            raw.append(param.getName()).append("=").append(param.getValue());
        }
        raw.append(key1);

        final String hash = Utils.md5Hex(raw.toString());
        return new StringBuilder().append(isPost ? "" : "sign=").append(hash).append(key2).toString();
    }

    /**
     * Prepare and execute http request
     *
     * @param apiRequest obretro.net request
     * @return Response
     */
    private Response executeRequest(Request apiRequest) {
        Response response = null;
        HttpRequest request = null;
        // Any exception from building the request, the network or parsing ends in the catch below.
        try {
            request = createHttpRequest(apiRequest);
            Ln.i(TAG, "preparing request : "+request.getClass().getSimpleName()+" "+apiRequest.getMethod()+" "+request.url());
            response = parseResponse(request, apiRequest.getResponseType());
        } catch (Exception e) {
            // prevent kibana events recursion
            if (!KibanaEvent.isKibanaEventRequest(request)) {
                KibanaUtils.sendApiRequestErrorEvent(request, e);
            }
            // No connection yields ERR_NO_INTERNET_CONNECTION with an empty message; otherwise
            // ERR_IO_ERROR carries the exception message.
            if (!Api.isConnected()) {
                response = new ErrorResponse(Api.ERR_NO_INTERNET_CONNECTION);
            } else {
                Ln.e(TAG, e.getMessage(), e);
                response = new ErrorResponse(Api.ERR_IO_ERROR, e.getMessage());
            }
        }
        return response;
    }

    /**
     * Obtain response body string and parse it.
     *
     * @param req HttpRequest
     * @return Response
     */
    Response parseResponse(final HttpRequest req, String responseType) {
        // code() sends the request and waits for the status; the body is then read as UTF-8
        // whatever the status, so error pages also reach the JSON parser.
        final int statusCode = req.code();
        final String responseBody = req.body(HttpRequest.CHARSET_UTF8);

        Ln.d(TAG, "Response received: " + statusCode + "  " + responseBody);

        Response response = null;
        String errorMessage = null;
        try {
            response = RequestManager.parseResponse(responseType, responseBody);
            // The HTTP status travels as an extra on the parsed response so callers can inspect
            // it.
            response.putExtra("net.obretro.extra.STATUS_CODE", statusCode);
        } catch (JSONException jex) {
            if (!KibanaEvent.isKibanaEventRequest(req)) {
                KibanaUtils.sendApiParseErrorEvent(req, responseBody, jex);
            }

            Ln.e(TAG, "parseResponse(), Error is catched.", jex);
            Ln.i(TAG, "Response was " + responseBody);

            // These branches only choose the log message; every parse failure yields the same
            // ERR_PARSING response.
            if (TextUtils.isEmpty(responseBody)) {
                errorMessage = "Empty Response";
                Ln.e(TAG, "Empty", new Exception(errorMessage));
            } else if (responseBody.contains("504 Gateway")) {
                errorMessage = "504 GatewayTimeout";
                Ln.e(TAG, "GatewayTimeout", new Exception(errorMessage));
            } else {
                errorMessage = "Unable to parse json";
                Ln.e(TAG, errorMessage, jex);
            }
            response = new ErrorResponse(Api.ERR_PARSING);
        }
        return response;
    }

    void destroy() {
        Ln.d(TAG, "ApiClient destroy");
    }

}
