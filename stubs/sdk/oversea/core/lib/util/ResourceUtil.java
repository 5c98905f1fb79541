package sdk.oversea.core.lib.util;

import android.content.Context;

/**
 * Stand-in for the other SDK version these screens come from (sdk.oversea.core.lib): resource ids found by name.
 */
public class ResourceUtil {

    public static int get(Context context, String name, String type) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static int getId(Context context, String name) {
        return get(context, name, "id");
    }

    public static int getStringId(Context context, String name) {
        return get(context, name, "string");
    }

    public static int getDrawableId(Context context, String name) {
        return get(context, name, "drawable");
    }

    public static int getLayoutId(Context context, String name) {
        return get(context, name, "layout");
    }
}
