package sdk.oversea.core.lib.util;

import android.util.Log;

/**
 * Stand-in for the other SDK version these screens come from (sdk.oversea.core.lib): its log.
 */
public class LogUtil {
    public static void log(String tag, String msg) {
        Log.i(tag, msg);
    }
}
