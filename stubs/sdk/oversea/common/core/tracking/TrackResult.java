package sdk.oversea.common.core.tracking;

/**
 * Stand-in for the other SDK version these screens come from (sdk.oversea.common.core): a tracked result.
 */
public enum TrackResult {
    success,
    failure,
    cancelled
}
