package sdk.oversea.common.core.tracking;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the other SDK version these screens come from (sdk.oversea.common.core): the tracked events, kept in TRACKED.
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

    public void track(TrackResult result, String... names) {
        TRACKED.add(String.join(":", names) + " " + result);
    }

    public void track(String event, TrackResult result) {
        TRACKED.add(event + " " + result);
    }
}
