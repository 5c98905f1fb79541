/*
 * Wraps android.util.Log so every tag gets an XGOversea prefix and a space; for example, tag
 * DeviceUtils becomes XGOversea DeviceUtils.
 */
package com.velberia.xgoversea.android.utils;

import android.util.Log;

public class OverseaLog {

    public static final String OVERSEA_LOG_TAG = "XGOversea";


    public static void i(String TAG, String message){

        // Each wrapper passes the message on unchanged at the level its name gives.
        Log.i(OVERSEA_LOG_TAG + " " + TAG, message);
    }

    public static void e(String TAG, String message, Throwable tr){

        Log.e(OVERSEA_LOG_TAG + " " + TAG, message, tr);
    }

    public static void e(String TAG, String message){

        Log.e(OVERSEA_LOG_TAG + " " + TAG, message);
    }

    public static void w(String TAG, String message){

        Log.w(OVERSEA_LOG_TAG + " " + TAG, message);
    }

    public static void d(String TAG, String message){

        Log.d(OVERSEA_LOG_TAG + " " + TAG, message);
    }
}
