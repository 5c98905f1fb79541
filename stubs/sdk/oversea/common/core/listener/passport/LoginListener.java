package sdk.oversea.common.core.listener.passport;

import com.velberia.xgoversea.android.network.entity.UserResponse;

/**
 * Stand-in for the other SDK version these screens come from (sdk.oversea.common.core): the answer to a passport login or register.
 */
public interface LoginListener {
    void onLoginSuccess(UserResponse response);

    void onLoginError(int code, String message);
}
