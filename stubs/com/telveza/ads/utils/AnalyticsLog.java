/*
 * Stand-in for the ad network SDK's log: android's Log.
 */
package com.telveza.ads.utils;

import android.util.Log;

public class AnalyticsLog {

    public static void log(String tag, String message) {
        Log.d(tag, message);
    }

    public static void logError(String tag, String message) {
        Log.e(tag, message);
    }
}
