package net.obretro.application;

import android.app.Application;
import android.content.pm.ApplicationInfo;

import kz.mobikino.app.R;

import net.obretro.api.Api;
import net.obretro.api.kibana.KibanaEvent;
import net.obretro.application.purchase.SubscriptionValidator;
import net.obretro.application.utils.CrashlyticsLogger;
import net.obretro.utils.Analytics;
import net.obretro.utils.DeviceInfo;
import net.obretro.utils.Ln;

/**
 * Sets up the process-wide parts before any screen starts: logging, analytics, the API client
 * (base URL and signing keys come from the settings), the log sink and the subscription validator.
 */
public class ObretroApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // The logger is registered first, so failures in the later setup steps are reported.
        Ln.register(new CrashlyticsLogger());
        KibanaEvent.setUrl(getString(R.string.log_url));
        // Analytics is told whether this build is debuggable, as read from the application flags.
        Analytics.getInstance().setup(this, (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        // Screens and the suggestions provider use Api.getInstance(), so the client is created
        // here before any of them sends a request.
        Api.newInstance(this, getString(R.string.api_base_url), DeviceInfo.from(this),
                getString(R.string.api_key1), getString(R.string.api_key2));
        SubscriptionValidator.init(this);
    }
}
