/*
 * Collects identifiers for the current device in a single object built by from(Context): the
 * Android ID, a sales code, advertising info loaded through Utils and the YearClass performance
 * class. The GA client ID is never filled in by from and is set only through its setter.
 * getAdvertisingId falls back to the Android ID when no advertising ID is stored, so callers get
 * some identifier whenever either one is present.
 */
package net.obretro.utils;

import android.content.Context;
import android.text.TextUtils;

import com.facebook.device.yearclass.YearClass;

public class DeviceInfo {

    private String androidId;
    private String salesCode;
    private String gaClientId;
    private boolean isLimitAdTrackingEnabled;
    private String advertisingId;
    private int fbYearClass;

    public static DeviceInfo from(Context context) {
        String androidId = Utils.getAndroidId(context);
        DeviceInfo dInfo = new DeviceInfo();
        dInfo.androidId = androidId;
        dInfo.salesCode = Utils.getDeviceSalesCode();
        // Passes the half-built object to Utils, which can fill the advertising fields through
        // setAdvertisingInfo.
        Utils.loadAdvertisingId(context, dInfo);
        dInfo.fbYearClass = YearClass.get(context);
        return dInfo;
    }

    public String getAndroidId() {
        return androidId;
    }

    public boolean hasAndroidId() {
        return !TextUtils.isEmpty(androidId);
    }

    public String getSalesCode() {
        return salesCode;
    }

    public boolean hasSalesCode() {
        return !TextUtils.isEmpty(salesCode);
    }

    public String getGaClientId() {
        return gaClientId;
    }

    public void setGaClientId(String clientId) {
        this.gaClientId = clientId;
    }

    public int getFbYearClass() {
        return fbYearClass;
    }

    public void setAdvertisingInfo(String advertisingId, boolean isLimitAdTrackingEnabled) {
        this.advertisingId = advertisingId;
        this.isLimitAdTrackingEnabled = isLimitAdTrackingEnabled;
    }

    public boolean hasAdvertisingId() {
        return !TextUtils.isEmpty(advertisingId);
    }

    /**
     * If the advertising ID is null or empty, the Android ID is returned instead. This can itself
     * be null, and hasAdvertisingId reports which of the two was used.
     */
    public String getAdvertisingId() {
        return hasAdvertisingId() ? advertisingId : androidId;
    }

    public boolean isLimitAdTrackingEnabled() {
        return isLimitAdTrackingEnabled;
    }

}
