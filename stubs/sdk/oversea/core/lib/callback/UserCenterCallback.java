package sdk.oversea.core.lib.callback;

import sdk.oversea.core.lib.model.AccountInfo;

/**
 * Stand-in for the other SDK version these screens come from (sdk.oversea.core.lib): a channel bound to the account.
 */
public interface UserCenterCallback {
    void onBindSuccess(AccountInfo accountInfo);
}
