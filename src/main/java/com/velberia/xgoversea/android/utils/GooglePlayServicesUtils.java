/*
 * Checks whether Google Play services is available for the given Activity, returning true only on
 * SUCCESS.
 */
package com.velberia.xgoversea.android.utils;

import android.app.Activity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

public class GooglePlayServicesUtils {


    public static boolean isSupportGooglePlayServices(Activity activity){

        GoogleApiAvailability api = GoogleApiAvailability.getInstance();
        int checkResult = api.isGooglePlayServicesAvailable(activity);
        if(checkResult != ConnectionResult.SUCCESS){
            // For errors the user can fix, the library's error dialog is shown with request code
            // 2404; false is returned either way.
            if (api.isUserResolvableError(checkResult)) {
                api.getErrorDialog(activity, checkResult, 2404).show();
            }
            return false;
        }else{
            return true;
        }
    }

}
