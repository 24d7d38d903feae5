/*
 * Stand-in for the ad network SDK's resource lookup: a resource of the app's own package by name.
 */
package com.telveza.ads.utils;

import android.content.Context;

public class ResourceLookup {

    public static int getIdentifier(String name, String type, Context context) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
