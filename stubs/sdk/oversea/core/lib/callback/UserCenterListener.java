package sdk.oversea.core.lib.callback;

import sdk.oversea.core.lib.model.AccountInfo;

/**
 * Stand-in for the other SDK version these screens come from (sdk.oversea.core.lib): results of the account requests of
 * the user center.
 */
public interface UserCenterListener {
    void onUnbindSuccess(AccountInfo info);

    void onUnbindFailed(int code, String msg);

    void onCancelAccountSuccess(int code, String msg);

    void onCancelAccountFailed(int code, String msg);

    void onLogout();
}
