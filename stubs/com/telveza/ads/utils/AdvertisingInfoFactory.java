/*
 * Stand-in for the ad network SDK's advertising info lookup: no advertising-id service exists
 * here, so there is none.
 */
package com.telveza.ads.utils;

import android.content.Context;

public class AdvertisingInfoFactory {

    public static AdvertisingInfo getAdvertisingInfo(Context context) {
        return null;
    }
}
