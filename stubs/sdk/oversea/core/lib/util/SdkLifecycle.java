package sdk.oversea.core.lib.util;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the other SDK version these screens come from (sdk.oversea.core.lib): the SDK's open screens, all finished
 * on close.
 */
public class SdkLifecycle {

    private static final List<Activity> SCREENS = new ArrayList<>();

    public static void register(Activity activity) {
        SCREENS.add(activity);
    }

    public static void unregister(Activity activity) {
        SCREENS.remove(activity);
    }

    public static void close() {
        for (Activity screen : new ArrayList<>(SCREENS)) {
            screen.finish();
        }
    }
}
