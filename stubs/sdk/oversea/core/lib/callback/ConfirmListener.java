package sdk.oversea.core.lib.callback;

/**
 * Stand-in for the other SDK version these screens come from (sdk.oversea.core.lib): a confirmed dialog.
 */
public interface ConfirmListener {
    void onConfirm();
}
