package sdk.oversea.core.lib.tracking;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the other SDK version these screens come from (sdk.oversea.core.lib): the tracked events, kept in TRACKED.
 */
public class EventTracker {

    public static final List<String> TRACKED = new ArrayList<>();
    private static final EventTracker INSTANCE = new EventTracker();

    public static EventTracker getInstance(Context context) {
        return INSTANCE;
    }

    public void track(String event) {
        TRACKED.add(event);
    }
}
