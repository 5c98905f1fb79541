/*
 * Process-wide relay from SDK events to the game's UserCallback. The init result may arrive before
 * the game registers its callback; it is then kept in initResult, replayed once by setUserCallback
 * and cleared. Login and logout events are not kept: if no callback is registered when they
 * happen, they are only logged.
 */
package com.velberia.xgoversea.android.manager.common;

import com.velberia.xgoversea.android.api.callback.UserCallback;
import com.velberia.xgoversea.android.api.entity.UserData;
import com.velberia.xgoversea.android.entity.AccountData;
import com.velberia.xgoversea.android.utils.OverseaLog;

public class CallbackManager {
    private final String TAG = "Callback";
    private static CallbackManager instance = null;
    private UserCallback userCallback;
    private InitResult initResult;

    private CallbackManager() {
    }

    /**
     * Creates the single instance lazily on first use, checking under a class lock so two threads
     * cannot each create one.
     */
    public static CallbackManager getInstance() {
        if (instance == null) {
            synchronized (CallbackManager.class) {
                if (instance == null) {
                    instance = new CallbackManager();
                }
            }
        }
        return instance;
    }

    /**
     * The callback is stored first, so the replayed onInitSuccess or onInitFailed finds it
     * non-null and calls the game instead of saving the result again.
     */
    public void setUserCallback(UserCallback userCallback) {
        this.userCallback = userCallback;
        if (initResult == null) {
            OverseaLog.i(TAG, "XGOverseaSDK has not been inited");
            return;
        }
        if (initResult.initSuccess) {
            onInitSuccess();
        } else {
            onInitFailed();
        }
        // Clearing the saved result means a later setUserCallback does not report init a second
        // time.
        initResult = null;

    }

    public void onInitSuccess() {
        if (userCallback != null) {
            OverseaLog.i(TAG, "init success,begin to call game callback");
            userCallback.onInitSuccess();
        } else {
            OverseaLog.i(TAG, "init success, save init result");
            // Only the latest result is kept; a second init before registration overwrites the
            // first.
            initResult = new InitResult(true);
        }
    }

    public void onInitFailed() {
        if (userCallback != null) {
            OverseaLog.i(TAG, "init failure,begin to call game callback");
            userCallback.onInitFailed();
        } else {
            OverseaLog.i(TAG, "init failure, save init result");
            initResult = new InitResult(false);
        }
    }

    public void onLoginSuccess(AccountData accountData) {
        OverseaLog.d(TAG, "login success,begin to call game callback");
        if (userCallback != null) {
            // The game receives only uid and token; loginType, accessToken and accountType stay
            // inside the SDK.
            userCallback.onLoginSuccess(new UserData(accountData.uid, accountData.token));
        }
    }

    public void onLoginFailed(int code, String message) {
        OverseaLog.d(TAG, "login failed,begin to call game callback");
        if (userCallback != null) {
            userCallback.onLoginFailed(code, message);
        }
    }

    public void onLoginCancel() {
        OverseaLog.d(TAG, "login cancel,begin to call game callback");
        if (userCallback != null) {
            userCallback.onLoginCancel();
        }
    }

    public void onLogoutFinish() {
        OverseaLog.d(TAG, "logout success,begin to call game callback");
        if (userCallback != null) {
            userCallback.onLogoutFinish();
        }
    }

    /**
     * Holds an init outcome until a callback is registered; a null reference means nothing is
     * pending.
     */
    private class InitResult {
        public boolean initSuccess;

        public InitResult(boolean initSuccess) {
            this.initSuccess = initSuccess;
        }
    }
}
