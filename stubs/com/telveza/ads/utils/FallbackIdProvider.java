/*
 * Stand-in for the ad network SDK's fallback device id: the device's ANDROID_ID.
 */
package com.telveza.ads.utils;

import android.content.Context;
import android.provider.Settings;

public class FallbackIdProvider {

    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
