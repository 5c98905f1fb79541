/*
 * Runs the user-center screen. It builds a UserCenterView whose logout and cancel-account buttons
 * open confirmation dialogs, and it sends that view's Google, Facebook and Twitter button clicks
 * to BindManager as bind requests. Account state is not kept here but read from and written to
 * DataManager's shared preferences. Bind success, account switch, logout and successful
 * cancellation each rewrite that state. Logout and account switch then report onLogoutFinish to
 * the game through CallbackManager.
 */
package com.velberia.xgoversea.android.manager;

import android.app.Activity;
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
import com.velberia.xgoversea.android.presenter.UserPresenter;
import com.velberia.xgoversea.android.utils.OverseaLog;
import com.velberia.xgoversea.android.view.CenterDialog;
import com.velberia.xgoversea.android.view.UserCenterView;

/**
 * One instance serves as listener for bind results, cancel-account responses and login-type button
 * clicks, so every outcome of work started here returns to this object.
 */
public class UserCenterManager implements OverseaCallback.Bind, HttpListener.CancelAccount,
        LoginTypeListener {
    private final String TAG = "UserCenter";
    private Activity activity;
    private UserCenterView userCenterView;
    private ChannelManager channelManager;
    private BindManager bindManager;
    private UserPresenter presenter;

    public UserCenterManager(Activity activity, ConfigData configData,
                             ChannelManager channelManager) {
        this.activity = activity;
        this.channelManager = channelManager;
        this.presenter = new UserPresenter();
        // Passing this routes bind results to onBindSuccess, onBindFailed, onSwitchToNewAccount
        // and onBindCanceled.
        bindManager = new BindManager(this.activity, channelManager, this);
        // The view receives this as its LoginTypeListener, so its login-type buttons call the
        // on...LoginButtonClick methods below.
        userCenterView = new UserCenterView(this.activity, configData, this);
        userCenterView.setLogoutListener(new ViewOnClickListener() {
            @Override
            public void onClick() {
                showLogoutDialog();
            }
        });
        userCenterView.setCancelAccountListener(new ViewOnClickListener() {
            @Override
            public void onClick() {
                inactiveAccount();
            }
        });
    }

    /**
     * ChannelManager.logout already stores an empty account before logging out each channel, and
     * the empty account is written again here. The game is told about the logout only after both
     * steps.
     */
    private void logout() {
        channelManager.logout(activity);
        DataManager.getInstance().setAccountData(new AccountData());
        CallbackManager.getInstance().onLogoutFinish();
    }

    /**
     * Opens a confirmation dialog. Only the right button sends the request, and the response comes
     * back to onCancelAccountSuccess or onCancelAccountFailed.
     */
    public void inactiveAccount() {
        String title = DataManager.getInstance().getString(activity, "title_inactiveAccount");
        String message = DataManager.getInstance()
                .getString(activity, "title_inactiveAccountExplain");
        String leftButton = DataManager.getInstance().getString(activity, "btn_cancel");
        String rightButton = DataManager.getInstance().getString(activity, "btn_confirm");
        CenterDialog centerDialog = new CenterDialog(activity);
        centerDialog.setRightBtnClickListener(new ViewOnClickListener() {
            @Override
            public void onClick() {
                // Uid and token are read when the button is pressed, not when the dialog opens, so
                // they reflect any change made while the dialog was shown.
                AccountData data = DataManager.getInstance().getAccountData();
                presenter.cancelAccount(data.uid, data.token, UserCenterManager.this);
            }
        });
        centerDialog.show(title, message, leftButton, rightButton);
    }

    @Override
    public void onCancelAccountSuccess(int code, String msg) {
        OverseaLog.d(TAG, "Cancel Account success.");
        // A confirmed cancellation goes through the same full logout as the logout dialog:
        // channels, stored account and game callback.
        logout();
    }

    @Override
    public void onCancelAccountFailed(int code, String msg) {
        // On failure the code and message are only logged, and the stored account stays as it was.
        OverseaLog.w(TAG, "Cancel Account failed."
                + "code:" + code + " message:" + msg);
    }

    @Override
    public void onBindSuccess(AccountData data) {
        // The account returned by the bind replaces the whole stored account, including its login
        // type.
        DataManager.getInstance().setAccountData(data);
        String text = DataManager.getInstance().getString(activity, "bind_success");
        Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onSwitchToNewAccount(AccountData accountData) {
        // The game sees this as a logout, but no channel is logged out here.
        DataManager.getInstance().setAccountData(accountData);
        CallbackManager.getInstance().onLogoutFinish();
    }

    @Override
    public void onBindFailed(int code, String message) {
        // Code and message are not shown; the user only sees the generic failure text.
        String text = DataManager.getInstance().getString(activity, "bind_Failed");
        Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
    }

    public void openUserCenter() {
        // Account data is read again from preferences on each call, so the view shows the latest
        // stored account.
        userCenterView.show(DataManager.getInstance().getAccountData());
    }

    public void showLogoutDialog() {
        OverseaLog.d(TAG, "Prepare to restore account");
        String title = DataManager.getInstance().getString(activity, "logout");
        String message = DataManager.getInstance().getString(activity, "logout_explain");
        String leftButton = DataManager.getInstance().getString(activity, "btn_cancel");
        String rightButton = DataManager.getInstance().getString(activity, "logout");
        CenterDialog centerDialog = new CenterDialog(activity);
        centerDialog.setRightBtnClickListener(new ViewOnClickListener() {
            @Override
            public void onClick() {
                logout();
            }
        });
        // This call passes an extra true argument that the cancel-account dialog does not pass.
        centerDialog.show(title, message, leftButton, rightButton, true);
    }

    public void onDestroy() {
        presenter.onDestroy();
        userCenterView.onDestroy();
    }

    @Override
    public void onBindCanceled() {
    }

    /**
     * Guest, Apple, Apple Game Center and Yahoo clicks do nothing here. Only Google, Facebook and
     * Twitter start a bind.
     */
    @Override
    public void onGuestLoginButtonClick() {

    }

    @Override
    public void onAppleLoginButtonClick() {

    }

    @Override
    public void onAppleGameCenterLoginButtonClick() {

    }

    @Override
    public void onGoogleLoginButtonClick() {
        // The bind starts from the account currently stored in preferences.
        bindManager.bindGoogleAccount(DataManager.getInstance().getAccountData());
    }

    @Override
    public void onYahooLoginButtonClick() {
    }

    @Override
    public void onFacebookLoginButtonClick() {
        bindManager.bindFacebookAccount(DataManager.getInstance().getAccountData());
    }

    @Override
    public void onTwitterLoginButtonClick() {
        bindManager.bindTwitterAccount(DataManager.getInstance().getAccountData());
    }
}
