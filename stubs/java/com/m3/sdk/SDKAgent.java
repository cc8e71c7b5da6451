/*
 * Stand-in for the ad SDK's SDKAgent, which the game supplies at run time.
 * It is not an ad service: it only logs that ads were asked for and by which activity.
 * It stays out of the library's jar.
 */
package com.m3.sdk;

import android.app.Activity;
import android.util.Log;

public class SDKAgent {

    public static void onLoadAds(Activity activity) {
        Log.i("SDKAgent", "onLoadAds " + activity.getClass().getName());
    }
}
