package com.velberia.xgoversea.android.api.callback;

import com.velberia.xgoversea.android.api.entity.UserData;

/**
 * The game's callback for init, login and logout results.
 */
public interface UserCallback {

    void onInitSuccess();

    void onInitFailed();

    void onLoginSuccess(UserData userData);

    void onLoginCancel();

    void onLoginFailed(int code, String msg);

    void onLogoutFinish();
}
