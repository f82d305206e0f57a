/*
 * Process-wide API client singleton: newInstance builds it, and getInstance throws until then. On
 * creation it asynchronously requests the server configuration and the partner user, and it
 * records the screen resolution. It holds the current configuration and user, a response cache,
 * cookie storage and listener sets. Setting a new user or configuration notifies listeners, and a
 * user or locale change clears the cache. processRequest serves requests from the cache when it
 * can and otherwise sends them with ApiCallback receivers.
 */
package net.obretro.api;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.CookieStore;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.obretro.api.kibana.KibanaEvent;
import net.obretro.api.kibana.KibanaUtils;
import net.obretro.api.model.Configuration;
import net.obretro.api.model.User;
import net.obretro.db.ConfigurationDbHelper;
import net.obretro.utils.DeviceInfo;
import net.obretro.utils.LangUtils;
import net.obretro.utils.Ln;
import net.obretro.utils.LoggingCookieStore;

public class Api
{
    private static final String TAG = "Api";

    public static final int ERR_UNKNOWN = 30000;
    /**
     * Error codes count up from 30000 (unknown): no connection 30001, IO 30002, parsing 30003, API
     * 30004.
     */
    public static final int ERR_NO_INTERNET_CONNECTION = ERR_UNKNOWN + 1;
    public static final int ERR_IO_ERROR = ERR_UNKNOWN + 2;
    public static final int ERR_PARSING = ERR_UNKNOWN + 3;
    public static final int ERR_API = ERR_UNKNOWN + 4;

    public static final int COMMENTS_LIMIT = 20;

    public static final int VIDEOS_PAGE_SIZE = 50;
    public static final int VIDEOS_FIRST_PAGE_SIZE = 20;

    private static Api sInstance;
    private final Context mContext;
    private final String mBaseUrl;

    private final String apiKey1;
    private final String apiKey2;
    private Locale defaultLocale;

    private final ConnectivityManager mConnectivityManager;
    private Configuration mConfiguration;
    private User mUser;
    private CookieStore mCustomCookieStore;
    private DataCache mCache;

    private final DeviceInfo mDeviceInfo;

    private boolean shouldRequestVideoInfo;
    private Set<UserListener> mUserListeners;
    private Set<ConfigurationListener> mConfigListeners;

    public static Api getInstance()
    {
        if (sInstance == null)
            throw new IllegalStateException("newInstance() method should be called first");
        return sInstance;
    }

    public static Api newInstance(Context context, String baseUrl, DeviceInfo deviceInfo, String apiKey1, String apiKey2)
    {
        // Each call replaces the instance that getInstance returns.
        sInstance = new Api(context, baseUrl, deviceInfo, apiKey1, apiKey2);
        return sInstance;
    }

    private Api(Context context, String baseUrl, DeviceInfo deviceInfo, String apiKey1, String apiKey2)
    {
        mContext = context;
        mBaseUrl = baseUrl;
        mDeviceInfo = deviceInfo;
        this.apiKey1 = apiKey1;
        this.apiKey2 = apiKey2;
        mUserListeners = new LinkedHashSet<UserListener>();
        mConfigListeners = new LinkedHashSet<ConfigurationListener>();
        mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        mCache = new DataCache();
        // Captured so isLocaleChanged can detect a later device locale switch.
        defaultLocale = mContext.getResources().getConfiguration().locale;

        // Both requests are asynchronous, and their callbacks use a Handler on the constructing
        // thread's Looper, so that thread must have a Looper.
        requestConfiguration();
        requestPartnerUser();

        DisplayMetrics outMetrics = context.getResources().getDisplayMetrics();
        // Larger side first regardless of orientation; e.g. 1080 wide by 1920 tall gives
        // 1920x1080.
        sResolution = Math.max(outMetrics.widthPixels, outMetrics.heightPixels) + "x" + Math.min(outMetrics.widthPixels, outMetrics.heightPixels);
    }

    private void requestPartnerUser() {
        RequestManager.partnerUser().send(mContext, new ApiCallback(new Handler(), true) {
                    @Override
                    public void onReceive(DataType dataType, Parcelable resultData, Bundle nonRequestBundle) {
                        User user = (User) dataType.getData(resultData);
                        // Only a logged-in user replaces the current one; any other result is
                        // ignored.
                        if (user != null && user.isLoggedIn())
                            Api.this.setUser(user);
                    }

                    @Override
                    public void onError(DataType dataType, int errorCode, CharSequence message, Bundle nonRequestBundle) {
                        Log.e(TAG, "Error received instead of user.");
                    }
                });
    }

    private void requestConfiguration()
    {
        RequestManager.getConfiguration().send(mContext, new ApiCallback(new Handler(), true)
        {
            @Override
            public void onReceive(DataType dataType, Parcelable resultData, Bundle nonRequestBundle)
            {
                Log.e(TAG, "New configuration received.");
                // A null result keeps the existing configuration.
                if (resultData != null)
                    Api.this.setConfiguration((Configuration) resultData);
            }

            @Override
            public void onError(DataType dataType, int code, CharSequence message, Bundle nonRequestBundle)
            {
                Log.e(TAG, "Error received instead of new configuration.");
            }
        });
    }

    public boolean isLocaleChanged()
    {
        Locale currentLocale = mContext.getResources().getConfiguration().locale;
        // On a change, the new locale becomes the reference, the cache is cleared and the
        // configuration is fetched again.
        boolean changed = !LangUtils.equals(defaultLocale, currentLocale);
        if (changed)
        {
            Ln.d(TAG, "Locale changed [%s -> %s]", defaultLocale, currentLocale);
            defaultLocale = currentLocale;
            mCache.clear();
            requestConfiguration();
        }
        return changed;
    }

    public static boolean isConnected()
    {
        NetworkInfo activeNInfo = getInstance().mConnectivityManager.getActiveNetworkInfo();
        // No active network counts as disconnected, while a network that is still connecting
        // counts as connected; this needs the singleton to exist.
        return activeNInfo != null ? activeNInfo.isConnectedOrConnecting() : false;
    }

    public Configuration getConfiguration()
    {
        // Falls back to the database copy when nothing has been received yet;
        // getConfigurationInternal skips that fallback and may return null.
        if (mConfiguration == null)
            mConfiguration = new ConfigurationDbHelper(mContext).getConfiguration();
        return mConfiguration;
    }

    public Configuration getConfigurationInternal()
    {
        return mConfiguration;
    }

    void setConfiguration(Configuration configuration)
    {
        mConfiguration = configuration;
        // Listeners are copied first so one can add or remove listeners inside its callback
        // without breaking the iteration.
        List<ConfigurationListener> listeners = new ArrayList<ConfigurationListener>(mConfigListeners);
        for (ConfigurationListener listener : listeners)
        {
            listener.onConfigurationUpdated(mConfiguration);
        }
        // Persisted after the listeners run, on a background thread.
        updateConfiguration(configuration);
    }

    public User getUser()
    {
        return mUser;
    }

    public DeviceInfo getDeviceInfo()
    {
        return mDeviceInfo;
    }

    public CookieStore obtainCookieStore()
    {
        if (mCustomCookieStore == null)
        {
            // Created once, without logging, and installed as the process-wide default cookie
            // handler.
            mCustomCookieStore = installCookieStore(false);
        }
        return mCustomCookieStore;
    }

    private CookieStore installCookieStore(boolean isLoggingEnabled)
    {
        CookieStore cookieStore = new PersistentCookieStore(mContext);
        if (isLoggingEnabled)
            cookieStore = new LoggingCookieStore(cookieStore);

        // Accepts every cookie, and setDefault affects every connection that consults the default
        // cookie handler.
        CookieManager manager = new CookieManager(cookieStore, CookiePolicy.ACCEPT_ALL);
        CookieHandler.setDefault(manager);
        return cookieStore;
    }

    public void setUser(User data)
    {
        // Acts only on a real change: null to a user, or a user to a different user or to null;
        // e.g. null to null, or an equal user, does nothing.
        if (mUser == null && data != null || mUser != null && !mUser.equals(data))
        {
            // The cache is cleared before the listeners run.
            mCache.clear();
            mUser = data;
            ArrayList<UserListener> listeners = new ArrayList<UserListener>(mUserListeners);
            for (UserListener listener : listeners)
            {
                listener.onUserUpdated(mUser);
            }
        }
    }

    public void setShouldRequestVideoInfo(boolean shouldRequestVideoInfo)
    {
        this.shouldRequestVideoInfo = shouldRequestVideoInfo;
        // Turning it on clears the singleton's cache, so later requests are sent rather than
        // served from the cache.
        if (shouldRequestVideoInfo)
            getInstance().getCache().clear();
    }

    public boolean shouldRequestVideoInfo()
    {
        return shouldRequestVideoInfo;
    }

    private void updateConfiguration(final Configuration configuration)
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // Each call writes on its own new thread.
                new ConfigurationDbHelper(mContext)
                        .updateConfiguration(configuration);
            }
        }).start();
    }

    void processRequest(Request request, ApiCallback... callbacks)
    {
        // A cached response is delivered straight to the callbacks without sending; otherwise the
        // request is sent, and its callbacks get the result.
        Response apiResp = mCache.get(request);
        if (apiResp == null)
        {
            request.send(mContext, callbacks);
        }
        else
        {
            Ln.d(TAG, "found in cache %s [%s]", request.getResponseType(), TextUtils.join(" ", request.getParamsList()));
            request.deliver(apiResp, callbacks);
        }
    }

    //----------------------------------------------------------------------------------------------
    // Предзаданные запросы
    //----------------------------------------------------------------------------------------------
    public void trackEvent(String type, String message)
    {
        // Sent without callbacks, so its result and errors are not observed here.
        RequestManager.trackEvent(type, message).send(mContext);
    }

    public void trackWatchStatEvent(String id, int duration)
    {
        RequestManager.trackWatchStatEvent(id, duration).send(mContext);
    }

    public void trackKibanaEvent(KibanaEvent event)
    {
        // Fills the event from device info, the in-memory configuration field (not the database
        // fallback of getConfiguration) and the current user.
        KibanaUtils.prepareEvent(event, mDeviceInfo, mConfiguration, mUser);
        RequestManager.trackKibanaEvent(DataType.KIBANA, event).send(mContext);
    }
    //----------------------------------------------------------------------------------------------
    //----------------------------------------------------------------------------------------------


    public void addUserListener(UserListener listener)
    {
        // A LinkedHashSet ignores duplicate listeners and notifies them in insertion order.
        mUserListeners.add(listener);
    }

    public void removeUserListener(UserListener listener)
    {
        mUserListeners.remove(listener);
    }

    public void addConfigListener(ConfigurationListener listener)
    {
        mConfigListeners.add(listener);
    }

    public void removeConfigListener(ConfigurationListener listener)
    {
        mConfigListeners.remove(listener);
    }

    Context getContext()
    {
        return mContext;
    }

    String getBaseUrl()
    {
        return mBaseUrl;
    }

    String getKey1()
    {
        return apiKey1;
    }


    String getKey2()
    {
        return apiKey2;
    }

    /**
     * Screen size string that the constructor sets, larger side first.
     */
    static String sResolution;

    public static boolean hasStatusCode(int statusCode, Bundle nonRequestBundle)
    {
        // A null bundle gives false; a missing status code reads as 0, so asking for 0 then
        // matches.
        return nonRequestBundle != null && statusCode == nonRequestBundle.getInt("net.obretro.extra.STATUS_CODE");
    }

    DataCache getCache()
    {
        return mCache;
    }

    public static boolean hasCacheFor(DataType type)
    {
        // True when the cache holds any entry of the type; this needs the singleton to exist.
        return LangUtils.isNotEmpty(getInstance().getCache().findAll(new RequestBuilder.ByTypeCondition(type)));
    }

    public RequestBuilder withCallbacks(ApiCallback... callbacks)
    {
        return new RequestBuilder(callbacks);
    }

    public RequestBuilder withoutCallback()
    {
        // Returns a builder with an empty callback array.
        return withCallbacks();
    }

    public interface ConfigurationListener
    {
        public void onConfigurationUpdated(Configuration configuration);
    }

    public interface UserListener
    {
        void onUserUpdated(User user);
    }




}
