/*
 * Checks whether a given package is installed by scanning the package manager's list of installed
 * packages.
 */
package com.velberia.xgoversea.android.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

public class AppUtils {


    public static boolean isAppInstalled(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        // Flags 0 asks for basic PackageInfo entries; their names are collected and matched with
        // contains, so a name absent from the list gives false.
        List<PackageInfo> pInfo = pm.getInstalledPackages(0);

        List<String> pName = new ArrayList<>();
        if (pInfo != null) {
            for (int i = 0; i < pInfo.size(); i++) {
                String tempName = pInfo.get(i).packageName;
                pName.add(tempName);
            }
        }
        return pName.contains(packageName);
    }
}
