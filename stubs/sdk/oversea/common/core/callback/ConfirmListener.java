package sdk.oversea.common.core.callback;

/**
 * Stand-in for the other SDK version these screens come from (sdk.oversea.common.core): a confirmed dialog.
 */
public interface ConfirmListener {
    void onConfirm();
}
