/*
 * Stand-in for the ad network SDK's event tracker (see SDKManager here): no tracking server is
 * reached, the event and its parameters are written to the log.
 */
package com.telveza.ads.tracking;

import android.content.Context;

import com.telveza.ads.utils.AnalyticsLog;

import java.util.Map;

public class ModernTracker {

    public enum TrackEvent {
        CONVERSION
    }

    public static void sendEvent(Context context, TrackEvent event, Map<String, String> params) {
        AnalyticsLog.log("ModernTracker", event + " " + params);
    }
}
