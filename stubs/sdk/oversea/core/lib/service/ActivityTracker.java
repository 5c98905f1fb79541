package sdk.oversea.core.lib.service;

/**
 * Stand-in for the other SDK version these screens come from (sdk.oversea.core.lib): the tracker of screens' requests; this
 * layer keeps nothing between screens, so release has nothing to free.
 */
public class ActivityTracker {

    private static final ActivityTracker INSTANCE = new ActivityTracker();

    public static ActivityTracker getInstance() {
        return INSTANCE;
    }

    public void release() {
    }
}
