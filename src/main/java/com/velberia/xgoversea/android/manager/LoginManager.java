/*
 * Runs sign-in and reports a single outcome to CallbackManager. login() picks a path from the
 * stored account: the login view when no token is stored, a fresh channel login for type 1, and a
 * server auto-login otherwise. Channel logins come back to onLoginSuccess, which asks the server
 * to verify the platform token, or to run getBind while isGetBind is set. Server replies arrive
 * through the HttpListener callbacks, and each one writes into the shared account field; success
 * paths save it through callLoginSuccess, and failures go through callLoginFailed. This class also
 * serves as BindManager's callback, so each bind outcome becomes a login result.
 */
package com.velberia.xgoversea.android.manager;

import android.app.Activity;
import android.os.CountDownTimer;
import android.widget.Toast;

import com.velberia.xgoversea.android.entity.AccountData;
import com.velberia.xgoversea.android.listener.HttpListener;
import com.velberia.xgoversea.android.listener.LoginTypeListener;
import com.velberia.xgoversea.android.listener.OverseaCallback;
import com.velberia.xgoversea.android.listener.ViewOnClickListener;
import com.velberia.xgoversea.android.manager.common.CallbackManager;
import com.velberia.xgoversea.android.manager.common.ChannelManager;
import com.velberia.xgoversea.android.manager.common.DataManager;
import com.velberia.xgoversea.android.network.entity.ConfigData;
import com.velberia.xgoversea.android.network.entity.UserResponse;
import com.velberia.xgoversea.android.presenter.UserPresenter;
import com.velberia.xgoversea.android.utils.OverseaLog;
import com.velberia.xgoversea.android.utils.ProgressDialogUtils;
import com.velberia.xgoversea.android.utils.RUtil;
import com.velberia.xgoversea.android.view.CenterDialog;
import com.velberia.xgoversea.android.view.LoginView;

public class LoginManager implements HttpListener.Login, HttpListener.RestoreAccount,
        OverseaCallback.Login, OverseaCallback.Bind, LoginTypeListener {

    private UserPresenter presenter;
    private BindManager bindManager;

    private Activity activity;
    private LoginView loginView;
    private AccountData account = new AccountData();
    /**
     * Opened by guestLogin; only onVerifySuccess and onVerifyFailure close it.
     */
    private ProgressDialogUtils progressDialogUtils = new ProgressDialogUtils();

    private ChannelManager channelManager;
    private CountDownTimer timer;

    private final String TAG = "LoginManager";

    /**
     * Set by getBind and cleared by login(). While it is set, a channel login calls getBind on the
     * presenter, and a guest login calls getBindGuestLogin instead of the normal requests.
     */
    protected boolean isGetBind = false;


    public LoginManager(Activity activity, ConfigData data, ChannelManager channelManager) {
        presenter = new UserPresenter();
        // Auto-login and verify results arrive through this registration; the later autoLogin,
        // verifyAccount, getBind and guest calls pass no listener of their own.
        presenter.setLoginListener(this);
        this.activity = activity;
        loginView = new LoginView(activity, data, this);
        this.channelManager = channelManager;
        // This object is the bind callback, so every bind outcome becomes a login success or
        // failure here.
        bindManager = new BindManager(activity, channelManager, this);
    }

    /**
     * 一次登录：显示遮罩，1秒后用google登录
     */
    public void firstLogin() {
        loginView.showMask(true);
        // One 1000 ms interval with an empty onTick: the mask stays up for a second before the
        // channel login starts. The timer is kept so that onDestroy can cancel a start that is
        // still pending.
        timer = new CountDownTimer(1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                loginView.showMask(false);
                login(1);
            }
        }.start();
    }

    public void login() {
        // getBind mode lasts only until the next call to this plain login().
        if (isGetBind) {
            isGetBind = false;
        }
        // account is replaced with the stored data. Fields written by later callbacks go into this
        // object, and callLoginSuccess saves it back.
        account = DataManager.getInstance().getAccountData();
        if (!DataManager.getInstance().haveToken()) {
            //显示登录窗口
            loginView.show();
        } else if (account.loginType == 1) {
            // With a stored token and type 1, a fresh channel login runs instead of a token
            // auto-login; its result goes to onLoginSuccess and then to verification.
            channelManager.login(activity, 1, this);
        } else {
            // Any other stored type auto-logs in with the saved uid, token, type and platform
            // token. For example, a stored type 3 account takes this path.
            presenter.autoLogin(account.uid, account.token, account.loginType, account.accessToken);
        }
    }

    public void getBind(boolean b) {
        // The next channel or guest login started from the view then goes through the getBind
        // requests.
        isGetBind = true;
        loginView.show();
    }

    /**
     * 根据不同平台登陆，获取第三方Token
     *
     * @param channelType 平台类型
     */
    public void login(int channelType) {
        // The result returns to onLoginSuccess or onLoginFailed.
        channelManager.login(activity, channelType, this);
    }

    /**
     * 自动登录成功，直接登录
     */
    @Override
    public void onAutoLoginSuccess(UserResponse data) {
        OverseaLog.d(TAG, "Auto login success.");
        // account already holds the stored type and platform token from login(); only the server
        // identifiers are refreshed before saving.
        account.uid = data.uid;
        account.token = data.token;
        account.accountType = data.type;
        callLoginSuccess();
    }

    /**
     * 自动登录失败：
     * 1.账号被删除时弹出账号恢复弹框
     * 2.其他情况清除账号数据，显示登录页面
     */
    @Override
    public void onAutoLoginFailed(int code, String message, UserResponse data) {
        OverseaLog.w(TAG, "Auto login failed."
                + "code:" + code + " message:" + message);
        if (code == 22 && data != null) {
            // These identifiers stay only in memory. Nothing is stored unless the restore succeeds
            // and callLoginSuccess runs.
            account.uid = data.uid;
            account.token = data.token;
            showRestoreAccountDialog(data);
        } else {
            // Stored credentials are overwritten with an empty AccountData before the login view
            // appears.
            DataManager.getInstance().setAccountData(new AccountData());
            loginView.show();
        }
    }

    /**
     * 第三方登录成功后，getBind模式下调用getBind接口，否则校验账号
     *
     * @param channelType 平台类型
     * @param accessToken 第三方token
     * @param openId      openId
     * @param extra       不同平台，extra信息不同
     */
    @Override
    public void onLoginSuccess(int channelType, String accessToken, String openId, String extra) {
        // The type and platform token are recorded before the server request, so they are saved
        // with the account and reused by a later auto-login in login().
        account.loginType = channelType;
        account.accessToken = accessToken;
        if (isGetBind) {
            //getBind接口
            presenter.getBind(channelType, accessToken, openId, extra);
        } else {
            //第三方登陆
            presenter.verifyAccount(channelType, accessToken, openId, extra);
        }
    }

    @Override
    public void onLoginFailed(int channelType, int code, String msg) {
        // A channel failure is reported at once; callLoginFailed logs out of the channel first.
        callLoginFailed(code, msg);
    }

    /**
     * 账号校验成功，登录
     */
    @Override
    public void onVerifySuccess(UserResponse data) {
        OverseaLog.d(TAG, "Account verify success");
        account.uid = data.uid;
        account.token = data.token;
        account.accountType = data.type;
        if (progressDialogUtils != null) {
            progressDialogUtils.closeProgressDialog();
        }

        // The first-bind flag is cleared once any verification succeeds.
        if (DataManager.getInstance().isFirstBind()) {
            DataManager.getInstance().isFirstBind(false);
        }

        callLoginSuccess();
    }

    /**
     * 账号校验失败：
     * 1.账号被删除时弹出账号恢复弹框
     * 2.错误码201时登出并显示登录页面
     * 3.其他情况登录失败
     */
    @Override
    public void onVerifyFailure(int code, String message, UserResponse data) {
        OverseaLog.w(TAG, "Account verify failed."
                + "code:" + code + " message:" + message);
        if (progressDialogUtils != null)
            progressDialogUtils.closeProgressDialog();
        if (code == 22 && data != null) {
            //账号恢复弹框
            showRestoreAccountDialog(data);
        } else if (code == 201) {
            channelManager.logout(activity);
            loginView.show();
        } else {
            callLoginFailed(code, message);
        }
    }

    /**
     * 当登录成功时，保存account并在此回调
     */
    private void callLoginSuccess() {
        // The account is stored before CallbackManager is notified. The auto-login, verify,
        // restore and bind callbacks all end here.
        DataManager.getInstance().setAccountData(account);
        CallbackManager.getInstance().onLoginSuccess(account);
    }

    /**
     * @param code 错误码
     * @param msg 错误信息
     */
    public void callLoginFailed(int code, String msg) {
        // The channel session is logged out before CallbackManager hears of the failure; the
        // stored account is left as it is.
        channelManager.logout(activity);
        CallbackManager.getInstance().onLoginFailed(code, msg);
    }

    /**
     * 账号绑定弹框
     */
    private void showBindGoogleDialog() {
        String title = DataManager.getInstance().getString(activity, "bind_title");
        String content = DataManager.getInstance().getString(activity, "bind_explain");
        String leftButton = DataManager.getInstance().getString(activity, "btn_cancel");
        String rightButton = DataManager.getInstance().getString(activity, "btn_confirm");
        CenterDialog dialog = new CenterDialog(activity);
        dialog.setLeftBtnClickListener(new ViewOnClickListener() {
            @Override
            public void onClick() {
                OverseaLog.d(TAG, "Cancel to bind google account");
                // Declining the bind still completes the login with the current account.
                callLoginSuccess();
            }
        });
        dialog.setRightBtnClickListener(new ViewOnClickListener() {
            @Override
            public void onClick() {
                OverseaLog.d(TAG, "Login to a new google account");
                channelManager.logout(activity);
                // BindManager starts a new type 1 login for the current account, and its outcome
                // returns through the OverseaCallback.Bind methods below.
                bindManager.bindGoogleAccount(account);
            }
        });
        dialog.show(title, content, leftButton, rightButton);
    }

    /**
     * 账号恢复弹框
     */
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
                // Declining the restore is reported as a login failure with code 1100.
                callLoginFailed(1100,
                        "cancel to restore account");
            }
        });
        dialog.setRightBtnClickListener(new ViewOnClickListener() {
            @Override
            public void onClick() {
                // Restores using the failed response's uid and token; the result arrives in
                // onRestoreAccountSuccess or onRestoreAccountFailed.
                presenter.restoreAccount(data.uid, data.token, LoginManager.this);
            }
        });
        dialog.show(title, content, leftButton, rightButton);
    }

    protected void guestLogin() {
        // A fresh AccountData replaces the current one, so the guest session starts from the
        // default loginType with no uid or tokens.
        account = new AccountData();
        progressDialogUtils.showProgressDialog(activity, activity.getString(RUtil.getString(activity, "logging_in")));
        if(isGetBind)
            presenter.getBindGuestLogin();
        else
            presenter.guestLogin();
    }

    /**
     * 恢复删除账号的成功回调，代表账号恢复成功，直接登录
     */
    @Override
    public void onRestoreAccountSuccess(final UserResponse data) {
        OverseaLog.d(TAG, "Restore account success.");
        // The restored identifiers replace whatever account held, then the login completes as
        // usual.
        account.uid = data.uid;
        account.token = data.token;
        account.accountType = data.type;
        callLoginSuccess();
    }

    @Override
    public void onRestoreAccountFailed(int code, String message) {
        OverseaLog.w(TAG, "Restore account failed."
                + "code:" + code + " message:" + message);
        // A toast is shown and the failure is reported, as when the restore is declined.
        String text = DataManager.getInstance().getString(activity, "restore_failedExplain");
        Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
        callLoginFailed(code, message);
    }

    /**
     * 账号绑定成功回调
     */
    @Override
    public void onBindSuccess(AccountData data) {
        // BindManager returns the same object it received and updated, so the saved account now
        // carries the new accountType string.
        this.account = data;
        callLoginSuccess();
    }

    /**
     * 当弹框点击取消回调，走登录逻辑
     */
    @Override
    public void onBindCanceled() {
        // Cancelling any BindManager dialog still logs in, using the account as it was before the
        // bind attempt.
        callLoginSuccess();
    }

    @Override
    public void onSwitchToNewAccount(AccountData data) {
        // The switched-to account replaces the current one, including the type and platform token
        // from the new channel login.
        this.account = data;
        callLoginSuccess();
    }

    @Override
    public void onBindFailed(int code, String message) {
        // A bind failure ends the whole login as failed.
        callLoginFailed(code, message);
    }

    public void onDestroy() {
        // Cancels a delayed first login that is still pending, then releases the presenter and the
        // login view.
        if (timer != null)
            timer.cancel();
        presenter.onDestroy();
        loginView.onDestroy();
    }

    @Override
    public void onGoogleLoginButtonClick() {
        // The button handlers pass channel types 1, 3, 5 and 6 to login(int); BindManager uses 1,
        // 3 and 5 for its three bind methods.
        login(1);
    }

    @Override
    public void onFacebookLoginButtonClick() {
        login(3);
    }

    @Override
    public void onTwitterLoginButtonClick() {
        login(5);
    }

    @Override
    public void onGuestLoginButtonClick() {
        // A guest login makes no channel login; it goes straight to the presenter's guest request.
        guestLogin();
    }

    @Override
    public void onAppleLoginButtonClick() {
        login(6);
    }

    @Override
    public void onAppleGameCenterLoginButtonClick() {

    }

    @Override
    public void onYahooLoginButtonClick() {

    }
}
