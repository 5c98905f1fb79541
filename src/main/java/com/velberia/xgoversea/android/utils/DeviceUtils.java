package com.velberia.xgoversea.android.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.UUID;

public class DeviceUtils {


    /**
     * Prefers the Android ID. If it is null or empty, falls back to the UUID stored in
     * preferences.
     */
    public static String getDeviceId(Context context) {
        try {
            String deviceId = _getAndroidId(context);

            if (!TextUtils.isEmpty(deviceId))   //Android ID存在
                return deviceId;
            deviceId = getUUID(context);    //获取已经设置的UUID

            return deviceId;

        } catch (Exception e) {
            OverseaLog.e("DeviceUtils", "error when _getDeviceId()", e);
        }

        // Null is returned only when an exception escaped the steps above.
        return null;
    }


    private static String _getAndroidId(Context context) {
        //ANDROID_ID is 'A 64-bit number (as a hex string) that is randomly generated when the user first sets up
        // the device and should remain constant for the lifetime of the user's device.
        //The value may change if a factory reset is performed on the device.'
        String androidId = null;

        try {
            // Errors are logged and yield null, which getDeviceId treats like a missing ID.
            androidId = Settings.System.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            OverseaLog.e("DeviceUtils", "error when _getAndoridId()", e);
        }

        return androidId;
    }


    /**
     * UUID is 'A universally unique identifier (UUID) is an identifier standard used in software construction,
     * standardized by the Open Software Foundation (OSF) as part of the Distributed Computing Environment (DCE).'
     */

    public static String getUUID(Context context) {
        // The UUID is generated once and kept in the "syverio" preferences under "UUID". Later calls
        // return the same value until the app data is cleared.
        SharedPreferences prefs = context.getSharedPreferences("syverio", Context.MODE_PRIVATE);
        String uuid = prefs.getString("UUID", null);

        if (uuid == null) {
            uuid = UUID.randomUUID().toString();

            SharedPreferences.Editor editor= prefs.edit();

            editor.putString("UUID", uuid);
            // commit writes synchronously before returning, so the new value is stored before the
            // UUID is handed out.
            editor.commit();
        }

        return uuid;
    }

}
