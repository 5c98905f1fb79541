package sdk.oversea.common.core.util;

import android.content.Context;

/**
 * Stand-in for the other SDK version these screens come from (sdk.oversea.common.core): resource ids found by name.
 */
public class ResourceUtil {

    public static int getStringId(Context context, String name) {
        return sdk.oversea.core.lib.util.ResourceUtil.get(context, name, "string");
    }

    public static int getLayoutId(Context context, String name) {
        return sdk.oversea.core.lib.util.ResourceUtil.get(context, name, "layout");
    }

    public static int getViewId(Context context, String name) {
        return sdk.oversea.core.lib.util.ResourceUtil.get(context, name, "id");
    }

    public static int getColorId(Context context, String name) {
        return sdk.oversea.core.lib.util.ResourceUtil.get(context, name, "color");
    }
}
