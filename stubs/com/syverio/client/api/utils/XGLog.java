package com.syverio.client.api.utils;

import android.util.Log;

/**
 * Stand-in for the game SDK aggregator that channel plug-ins run in: its log.
 */
public class XGLog {

    private static final String TAG = "XG";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void i(String msg) {
        Log.i(TAG, msg);
    }

    public static void w(String msg) {
        Log.w(TAG, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }
}
