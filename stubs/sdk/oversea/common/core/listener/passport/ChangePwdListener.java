package sdk.oversea.common.core.listener.passport;

import com.velberia.xgoversea.android.network.entity.UserResponse;

/**
 * Stand-in for the other SDK version these screens come from (sdk.oversea.common.core): the answer to a password change.
 */
public interface ChangePwdListener {
    void onResetPwdSuccess(UserResponse response);

    void onResetPwdError(int code, String message);
}
