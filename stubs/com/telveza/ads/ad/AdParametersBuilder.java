/*
 * Stand-in for the ad network SDK's request parameters (see SDKManager here): they carry the
 * device parameters of DeviceInfoUtils.
 */
package com.telveza.ads.ad;

import android.content.Context;

import com.telveza.ads.utils.DeviceInfoUtils;

import java.util.Map;

public class AdParametersBuilder {

    private final Map<String, String> params;

    private AdParametersBuilder(Map<String, String> params) {
        this.params = params;
    }

    public static AdParametersBuilder createTypicalBuilder(Context context) {
        return new AdParametersBuilder(DeviceInfoUtils.getDeviceParams(context));
    }

    public Map<String, String> build() {
        return params;
    }
}
