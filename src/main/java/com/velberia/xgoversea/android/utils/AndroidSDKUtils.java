/*
 * Sets a private flag on the running ActivityThread through reflection, only on Android 9 (API
 * 28), so that the platform treats its hidden-API warning as already shown.
 */
package com.velberia.xgoversea.android.utils;

import android.os.Build;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class AndroidSDKUtils {


    // Suppresses the hidden API warning dialog shown on Android P
    public static void closeAndroidPDialog(){

        // Any other API level returns at once, so the reflected classes and field are only looked
        // up on API 28.
        if(Build.VERSION.SDK_INT != Build.VERSION_CODES.P){
            return;
        }

        try {
            Class packageClass = Class.forName("android.content.pm.PackageParser$Package");
            Constructor constructor = packageClass.getDeclaredConstructor(String.class);
            constructor.setAccessible(true);
            Class activityThreadClass = Class.forName("android.app.ActivityThread");
            Method declaredMethod = activityThreadClass.getDeclaredMethod("currentActivityThread");
            declaredMethod.setAccessible(true);
            // currentActivityThread is static, so it is invoked with a null receiver and returns
            // the thread object that owns the flag.
            Object activityThread = declaredMethod.invoke(null);
            Field mHiddenApiWarningShown = activityThreadClass.getDeclaredField("mHiddenApiWarningShown");
            mHiddenApiWarningShown.setAccessible(true);
            mHiddenApiWarningShown.setBoolean(activityThread, true);
        }catch(Throwable e){
            e.printStackTrace();
        }
    }

}
