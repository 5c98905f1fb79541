/*
 * Looks up resource ids by name and type, using the Resources held by DataManager and the package
 * name of the given Context. The typed helpers only supply the type string, so getLayout(context,
 * "main") looks up layout/main.
 */
package com.velberia.xgoversea.android.utils;

import android.content.Context;
import android.content.res.Resources;

import com.velberia.xgoversea.android.manager.common.DataManager;

public class RUtil {

    public static int getResIdentifier(Context context, String resName, String type){

        Resources resources = DataManager.getInstance().getResources();
        // getIdentifier returns 0 when no resource of that name and type exists in the package, so
        // callers should check for 0 before using the id.
        return resources.getIdentifier(resName, type, context.getPackageName());
    }

    public static int getAttr(Context context, String resName){
        return getResIdentifier(context, resName, "attr");
    }

    public static int getStyleable(Context context, String resName){
        return getResIdentifier(context, resName, "styleable");
    }

    public static int getId(Context context, String resName){
        return getResIdentifier(context, resName, "id");
    }

    public static int getDrawable(Context context, String resName){
        return getResIdentifier(context, resName, "drawable");
    }

    public static int getLayout(Context context, String resName){
        return getResIdentifier(context, resName, "layout");
    }

    public static int getString(Context context, String resName){
        return getResIdentifier(context, resName, "string");
    }
}
