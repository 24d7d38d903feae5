/*
 * Stand-in for the ad network SDK (com.telveza.ads), which no registry serves; no ad network or
 * tracking server is reached. getCountRunning counts the app's runs in preferences,
 * this one included.
 */
package com.telveza.ads;

import android.content.Context;
import android.content.SharedPreferences;

public class SDKManager {

    private static final String PREFS = "com.telveza.ads";
    private static final String COUNT_RUNNING = "COUNT_RUNNING";

    /** Counts this run and returns the count including it: 1 on the first run. */
    public static int getCountRunning(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        int count = prefs.getInt(COUNT_RUNNING, 0) + 1;
        prefs.edit().putInt(COUNT_RUNNING, count).apply();
        return count;
    }
}
