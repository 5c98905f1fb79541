package sdk.oversea.core.lib.callback.user;

import com.velberia.xgoversea.android.network.entity.UserResponse;

/**
 * Stand-in for the other SDK version these screens come from (sdk.oversea.core.lib): the result of a passport login or
 * bind.
 */
public interface LoginListener {
    void onSuccess(UserResponse response);

    void onFailed(int code, String msg);

    void onError(int code, String msg);
}
