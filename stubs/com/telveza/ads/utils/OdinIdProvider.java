/*
 * Stand-in for the ad network SDK's ODIN id: the SHA-1 of the device's ANDROID_ID, in hex.
 */
package com.telveza.ads.utils;

import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class OdinIdProvider {

    public static String getOdinId(Context context) {
        String androidId = FallbackIdProvider.getDeviceId(context);
        if (androidId == null) {
            return null;
        }
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(androidId.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }
}
