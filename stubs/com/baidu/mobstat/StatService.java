/*
 * Stand-in for the Baidu mobile analytics service (com.baidu.mobstat), which can't be had here.
 * It only logs the calls that the app makes; nothing is sent anywhere.
 */
package com.baidu.mobstat;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.util.Log;

public class StatService {

    private static final String TAG = "StatService";
    private static boolean sDebugOn;

    public static void setDebugOn(boolean debugOn) {
        sDebugOn = debugOn;
    }

    public static void onResume(Context context) {
        log("onResume", context);
    }

    public static void onPause(Context context) {
        log("onPause", context);
    }

    public static void onResume(Fragment fragment) {
        log("onResume", fragment);
    }

    public static void onPause(Fragment fragment) {
        log("onPause", fragment);
    }

    private static void log(String event, Object page) {
        if (sDebugOn) {
            Log.d(TAG, event + " " + page.getClass().getName());
        }
    }
}
