/*
 * Stand-in for the ad network SDK's advertising info (see SDKManager in this folder's parent).
 */
package com.telveza.ads.utils;

public interface AdvertisingInfo {

    String getAdvertisingId();

    boolean getDoNotTrack();
}
