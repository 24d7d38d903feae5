package com.telveza.ads.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Util methods which help you to obtain some information about device
 */
public abstract class DeviceInfoUtils {

    /**
     * Built once by getDeviceParams and never reset, so values that can change later, such as
     * carrier or connection type, stay as they were on the first call.
     */
    private static Map<String, String> cachedParams = null;

    /**
     * Loaded lazily by getDeviceParams. getDeviceId2 reads it, so calling getDeviceId2 before
     * getDeviceParams gives the fallback id.
     */
    protected static AdvertisingInfo advertisingInfo = null;

    /**
     * Get common  parameters about device and return immutable map
     *
     * @param context for which will calculate common params
     * @return unmodifiable map with common params about device
     */
    public static synchronized Map<String, String> getDeviceParams(Context context) {
        // The method is synchronized, so concurrent first calls build the map only once. Every
        // later call returns the same map, whatever context is passed.
        if (cachedParams == null) {
            Map<String, String> params = new HashMap<String, String>();
            params.put(Param.PLATFORM, "android");
            params.put(Param.PACKAGE, context.getPackageName());
            // Any failure while reading the display is swallowed. The density and size keys may
            // then be missing, but the keys put before and after this block are still present.
            try {
                DisplayMetrics dm = context.getResources().getDisplayMetrics();
                params.put(Param.DENSITY, Float.toString(dm.density));
                WindowManager windowService = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                Display display = windowService.getDefaultDisplay();
                // getRealSize includes the system bars. Devices older than it fall back to display
                // metrics, which exclude them.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    Point point = new Point();
                    display.getRealSize(point);
                    // Width is always the shorter side, so the result does not depend on
                    // orientation at the first call. A 1920x1080 landscape reading gives width
                    // 1080 and height 1920.
                    if (point.x < point.y) {
                        params.put(Param.SCREEN_WIDTH, Integer.toString(point.x));
                        params.put(Param.SCREEN_HEIGHT, Integer.toString(point.y));
                    } else {
                        params.put(Param.SCREEN_WIDTH, Integer.toString(point.y));
                        params.put(Param.SCREEN_HEIGHT, Integer.toString(point.x));
                    }
                } else {
                    int width = dm.widthPixels;
                    int height = dm.heightPixels;
                    if (width < height) {
                        params.put(Param.SCREEN_WIDTH, Integer.toString(width));
                        params.put(Param.SCREEN_HEIGHT, Integer.toString(height));
                    } else {
                        params.put(Param.SCREEN_WIDTH, Integer.toString(height));
                        params.put(Param.SCREEN_HEIGHT, Integer.toString(width));
                    }
                }

                // The app size is not normalised. It is the usable area in the current orientation
                // without the bars, so it can be wider than tall.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                    Point pt = new Point();
                    display.getSize(pt);
                    params.put(Param.APP_WIDTH, Integer.toString(pt.x));
                    params.put(Param.APP_HEIGHT, Integer.toString(pt.y));
                } else {
                    int width = dm.widthPixels;
                    int height = dm.heightPixels;
                    params.put(Param.APP_WIDTH, Integer.toString(width));
                    params.put(Param.APP_HEIGHT, Integer.toString(height));
                }

            } catch (Throwable ignored) {
            }
            // Any of the following values may be null or empty. HashMap stores null values, so
            // consumers must handle both.
            params.put(Param.APP_VERSION, getAppVersion(context));
            params.put(Param.CARRIER, getCarrierName(context));
            params.put(Param.OS_VERSION, getOsVersion());
            params.put(Param.IMEI, getImei(context));
            params.put(Param.ODIN, OdinIdProvider.getOdinId(context));
            params.put(Param.MAC, getMacAddress2(context));
            params.put(Param.SDKNAME, getSdkName());
            params.put(Param.SDKVERSION, getSdkVersion());
            params.put(Param.CONNECTION_TYPE, ConnectionTypeHelper.getConnectionType(context));
            params.put(Param.MNC, getMobileNetworkCode(context));
            params.put(Param.MCC, getMobileCountryCode(context));
            params.put(Param.DEVICE_MANUFACTURER, getDeviceManufacturer());
            params.put(Param.DEVICE_MODEL, getDeviceModel());
            // Resolved once. If the factory returns null, the DNT key is left out and DEVICE_ID
            // uses the fallback id.
            if (advertisingInfo == null) {
                advertisingInfo = AdvertisingInfoFactory.getAdvertisingInfo(context);
            }
            if (advertisingInfo != null) {
                params.put(Param.DNT, String.valueOf(advertisingInfo.getDoNotTrack()));
            }
            // This must come after advertisingInfo is set, because getDeviceId2 reads that field.
            params.put(Param.DEVICE_ID, getDeviceId2(context));

            // The read-only view stops callers from altering the shared cache.
            cachedParams = Collections.unmodifiableMap(params);
        }
        return cachedParams;
    }

    /**
     * Return deviceId. If Advertising info available return advertisingId if not return fallbackId
     *
     * @param context for which will calculate deviceId2
     * @return device id
     */
    public static String getDeviceId2(Context context) {
        // An empty advertising id is treated the same as a missing one.
        if (advertisingInfo != null && !TextUtils.isEmpty(advertisingInfo.getAdvertisingId())) {
            return advertisingInfo.getAdvertisingId();
        } else {
            return FallbackIdProvider.getDeviceId(context);
        }
    }


    /**
     * Name of device carrier
     *
     * @param context for which will calculate device carrier name
     * @return device carrier name
     */
    public static String getCarrierName(Context context) {
        String carrierName;
        try {
            // Any failure here gives null instead of throwing.
            TelephonyManager telephonyManager = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
            carrierName = telephonyManager.getNetworkOperatorName();
        } catch (Throwable ignored) {
            carrierName = null;
        }
        return carrierName;
    }


    /**
     * get app version from strings.xml, or from the package info if it is missing there
     *
     * @param context application context
     * @return application version
     */
    public static String getAppVersion(Context context) {
        String versionName;
        try {
            // A string resource named app_version overrides the package version name. Only if the
            // lookup or getString throws is the manifest versionName used.
            int resourceId = ResourceLookup.getIdentifier("app_version", "string", context);
            versionName = context.getString(resourceId);
        } catch (Exception e) {
            AnalyticsLog.log("AnalyticsException", "there is no app version in strings.xml");
            versionName = null;
            try {
                // If the package cannot be found, null is returned.
                versionName = context.getPackageManager().getPackageInfo(
                        context.getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException ignored) {
            }
        }
        return versionName;
    }

    /**
     * get os version from device
     *
     * @return device os version
     */
    public static String getOsVersion() {
        // This is the API level, such as "19", not the release name.
        return Integer.toString(Build.VERSION.SDK_INT);
    }

    /**
     * get imei from device
     *
     * @param context application context
     * @return device imei
     */
    public static String getImei(Context context) {
        String imei;
        try {
            TelephonyManager telephonyManager = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
            // Any Throwable, such as a SecurityException when the phone state permission is
            // missing, gives null.
            imei = telephonyManager.getDeviceId();
        } catch (Throwable ignored) {
            imei = null;
        }
        return imei;
    }

    public static String getMacAddress2(Context context) {
        String macAddress;
        try {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            // Any failure, including no connection info, gives null.
            macAddress = wifiManager.getConnectionInfo().getMacAddress();
        } catch (Throwable ignored) {
            macAddress = null;
        }
        return macAddress;
    }

    public static boolean isTablet(Context context) {
        // The masked size values rise with screen size, so both large and xlarge layouts count as
        // a tablet.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * get device type
     *
     * @param context application context
     * @return tablet or phone
     */
    public static String getDeviceType(Context context) {
        return isTablet(context) ? "tablet" : "phone";
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    public static String getDeviceManufacturer() {
        return Build.MANUFACTURER;
    }

    public static String getMobileNetworkCode(Context context) {
        try {
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String networkOperator = manager.getNetworkOperator();
            // The operator string is the MCC (3 digits) followed by the MNC (2 or 3 digits).
            // "310260" gives MNC "260". Strings of 4 or fewer characters give "".
            if (networkOperator != null && networkOperator.length() > 4) {
                return networkOperator.substring(3);
            }
        } catch (Exception e) {
            AnalyticsLog.logError("DeviceStat", Log.getStackTraceString(e));
        }
        return "";
    }

    public static String getMobileCountryCode(Context context) {
        try {
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String networkOperator = manager.getNetworkOperator();
            // The first three characters are the MCC, so "310260" gives "310". A non-empty string
            // shorter than 3 throws inside substring; that is caught and logged, and "" is
            // returned.
            if (networkOperator != null && networkOperator.length() > 0) {
                return networkOperator.substring(0, 3);
            }
        } catch (Exception e) {
            AnalyticsLog.logError("DeviceStat", Log.getStackTraceString(e));
        }
        return "";
    }

    public static String getSdkVersion() {
        // This value is sent under the sdkversion key in the device params.
        return "2.56.2-lite";
    }

    public static String getSdkName() {
        return "com.telveza.ads";
    }

    /**
     * List of parameters names in Analytics events
     */
    public static interface Param {
        /**
         * analytics event param for density
         */
        static final String DENSITY = "density";
        /**
         * analytics event param for client platform name
         */
        static final String PLATFORM = "platform";
        /**
         * analytics event param for client application ID
         */
        static final String PACKAGE = "package";
        /**
         * analytics event param for screen width
         */
        static final String SCREEN_WIDTH = "screen_width";
        /**
         * analytics event param for screen height
         */
        static final String SCREEN_HEIGHT = "screen_height";
        /**
         * analytics event param for application width
         */
        static final String APP_WIDTH = "app_width";
        /**
         * analytics event param for application height
         */
        static final String APP_HEIGHT = "app_height";
        /**
         * analytics event param for application version
         */
        static final String APP_VERSION = "app_version";
        /**
         * analytics event param for carrier name
         */
        static final String CARRIER = "carrier";
        /**
         * analytics event param for os version
         */
        static final String OS_VERSION = "os";
        /**
         * analytics event param for imei from device
         */
        static final String IMEI = "imei";
        /**
         * analytics event param for odin id
         */
        static final String ODIN = "odin";
        /**
         * analytics event param for mac address
         */
        static final String MAC = "mac";
        /**
         * analytics sdk name param
         */
        static final String SDKNAME = "sdkname";
        /**
         * analytics sdk version param
         */
        static final String SDKVERSION = "sdkversion";
        /**
         * connectivity type param
         */
        static final String CONNECTION_TYPE = "connectionType";

        /**
         * DNT param
         */
        static final String DNT = "dnt";

        /**
         * device id param
         */
        static final String DEVICE_ID = "device_id";

        /**
         * device_manufacturer param
         */
        static final String DEVICE_MANUFACTURER = "device_manufacturer";
        /**
         * device_model param
         */
        static final String DEVICE_MODEL = "device_model";

        /**
         * mnc param
         */
        static final String MNC = "mnc";

        /**
         * mcc param
         */
        static final String MCC = "mcc";


    }

}
