/*
 * Runs the account-migration login flow: it finds a migration credential, lets the user sign in
 * with a channel, then binds the two through the server. A credential comes from one of three
 * paths: a "com.marvelous:" code on the clipboard checked by UserPresenter, a code typed into
 * BindAccountView, or browser auth whose AuthEvent MarvelousPresenter exchanges for a uid and
 * token. Each path ends at the migrate-login view, where a channel or guest login calls
 * migrateBind with whichever credential fields are set. Views are built lazily and reused, and the
 * credential fields are shared between the paths until a bind succeeds.
 */
package com.velberia.xgoversea.android.manager;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.velberia.xgoversea.android.entity.AccountData;
import com.velberia.xgoversea.android.entity.MarvelousAuthData;
import com.velberia.xgoversea.android.eventBus.AuthEvent;
import com.velberia.xgoversea.android.listener.HttpListener;
import com.velberia.xgoversea.android.listener.LoginTypeListener;
import com.velberia.xgoversea.android.listener.MarvelousListener;
import com.velberia.xgoversea.android.listener.OverseaCallback;
import com.velberia.xgoversea.android.listener.ViewOnClickListener;
import com.velberia.xgoversea.android.manager.common.CallbackManager;
import com.velberia.xgoversea.android.manager.common.ChannelManager;
import com.velberia.xgoversea.android.manager.common.DataManager;
import com.velberia.xgoversea.android.network.entity.CheckMigrateCodeResponse;
import com.velberia.xgoversea.android.network.entity.ConfigData;
import com.velberia.xgoversea.android.network.entity.MarvelousUserData;
import com.velberia.xgoversea.android.network.entity.MigrateBindResponse;
import com.velberia.xgoversea.android.presenter.MarvelousPresenter;
import com.velberia.xgoversea.android.presenter.UserPresenter;
import com.velberia.xgoversea.android.utils.ClipboardUtils;
import com.velberia.xgoversea.android.utils.ProgressDialogUtils;
import com.velberia.xgoversea.android.utils.RUtil;
import com.velberia.xgoversea.android.view.BindAccountView;
import com.velberia.xgoversea.android.view.BindingProcessDescriptionView;
import com.velberia.xgoversea.android.view.CenterDialog;
import com.velberia.xgoversea.android.view.ChooseLoginTypeView;
import com.velberia.xgoversea.android.view.MigrateConfirmView;
import com.velberia.xgoversea.android.view.MigrateLoginView;
import com.velberia.xgoversea.android.view.TransMarUserView;
import com.velberia.xgoversea.android.widget.VerificationCodeInput;

import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 迁移账号管理类
 */
public class MigrateAccountManager implements OverseaCallback.Login, HttpListener.MigrateBind, HttpListener.checkMigrateCodeListener, LoginTypeListener, MarvelousListener {
    private BindAccountView bindAccountView;

    private TransMarUserView transMarUserView;

    private MigrateLoginView migrateLoginView;

    private Activity activity;
    /**
     * Filled from the bind response in onMigrateBindSuccess, and handed to DataManager and the
     * login callback only when the user confirms the success dialog.
     */
    private AccountData account = new AccountData();

    private ProgressDialogUtils progressDialogUtils = new ProgressDialogUtils();
    private UserPresenter presenter;
    private MarvelousPresenter marvelousPresenter;

    private ChooseLoginTypeView chooseLoginTypeView;
    private BindingProcessDescriptionView descriptionView;

    private MigrateConfirmView migrateConfirmView;
    private CheckMigrateCodeResponse confirmResponse;

    /**
     * An empty value means unset. onLoginSuccess and guestLogin send marvelousUId and
     * marvelousToken when both are non-empty, and migrateIdToken otherwise. clearToken resets all
     * three after a successful bind.
     */
    private String migrateIdToken = "";
    private String marvelousUId = "";
    private String marvelousToken = "";
    /**
     * Generated for each browser auth in marvelousGetBind and sent back with the tokens in
     * onAuthSuccessEvent; it is null until the first auth is started.
     */
    private String nonce;

    private String TAG = MigrateAccountManager.class.getSimpleName();

    private ChannelManager channelManager;
    private ConfigData data;

    /**
     * Registers on the default EventBus so onAuthSuccessEvent receives auth results, and makes
     * this object the listener for both the migrate-bind and the migrate-code results of its own
     * UserPresenter.
     */
    public MigrateAccountManager(Activity activity, ConfigData data, ChannelManager channelManager) {
        this.activity = activity;
        this.channelManager = channelManager;
        this.presenter = new UserPresenter();
        this.marvelousPresenter = new MarvelousPresenter(this);
        this.presenter.setMigrateBindListener(this);
        this.presenter.setCheckMigrateCodeListener(this);
        EventBus.getDefault().register(this);
        this.data = data;
    }

    protected void transOldUser() {
        // Listeners are attached only when the view is first built, and later calls reuse it.
        // Binding leads to the migrate-login view; closing reports a plain cancel and does not log
        // out the channel.
        if (descriptionView == null) {
            descriptionView = new BindingProcessDescriptionView(activity);
            descriptionView.setBindClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    descriptionView.dismissView();
                    migrateLogin();
                }
            });

            descriptionView.setCloseButtonClickListener(new ViewOnClickListener() {
                @Override
                public void onClick() {
                    descriptionView.dismissView();
                    callLoginCancel();
                }
            });
        }
        descriptionView.showView();
    }

    /**
     * Built once. Its login button opens browser auth, whose result comes back through
     * onAuthSuccessEvent, and its input-code button opens the code entry. Closing it reports
     * failure code 1200, which also logs out the channel.
     */
    public void transMarUser() {
        if (transMarUserView == null) {
            transMarUserView = new TransMarUserView(activity);
            transMarUserView.setMarvelousLoginButtonClick(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    marvelousGetBind(activity);
                }
            });
            transMarUserView.setInputCodeButtonClick(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    transMarUserView.dismiss();
                    showVerifyInputMigrateCode();
                }
            });

            transMarUserView.setCloseButtonClickListener(new ViewOnClickListener() {
                @Override
                public void onClick() {
                    transMarUserView.dismiss();
                    callLoginFailed(1200, "User login cancel");
                }
            });
        }
        transMarUserView.show();
    }

    /**
     * Opens the channel chooser without touching migrateIdToken, so it binds with whatever
     * credential is already held, such as the marvelousUId and marvelousToken set by
     * onMarLoginSuccess.
     */
    public void migrateLogin() {
        // Whichever overload builds the view first fixes its listeners, and only this overload
        // adds a back button that returns to the description view.
        if (migrateLoginView == null) {
            migrateLoginView = new MigrateLoginView(activity, data, this);
            migrateLoginView.setBackButtonClicked(new ViewOnClickListener() {
                @Override
                public void onClick() {
                    transOldUser();
                }
            });

            migrateLoginView.setCloseButtonClickListener(new ViewOnClickListener() {
                @Override
                public void onClick() {
                    migrateLoginView.dismiss();
                    callLoginCancel();
                }
            });
        }
        migrateLoginView.haveMigrateIdToken();
        migrateLoginView.show();
    }

    /**
     * Used after a migrate code has been verified. It stores the response's migrateIdToken so the
     * next channel or guest login binds with it, unless marvelousUId and marvelousToken are also
     * held, because those take priority.
     */
    public void migrateLogin(CheckMigrateCodeResponse response) {
        if (migrateLoginView == null) {
            migrateLoginView = new MigrateLoginView(activity, data, this);
            migrateLoginView.setCloseButtonClickListener(new ViewOnClickListener() {
                @Override
                public void onClick() {
                    migrateLoginView.dismiss();
                    callLoginCancel();
                }
            });
        }
        this.migrateIdToken = response.migrateIdToken;
        migrateLoginView.haveMigrateIdToken();
        migrateLoginView.show();
    }

    /**
     * 显示绑定页面
     */
    public void showVerifyInputMigrateCode() {
        // The static editType and the confirm callback are set only on the first build. Confirming
        // sends the code to verifyInputMigrateCode and shows a progress dialog, which
        // onCheckInputMigrateCodeSuccess or onCheckInputMigrateCodeFail closes.
        if (bindAccountView == null) {
            VerificationCodeInput.editType = 1;
            bindAccountView = new BindAccountView(activity, new OverseaCallback.MigrateAccount() {
                @Override
                public void confirmMigrate(final String migrateCode) {
                    presenter.verifyInputMigrateCode(migrateCode);
                    progressDialogUtils.showProgressDialog(activity, activity.getString(RUtil.getString(activity, "Binding")));
                }
            });
        }
        bindAccountView.showMask(true);

        // Back and close listeners are reattached on every call, unlike the listeners in the other
        // views, which are set only when those views are built.
        bindAccountView.setBackButtonClicked(new ViewOnClickListener() {
            @Override
            public void onClick() {
                transMarUser();
            }
        });

        bindAccountView.setCloseButtonClickListener(new ViewOnClickListener() {
            @Override
            public void onClick() {
                bindAccountView.dismiss();
                callLoginCancel();
            }
        });
    }

    /**
     * Offers migration of an old account through transOldUser or a new-account login through
     * SDKManager; closing reports a cancel.
     */
    private void chooseAccountTypeLogin() {
        if (chooseLoginTypeView == null) {
            chooseLoginTypeView = new ChooseLoginTypeView(activity);

            chooseLoginTypeView.setMigrateOldAccountLoginListener(new ViewOnClickListener() {
                @Override
                public void onClick() {
                    transOldUser();
                }
            });

            chooseLoginTypeView.setNewAccountLoginListener(new ViewOnClickListener() {
                @Override
                public void onClick() {
                    SDKManager.getInstance().login(activity);
                }
            });

            chooseLoginTypeView.setCloseButtonClickListener(new ViewOnClickListener() {
                @Override
                public void onClick() {
                    chooseLoginTypeView.dismiss();
                    callLoginCancel();
                }
            });
        }
        chooseLoginTypeView.show();
    }

    /**
     * The view is rebuilt when the response differs by reference from the one it was built with,
     * so its content and confirm callback match the latest check. Passing the same object again
     * reuses the view.
     */
    private void confirmMigrate(final CheckMigrateCodeResponse response) {
        Log.i(TAG, "confirmMigrate");
        if (migrateConfirmView == null || confirmResponse != response) {
            confirmResponse = response;
            migrateConfirmView = new MigrateConfirmView(activity, response);

            migrateConfirmView.setCancelButtonListener(new ViewOnClickListener() {
                @Override
                public void onClick() {
                    // Reports failure 1200 straight to CallbackManager, so unlike callLoginFailed
                    // this path does not log out the channel.
                    CallbackManager.getInstance().onLoginFailed(1200, "User cancel login");
                }
            });

            migrateConfirmView.setConfirmButtonListener(new ViewOnClickListener() {
                @Override
                public void onClick() {
                    migrateLogin(response);
                }
            });
        }
        migrateConfirmView.show();
    }

    public void migrate() {
        // Expects clipboard text such as "com.marvelous:AB12". Splitting with limit -1 gives
        // ["com.marvelous", "AB12"], so split[1] is the code. "com.marvelous:" alone gives an
        // empty code rather than an index error, and any text after a second colon is dropped.
        String text = ClipboardUtils.getInstance(activity).getClipboardString();
        if (text.startsWith("com.marvelous:")) {
            String[] split = text.split(":", -1);
            String migrateCode = split[1];
            this.presenter.checkMigrateCode(migrateCode);
        } else {
            // With no clipboard code, failure 1100 is reported when the config asks for the
            // old/new user choice and no token is stored; otherwise the normal SDK login runs.
            if (data.showChoiceOldNewUser && !DataManager.getInstance().haveToken()) {
                callLoginFailed(1100, "login fail");
            } else {
                SDKManager.getInstance().login(activity);
            }
        }
    }

    /**
     * 登录成功回调
     */
    private void callLoginSuccess() {
        DataManager.getInstance().setAccountData(account);
        CallbackManager.getInstance().onLoginSuccess(account);
    }

    /**
     * 登录失败回调
     */
    private void callLoginFailed(int code, String message) {
        // Every failure routed through here also logs out the channel, while cancels go through
        // callLoginCancel and skip the logout.
        channelManager.logout(activity);
        CallbackManager.getInstance().onLoginFailed(code, message);
    }

    /**
     * 登录取消回调
     */
    private void callLoginCancel() {
        CallbackManager.getInstance().onLoginCancel();
    }

    /**
     * 登录接口，通过渠道平台（google,facebook）登录
     */
    public void login(int loginType) {
        channelManager.login(activity, loginType, this);
    }

    /**
     * 游客登录
     */
    private void guestLogin() {
        // onMigrateBindSuccess or onMigrateBindFail closes this progress dialog. A guest bind
        // passes login type 9 with an empty token, uid and extra, and chooses its credential by
        // the same rule as onLoginSuccess.
        progressDialogUtils.showProgressDialog(activity, activity.getString(RUtil.getString(activity, "logging_in")));
        if (!marvelousUId.equals("") && !marvelousToken.equals("")) {
            presenter.migrateBind(9, "", "", marvelousUId, marvelousToken, "");
        } else {
            presenter.migrateBind(9, "", "", migrateIdToken, "");
        }
    }

    /**
     * 迁移成功提醒框
     */
    private void showMigrateSuccessDialog() {
        // Only the right-hand button is shown, and confirming it is what finally reports the login
        // success. The account is therefore delivered only after the user acknowledges the dialog.
        CenterDialog dialog = new CenterDialog(activity);
        dialog.setLeftButtonInVisible();
        dialog.setRightBtnClickListener(new ViewOnClickListener() {
            @Override
            public void onClick() {
                callLoginSuccess();
            }
        });

        dialog.show(
                DataManager.getInstance().getString(activity, "tips"),
                DataManager.getInstance().getString(activity, "migrate_success_tips"),
                DataManager.getInstance().getString(activity, "btn_cancel"),
                DataManager.getInstance().getString(activity, "btn_confirm")
        );
    }

    /**
     * 迁移失败提醒框
     */
    private void showMigrateFailDialog(final int code, final String message, ViewOnClickListener viewOnClickListener) {
        // Shows the server message with only the right-hand button, whose action the caller
        // supplies: onCheckMigrateCodeFail reports the failure, and onMarLoginFailed restarts
        // browser auth.
        CenterDialog dialog = new CenterDialog(activity);
        dialog.setLeftButtonInVisible();

        dialog.setRightBtnClickListener(viewOnClickListener);

        dialog.show(
                DataManager.getInstance().getString(activity, "tips"),
                message,
                DataManager.getInstance().getString(activity, "btn_cancel"),
                DataManager.getInstance().getString(activity, "btn_confirm")
        );
    }


    public void marvelousGetBind(Activity activity) {
        // A random UUID with its dashes removed gives a 32-character hex nonce. It is kept in the
        // field so onAuthSuccessEvent sends the same value, and each new call replaces it.
        nonce = UUID.randomUUID().toString().replace("-", "");
        String url = DataManager.getInstance().getAuthUrlWithoutExplain(nonce);

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        activity.startActivity(intent);
    }

    private void clearToken() {
        migrateIdToken = "";
        marvelousUId = "";
        marvelousToken = "";
    }

    /**
     * Receives every AuthEvent posted to the default bus, on the main thread, and ignores an empty
     * result. The exchange answers through onMarLoginSuccess or onMarLoginFailed.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAuthSuccessEvent(AuthEvent event) {
        MarvelousAuthData authData = event.authData;
        if (authData.isEmpty()) {
            return;
        }
        marvelousPresenter.getBind(authData.accessToken, authData.idToken, nonce);
    }


    /**
     * 登录成功
     *
     * @param token 授权token
     * @param uid   用户openId
     */
    @Override
    public void onLoginSuccess(int loginType, String token, String uid, String extra) {
        // Called by the channel after login(loginType). It sends the channel token and uid
        // together with the held migration credential: marvelousUId and marvelousToken when both
        // are set, otherwise migrateIdToken.
        Log.e(TAG, "uid = " + uid);
        if (!marvelousUId.equals("") && !marvelousToken.equals("")) {
            presenter.migrateBind(loginType, token, uid, marvelousUId, marvelousToken, extra);
        } else {
            presenter.migrateBind(loginType, token, uid, migrateIdToken, extra);
        }
        progressDialogUtils.showProgressDialog(activity, activity.getString(RUtil.getString(activity, "logging_in")));

    }

    /**
     * 登录失败
     */
    @Override
    public void onLoginFailed(int loginType, int code, String message) {
        // Reports through callLoginFailed, which also logs out the channel, and then shows the
        // message.
        callLoginFailed(code, message);
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Button-to-login-type mapping passed to the channel: Google 1, Facebook 3, Twitter 5, Apple
     * 6.
     */
    @Override
    public void onGoogleLoginButtonClick() {
        login(1);
    }

    @Override
    public void onFacebookLoginButtonClick() {
        login(3);
    }

    @Override
    public void onYahooLoginButtonClick() {

    }

    @Override
    public void onTwitterLoginButtonClick() {
        login(5);
    }

    @Override
    public void onAppleLoginButtonClick() {
        login(6);
    }

    @Override
    public void onGuestLoginButtonClick() {
        guestLogin();
    }

    @Override
    public void onAppleGameCenterLoginButtonClick() {

    }

    /**
     * 迁移绑定成功
     */
    @Override
    public void onMigrateBindSuccess(MigrateBindResponse response) {
        // Closes the progress dialog shown by guestLogin or onLoginSuccess and closes both input
        // views, then shows the success dialog. The account fields below are set right after,
        // before the user can tap that dialog.
        progressDialogUtils.closeProgressDialog();
        if (bindAccountView != null) {
            bindAccountView.dismiss();
        }
        if (migrateLoginView != null) {
            migrateLoginView.dismiss();
        }
        showMigrateSuccessDialog();
        // Clearing the clipboard keeps the next migrate() from finding the code that was just
        // used.
        ClipboardUtils.getInstance(activity).clearClipboard();
        account.uid = response.uid;
        account.token = response.token;
        account.accountType = response.type;
        // response.type must be a decimal integer string, because parseInt throws
        // NumberFormatException otherwise.
        account.loginType = Integer.parseInt(response.type);
        // Clearing the credentials means a later migration starts with nothing held over from this
        // one.
        clearToken();
    }

    /**
     * 迁移绑定失败
     */
    @Override
    public void onMigrateBindFail(int code, String message) {
        // The migrate-login view stays open, so the user can retry with another channel.
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
        progressDialogUtils.closeProgressDialog();
        Log.e(TAG, "fail code =" + code);
        Log.e(TAG, "fail message =" + message);
    }


    @Override
    public void onCheckInputMigrateCodeSuccess(CheckMigrateCodeResponse response) {
        progressDialogUtils.closeProgressDialog();
        if (bindAccountView != null) {
            bindAccountView.dismiss();
        }
        migrateLogin(response);
    }

    @Override
    public void onCheckInputMigrateCodeFail(int code, String message) {
        // The code view stays open for another attempt.
        progressDialogUtils.closeProgressDialog();
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
    }


    @Override
    public void onCheckMigrateCodeSuccess(CheckMigrateCodeResponse response) {
        Log.i(TAG, "onCheckMigrateCodeSuccess");
        confirmMigrate(response);
    }

    @Override
    public void onCheckMigrateCodeFail(final int code, final String message) {
        Log.i(TAG, "onCheckMigrateCodeFail");
        // For codes 210, 211 and 212 the clipboard is cleared so the next migrate() does not
        // resend the same code. Other failures leave the code in place for a retry.
        if (code == 210 || code == 211 || code == 212) {
            ClipboardUtils.getInstance(activity).clearClipboard();
        }

        showMigrateFailDialog(code, message, new ViewOnClickListener() {
            @Override
            public void onClick() {
                callLoginFailed(code, message);
            }
        });
    }

    @Override
    public void onMarLoginSuccess(MarvelousUserData data) {
        Log.i(TAG, "marvelous login success");
        Log.i(TAG, "userId : " + data.uid);
        if (transMarUserView != null) {
            transMarUserView.dismiss();
        }
        marvelousUId = data.uid;
        marvelousToken = data.token;
        migrateLogin();
    }


    @Override
    public void onMarLoginFailed(final int code, final String message) {
        Log.i(TAG, "marvelous login fail");
        Log.i(TAG, message);
        // Clearing both fields makes the next bind fall back to migrateIdToken. Confirming the
        // dialog starts a new browser auth with a fresh nonce.
        marvelousUId = "";
        marvelousToken = "";
        if (transMarUserView != null) {
            transMarUserView.dismiss();
        }
        showMigrateFailDialog(code, message, new ViewOnClickListener() {
            @Override
            public void onClick() {
                marvelousGetBind(activity);
            }
        });
    }

}
