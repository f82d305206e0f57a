/*
 * Wraps Google Analytics in a process-wide singleton that owns two trackers: a main one, chosen by
 * the debug flag, and a vendor tracker. setup() must run first; it sets the dispatch period and
 * log level and creates both trackers, and setVendor() refuses to run before it. Once a vendor is
 * set, every event is also sent in a vendor-keyed form to the main tracker and, if vendor tracking
 * is enabled, to the vendor tracker as well. Screen views go to the vendor tracker under the same
 * two conditions. The nested enums give fixed names for event categories, actions and screens.
 */
package net.obretro.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Logger;
import com.google.android.gms.analytics.Tracker;

import java.util.Map;

import net.obretro.api.model.Configuration;

public class Analytics {

    private static final String TAG = Analytics.class.getName();

    /**
     * Compile-time switch; when true, verbose logging is turned on regardless of the flag passed
     * to setup().
     */
    private static final boolean DEBUG = false;
    private static final int DEFAULT_DISPATCH_PERIOD_IN_SECONDS = 3 * 60;
    private static final int DEBUG_DISPATCH_PERIOD_IN_SECONDS = 3 * 60;
    /**
     * Measurement Protocol field name for the client id, read back from the tracker.
     */
    private static final String CLIENT_ID = "&cid";

    private static Analytics sInstance;

    private Tracker mObretroTracker;
    private Tracker mVendorTracker;
    private boolean mIsDebug;
    private boolean mIsVendorTrackerEnabled;

    private String mVendor;
    private String mDeviceId;

    private Analytics() {
    }

    /**
     * synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized Analytics getInstance() {
        if (sInstance == null) {
            sInstance = new Analytics();
        }

        return sInstance;
    }

    public void setup(Context context, boolean isDebug) {
        mIsDebug = isDebug;

        GoogleAnalytics analytics = GoogleAnalytics.getInstance(context);

        // Either flag turns on verbose library logging.
        if (DEBUG || isDebug) {
            analytics.setLocalDispatchPeriod(DEBUG_DISPATCH_PERIOD_IN_SECONDS);
            analytics.getLogger().setLogLevel(Logger.LogLevel.VERBOSE);
        } else {
            analytics.setLocalDispatchPeriod(DEFAULT_DISPATCH_PERIOD_IN_SECONDS);
        }

        // The debug flag picks which property id the main tracker reports to.
        mObretroTracker = analytics.newTracker(isDebug
                                                      ? TrackerName.DEBUG_TRACKER.getId()
                                                      : TrackerName.RELEASE_TRACKER.getId());

        mVendorTracker = analytics.newTracker(TrackerName.VENDOR_TRACKER.getId());

        // Hits are really sent; in dry-run mode they would be dropped.
        analytics.setDryRun(false);
    }

    public void setVendorTrackingEnabled(boolean enable) {
        mIsVendorTrackerEnabled = enable;
    }

    public String getClientId() {
        // Null until setup() has created the tracker.
        return mObretroTracker == null ? null : mObretroTracker.get(CLIENT_ID);
    }

    public void setVendor(Context context, String vendor, String deviceId) {
        if (mObretroTracker == null) {
            throw new IllegalStateException("Trying to set vendor for uninitialized Analytics instance.");
        }

        if (mIsDebug) {
            Ln.d(TAG, "GA: setting vendor = " + vendor + ", device id = " + deviceId);
        }

        mVendor = vendor;
        mDeviceId = deviceId;

        // A null vendor stops vendor copies of events but leaves any app version already set on
        // the trackers.
        if (vendor != null) {
            PackageInfo pInfo = null;
            try {
                // A lookup failure is swallowed, and the app version is then left unchanged.
                pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException ignore) { }

            if (pInfo != null) {
                String version = pInfo.versionName;
                // Appends the vendor to the installed versionName unless it already ends with it;
                // e.g. version 2.3 with vendor xyz reports 2.3.xyz, while 2.3.xyz stays as is.
                if (version != null && !version.endsWith(vendor)) {
                    String customVersion = version + "." + vendor;
                    mObretroTracker.setAppVersion(customVersion);
                    mVendorTracker.setAppVersion(customVersion);

                    if (mIsDebug) {
                        Ln.d(TAG, "GA: setting custom app version: " + customVersion);
                    }
                }
            }
        }
    }

    //<editor-fold desc="Event sending shortcuts">

    public void sendEvent(Category category, Action action, String label, long value) {
        // These shortcuts pass enum names as strings and fill a missing label with null and a
        // missing value with 0.
        sendEvent(category.name(), action.name(), label, value);
    }

    public void sendEvent(Category category, Action action, String label) {
        sendEvent(category.name(), action.name(), label, 0);
    }


    public void sendEvent(String category, String action, String label) {
        sendEvent(category, action, label, 0);
    }

    public void sendEvent(String category, String action) {
        sendEvent(category, action, null, 0);
    }
    //</editor-fold>

    public void sendEvent(String category, String action, String label, long value) {
        // The plain event always goes to the main tracker first.
        sendRawEvent(mObretroTracker, category, action, label, value);

        if (mVendor != null) {
            // Vendor form: the category is Preinstalled_ plus the vendor, the action is the device
            // id, and the label joins the original fields with underscores, e.g. Video, Play, x
            // becomes Video_Play_x; the original value is not carried over.
            final String vendorCategory = Category.Preinstalled.name() + "_" + mVendor;
            final String vendorAction = mDeviceId;
            final String vendorLabel = TextUtils.join("_", new Object[]{category, action, label});

            sendRawEvent(mObretroTracker, vendorCategory, vendorAction, vendorLabel, 0);

            if (mIsVendorTrackerEnabled) {
                // The vendor tracker gets the same vendor-keyed event only when vendor tracking is
                // enabled.
                sendRawEvent(mVendorTracker, vendorCategory, vendorAction, vendorLabel, 0);
            }
        }
    }

    public void sendEvent(GaValues values) {
        sendEvent(values.category, values.action, values.label, values.value);
    }

    private void sendRawEvent(Tracker tracker, String category, String action, String label, long value) {
        // Builds the Measurement Protocol parameter map for one event hit.
        final Map<String, String> event = new HitBuilders.EventBuilder()
                .setCategory(category)
                .setAction(action)
                .setLabel(label)
                .setValue(value)
                .build();

        tracker.send(event);

        if (DEBUG || mIsDebug) {
            Log.v(TAG, "GA: sending event"
                    + "\n\tcategory = '" + category + "'"
                    + "\n\taction ='" + action + "'"
                    + "\n\tlabel ='" + label + "'"
                    + "\n\tvalue = " + value);
        }
    }

    public void sendView(View screen) {
        if (DEBUG || mIsDebug) {
            Log.v(TAG, "GA: sending view '" + screen.name() + "'");
        }

        // The screen name is set on the tracker itself, so it also applies to later hits from this
        // tracker.
        mObretroTracker.setScreenName(screen.name());
        mObretroTracker.send(new HitBuilders.AppViewBuilder().build());

        // Unlike events, views are not sent to the main tracker in a vendor form.
        if (mVendor != null && mIsVendorTrackerEnabled) {
            mVendorTracker.setScreenName(screen.name());
            mVendorTracker.send(new HitBuilders.AppViewBuilder().build());
        }
    }

    public void sendEcommerce(Map<String, String> ecommerceEvent) {
        // The prebuilt map goes to the main tracker only, with no vendor copy.
        mObretroTracker.send(ecommerceEvent);
    }

    /**
     * Mutable bundle of event fields for sendEvent(GaValues). value is package-private, so code
     * outside this package cannot set it and it stays at its default of 0 there.
     */
    public static class GaValues {
        public String category;
        public String action;
        public String label;
        long value;
    }

    public enum Category {
        Search, Genres, Sorting, Click, Video, Share, Collections, Category, Advert, VideoPlayer, Vote, Login,
        Favorite, Registration, Preinstalled, ChromecastDialog, ChromecastFragment, Settings, Push, Guide, ParentalControl, SmartView
    }

    public enum Action {
        Source, FirstLaunch, Category, Slider, OpenVideo, PlayVideo, PlayEpisode,
        OpenGallery, ViewComments, ViewDetails, ViewRoles, ViewSeriesList, ViewSeasonsList, ViewMember,
        Undefined, ShowAd, SkipAd, CloseAd, LinkClick, VolumeClick, CompleteAd, ExternalPlayer, Share,
        Like, Dislike, Login, Logout, Remove, Add, RestorePassword, OpenInBrowser, Search,
        Connected, Disconnected, RestoreAttempt, Restored, SwitchPlayer, ConnectionSuspended, ConnectionRecovered,
        Start, End, Play, Pause, Close, NextEpisode, PreviousEpisode, Error, TvStart, TvNextChannel, TvPreviousChannel,
        TvClose, TvChannels, TvSchedule, QualityChange, AudiotrackChange,
        SmartViewConnect, SmartViewInstall, SmartViewUpdate, SmartViewStart, SmartViewEnd,
        SmartViewPlay, SmartViewPause, SmartViewClose, SmartViewNextEpisode, SmartViewPreviousEpisode, SmartViewError,
        SmartViewTvStart, SmartViewTvNextChannel, SmartViewTvPreviousChannel, SmartViewTvClose,
        SmartViewTvChannels, SmartViewTvSchedule, ExoPlayerSettingsEnabled, ExoPlayerSettingsDisabled,
        ExoPlayerCardEnabled, ExoPlayerCardDisabled, GetStartedGuide, VodGuide, TvGuide, OpenPushNotification,
        AgeLimit, ParentControlAuth, SetParentalControl, DisableParentalControl, RemaindPIN
    }

    /**
     * Screen names for sendView(); inside this class, View means this enum, not android.view.View.
     */
    public enum View {
        Main, Menu, Movies, Serials, Tv, Video3d, Collections, VideoPage, Comments, Cartoons,
        CollectionPage, SeriesList, SeasonsList, MembersList, MemberPage, Gallery, TvShows, Genres, Search, Purchased,
        Login, Favorites, Registration, RestoreDialog, Premieres, Undefined, ObretroPlus;

        /**
         * Maps a content-section id from Configuration to a screen name, and returns null for any
         * other id.
         */
        public static String getById(int id) {
            String category = null;
            if (id == Configuration.FILMS) {
                category = Movies.name();
            } else if (id == Configuration.CARTOONS) {
                category = Cartoons.name();
            } else if (id == Configuration.TV_SHOWS) {
                category = TvShows.name();
            } else if (id == Configuration.SERIES) {
                category = Serials.name();
            } else if (id == Configuration.TV) {
                category = Tv.name();
            }
            return category;
        }
    }

    /**
     * Analytics property id for each tracker role; the debug flag chooses between the release and
     * debug ids.
     */
    private enum TrackerName {
        RELEASE_TRACKER("UA-XXXXXXXX-1"),
        VENDOR_TRACKER("UA-XXXXXXXX-2"),
        DEBUG_TRACKER("UA-XXXXXXXX-3");

        private final String id;

        TrackerName(String id) {
            this.id = id;
        }

        String getId() {
            return id;
        }
    }
}
