/*
 * Attaches another platform login to an existing account, and handles the case where that login
 * already belongs to a different account. A bind method stores the current account and starts a
 * channel login that reports back here; onLoginSuccess then sends the current uid and token with
 * the new platform token to the server. Success updates the current account and reports
 * onBindSuccess. A 106 conflict offers a switch: confirming logs into the other account, with a
 * restore dialog on code 22, and success reports onSwitchToNewAccount. Dialog cancels report
 * onBindCanceled; other failures report onBindFailed.
 */
package com.velberia.xgoversea.android.manager;

import android.app.Activity;

import com.velberia.xgoversea.android.entity.AccountData;
import com.velberia.xgoversea.android.listener.HttpListener;
import com.velberia.xgoversea.android.listener.OverseaCallback;
import com.velberia.xgoversea.android.listener.ViewOnClickListener;
import com.velberia.xgoversea.android.manager.common.ChannelManager;
import com.velberia.xgoversea.android.manager.common.DataManager;
import com.velberia.xgoversea.android.network.entity.BindResponse;
import com.velberia.xgoversea.android.network.entity.UserResponse;
import com.velberia.xgoversea.android.presenter.UserPresenter;
import com.velberia.xgoversea.android.utils.OverseaLog;
import com.velberia.xgoversea.android.view.CenterDialog;

public class BindManager implements HttpListener.BindAccount, HttpListener.RestoreAccount, OverseaCallback.Login {

    private UserPresenter presenter;
    private OverseaCallback.Bind bindCallback;
    /**
     * account is the account being extended and is replaced by each bind call. toBindAccount first
     * collects the type and token from the channel login, then the uid, token and accountType from
     * auto-login or restore; it is the object onSwitchToNewAccount receives.
     */
    private AccountData account = new AccountData(), toBindAccount = new AccountData();
    private Activity activity;

    private ChannelManager channelManager;
    private final String TAG = "BindManager";


    /**
     * One presenter handles the bind, token-login and restore requests, and this object is passed
     * as the listener each time.
     */
    public BindManager(Activity activity, ChannelManager channelManager, OverseaCallback.Bind bindCallback) {
        this.activity = activity;
        this.bindCallback = bindCallback;
        this.channelManager = channelManager;
        presenter = new UserPresenter();
    }

    /**
     * 绑定google账号
     */
    public void bindGoogleAccount(AccountData accountData) {
        // The caller's object is kept by reference, so onBindSuccess later writes the new uid,
        // token and accountType into that same object.
        this.account = accountData;
        // The outcome arrives in onLoginSuccess or onLoginFailed, because this object is passed as
        // the listener.
        channelManager.login(activity, 1, this);
    }

    /**
     * 绑定Facebook
     */
    public void bindFacebookAccount(AccountData accountData) {
        this.account = accountData;
        channelManager.login(activity, 3, this);
    }

    /**
     * 绑定twitter
     */
    public void bindTwitterAccount(AccountData accountData) {
        this.account = accountData;
        channelManager.login(activity, 5, this);
    }

    public void verifyMigrateCode() {

    }

    @Override
    public void onLoginSuccess(int channelType, String accessToken, String openId, String extra) {
        // Only the type and token are set here; the target's uid, token and accountType are filled
        // in later, and only if the bind conflicts and a switch follows.
        toBindAccount.loginType = channelType;
        toBindAccount.accessToken = accessToken;
        //将新账号与当前账号绑定
        presenter.bindAccount(account.uid, account.token, channelType, accessToken, extra, this);
    }

    @Override
    public void onLoginFailed(int channelType, int code, String message) {
        OverseaLog.w(TAG, "Login to a new account failed.");
        // The failure is not reported directly. The dialog lets the user retry the same channel or
        // cancel, and only cancelling reaches the callback.
        showLoginFailDialog(channelType);
    }

    @Override
    public void onBindSuccess(BindResponse data) {
        // These writes go into the object passed to the bind call, so the caller's own AccountData
        // has already changed by the time onBindSuccess hands it back.
        account.uid = data.uid;
        account.token = data.token;
        account.accountType = data.type;
        bindCallback.onBindSuccess(account);
    }

    @Override
    public void onBindFailed(int code, String message, BindResponse data) {
        // A 106 failure with a response body becomes a choice to switch to the account that
        // already holds this login. A 106 without data, like every other code, goes to
        // onBindFailed, and only when a callback is set.
        if (code == 106 && data != null) {
            showBindDataConflictDialog(data);
        } else if (bindCallback != null) {
            OverseaLog.w(TAG, "Bind account failed."
                    + "code:" + code + " message:" + message);
            bindCallback.onBindFailed(code, message);
        }
    }

    private void showLoginFailDialog(final int channelType) {
        String title = DataManager.getInstance().getString(activity, "login_title");
        String content = DataManager.getInstance().getString(activity, "login_explain");
        String leftButton = DataManager.getInstance().getString(activity, "btn_cancel");
        String rightButton = DataManager.getInstance().getString(activity, "btn_confirm");
        CenterDialog dialog = new CenterDialog(activity);
        dialog.setLeftBtnClickListener(new ViewOnClickListener() {
            @Override
            public void onClick() {
                OverseaLog.d(TAG, "Cancel to login a new  account");
                if (bindCallback != null)
                    bindCallback.onBindCanceled();
            }
        });
        dialog.setRightBtnClickListener(new ViewOnClickListener() {
            @Override
            public void onClick() {
                OverseaLog.d(TAG, "Continue to login a new  account.");
                // Retry reuses the channel type that failed and reports back to this object again,
                // so the dialog can come back repeatedly until the login succeeds or the user
                // cancels.
                channelManager.login(activity, channelType, BindManager.this);
            }
        });
        dialog.show(title, content, leftButton, rightButton);
    }

    private void showBindDataConflictDialog(final BindResponse data) {
        OverseaLog.d(TAG, "Prepare to switch to a new account");
        String title = DataManager.getInstance().getString(activity, "bindFailed_title");
        // The server's message from the failed bind becomes the dialog body.
        String content = data.msg;
        String leftButton = DataManager.getInstance().getString(activity, "btn_cancel");
        String rightButton = DataManager.getInstance().getString(activity, "btn_confirm");
        CenterDialog dialog = new CenterDialog(activity);
        dialog.setLeftBtnClickListener(new ViewOnClickListener() {
            @Override
            public void onClick() {
                OverseaLog.d(TAG, "Cancel to switch to a new account.");
                if (bindCallback != null)
                    bindCallback.onBindCanceled();
            }
        });
        dialog.setRightBtnClickListener(new ViewOnClickListener() {
            @Override
            public void onClick() {
                OverseaLog.d(TAG, "prepare to verify new account.");
                // Logs into the conflicting account with the uid and token from the bind response;
                // the result arrives in onAutoLoginSuccess or onAutoLoginFailed.
                presenter.loginByToken(data.toUid, data.toToken, BindManager.this);
            }
        });
        dialog.show(title, content, leftButton, rightButton);
    }

    @Override
    public void onAutoLoginSuccess(UserResponse data) {
        // Completes the switch: the other account's server identifiers are added to the type and
        // token saved from the channel login.
        toBindAccount.uid = data.uid;
        toBindAccount.token = data.token;
        toBindAccount.accountType = data.type;
        if (bindCallback != null) {
            bindCallback.onSwitchToNewAccount(toBindAccount);
        }
    }

    @Override
    public void onAutoLoginFailed(int code, String message, UserResponse data) {
        // With no callback set, nothing happens at all, not even the restore dialog.
        if (bindCallback == null)
            return;
        // Code 22 with a response opens the restore dialog for the account in that response; any
        // other failure ends the bind as failed.
        if (code == 22 && data != null) {
            showRestoreAccountDialog(data);
        } else {
            bindCallback.onBindFailed(code, message);
        }
    }


    private void showRestoreAccountDialog(final UserResponse data) {
        OverseaLog.d(TAG, "Prepare to restore account");
        //已删除账号恢复弹框
        String title = DataManager.getInstance().getString(activity, "restore_title");
        String content = DataManager.getInstance().getString(activity, "restore_explain");
        String leftButton = DataManager.getInstance().getString(activity, "btn_cancel");
        String rightButton = DataManager.getInstance().getString(activity, "btn_restore");
        CenterDialog dialog = new CenterDialog(activity);
        dialog.setLeftBtnClickListener(new ViewOnClickListener() {
            @Override
            public void onClick() {
                OverseaLog.d(TAG, "Cancel to restore account");
                // This dialog only opens after onAutoLoginFailed has checked that a callback is
                // set.
                bindCallback.onBindCanceled();
            }
        });
        dialog.setRightBtnClickListener(new ViewOnClickListener() {
            @Override
            public void onClick() {
                // Restores the account using the uid and token the failed auto-login returned; the
                // result arrives in onRestoreAccountSuccess or onRestoreAccountFailed.
                presenter.restoreAccount(data.uid, data.token, BindManager.this);
            }
        });
        dialog.show(title, content, leftButton, rightButton);
    }

    @Override
    public void onRestoreAccountSuccess(final UserResponse data) {
        // A restored account is treated as the switch target, so the caller gets
        // onSwitchToNewAccount rather than onBindSuccess.
        toBindAccount.uid = data.uid;
        toBindAccount.token = data.token;
        toBindAccount.accountType = data.type;
        bindCallback.onSwitchToNewAccount(toBindAccount);
    }

    @Override
    public void onRestoreAccountFailed(int code, String message) {
        // A failed restore is reported as a bind failure, carrying the server's code and message.
        bindCallback.onBindFailed(code, message);
    }

}
