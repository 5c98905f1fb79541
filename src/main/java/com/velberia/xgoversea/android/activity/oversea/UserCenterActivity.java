/*
 * Account-linking screen that shows one button per configured login type, greys out and disables
 * the ones already bound, and binds the current account to the chosen channel. onCreate captures
 * the current AccountInfo as bindAccount, initialises AccountManager with this activity, and reads
 * the config before building the layout, since initViews needs configData and loginTypes.
 * Successful binds end in onBindSuccess, which stores the account, shows a toast, broadcasts if
 * opened from payment and closes. Account cancellation goes through a confirm dialog and
 * UnbindManager, and logout goes through UserCenterManager.
 */
package com.velberia.xgoversea.android.activity.oversea;

import sdk.oversea.core.lib.model.AccountInfo;
import sdk.oversea.core.lib.channel.ActivityResultListener;
import sdk.oversea.core.lib.callback.ConfirmListener;
import sdk.oversea.core.lib.callback.UserCenterCallback;
import sdk.oversea.core.lib.callback.UserCenterListener;
import sdk.oversea.core.lib.callback.user.LoginListener;
import sdk.oversea.core.lib.manager.AccountManager;
import sdk.oversea.core.lib.manager.UserCenterManager;
import sdk.oversea.core.lib.manager.login.ChannelLoginHelper;
import sdk.oversea.core.lib.manager.login.ChannelLoginManager;
import sdk.oversea.core.lib.manager.login.ConfigManager;
import sdk.oversea.core.lib.service.UnbindManager;
import sdk.oversea.core.lib.util.LogUtil;
import sdk.oversea.core.lib.util.ResourceUtil;
import sdk.oversea.core.lib.util.SdkLifecycle;
import sdk.oversea.core.lib.util.ToastUtil;
import sdk.oversea.core.lib.widget.ConfirmDialog;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.velberia.xgoversea.android.activity.base.ActionBarActivity;
import com.velberia.xgoversea.android.network.entity.ConfigData;
import com.velberia.xgoversea.android.network.entity.UserResponse;

import java.util.Arrays;
import java.util.List;

/**
 * 管理社交账号
 */
public class UserCenterActivity extends ActionBarActivity implements UserCenterListener,UserCenterCallback {

    private TextView accountText;
    private TextView cancelAccountButton;
    private TextView logoutButton;

    private ImageView googleButton;
    private ImageView facebookButton;
    private ImageView twitterButton;
    private ImageView yahooButton;
    private ImageView appleButton;
    private ImageView gameCenterButton;
    private ImageView passportButton;

    /**
     * Fixed-size list view of the config's loginType array; the index of an entry picks which
     * login_button slot shows that type.
     */
    private List<String> loginTypes;
    private ConfigData configData;
    /**
     * Initialised in onCreate with ChannelLoginManager and this activity; it performs the bind
     * calls for types 1, 3 and 5.
     */
    private AccountManager accountManager;

    @Override
    public void onBindSuccess(AccountInfo accountInfo) {
        ConfigManager.getInstance().setAccountInfo(accountInfo);
        ToastUtil.showToast(this, ConfigManager.getInstance().getString("bind_success"));
        if (bindFromPay) {
            Intent intent = new Intent();
            intent.setAction("xg.bind.success.action");
            sendBroadcast(intent);
        }
        SdkLifecycle.close();
    }

    /**
     * Account read from ConfigManager in onCreate and passed to every bind call; the type-6 path
     * writes uid, token and type into this object before reporting success.
     */
    private AccountInfo bindAccount;
    /**
     * Read from the bindAccountByPay intent extra, which defaults to false; it decides whether
     * onBindSuccess broadcasts.
     */
    private boolean bindFromPay;

    @Override
    public void initViews() {
        super.initViews();
        accountText = findViewById(ResourceUtil.getId(this, "account_text"));
        cancelAccountButton = findViewById(ResourceUtil.getId(this, "cancel_account_button"));
        logoutButton = findViewById(ResourceUtil.getId(this, "logout_button"));
        // Hides the left image that super.initViews made visible, so the base finish-on-left-tap
        // path has no visible target.
        leftImage.setVisibility(View.GONE);
        // Logout is hidden only when disableLogout is set. Cancel-account is shown only when
        // enableCancelAccount is set and hidden otherwise.
        if (configData.disableLogout) {
            logoutButton.setVisibility(View.GONE);
        }
        if (configData.enableCancelAccount) {
            cancelAccountButton.setVisibility(View.VISIBLE);
        } else {
            cancelAccountButton.setVisibility(View.GONE);
        }
        // The button states and the uid shown come from ConfigManager's account as it is read at
        // this point.
        updateBindButtons(ConfigManager.getInstance().getAccountInfo());
    }

    @Override
    public void bindClickListeners() {
        super.bindClickListeners();
        // Both buttons route to this activity's onClick, which tells them apart by view id.
        cancelAccountButton.setOnClickListener(this);
        logoutButton.setOnClickListener(this);
    }

    /**
     * All four texts come from ConfigManager keys. Only confirmation acts: it unbinds using the
     * uid and token of ConfigManager's current account, and this activity receives the outcome. No
     * listener is set for cancelling.
     */
    public void showCancelAccountDialog() {
        String title = ConfigManager.getInstance().getString("title_inactiveAccount");
        String msg = ConfigManager.getInstance().getString("title_inactiveAccountExplain");
        String cancelText = ConfigManager.getInstance().getString("btn_cancel");
        String confirmText = ConfigManager.getInstance().getString("btn_confirm");
        ConfirmDialog dialog = new ConfirmDialog(this);
        dialog.setListener(new ConfirmListener() {
            @Override
            public void onConfirm() {
                AccountInfo info = ConfigManager.getInstance().getAccountInfo();
                UnbindManager.getInstance().unbind(info.uid, info.token, UserCenterActivity.this);
            }
        });

        dialog.show(title, msg, cancelText, confirmText);
    }

    @Override
    public void onUnbindSuccess(AccountInfo info) {
        ConfigManager.getInstance().setAccountInfo(info);
        ChannelLoginHelper.getInstance().refresh();
    }

    @Override
    public void onUnbindFailed(int code, String msg) {
        ToastUtil.showError(this, msg);
    }

    @Override
    public void onCancelAccountSuccess(int code, String msg) {
        LogUtil.log(tag, "Cancel Account success.");
        UserCenterManager.getInstance().exitAccount();
    }

    @Override
    public void onCancelAccountFailed(int code, String msg) {
        ToastUtil.showError(this, msg);
    }

    @Override
    public void onLogout() {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result goes unfiltered to every channel registered with ChannelLoginManager.
        super.onActivityResult(requestCode, resultCode, data);
        for (ActivityResultListener activityResult : ChannelLoginManager
                .getInstance().getChannels().values()) {
            activityResult.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(View v) {
        // The base handling runs first, so the right image still closes through SdkLifecycle; the
        // ids compared below belong to the buttons wired in bindClickListeners.
        super.onClick(v);
        int id = v.getId();
        if (id == cancelAccountButton.getId()) {
            showCancelAccountDialog();
        } else if (id == logoutButton.getId()) {
            UserCenterManager.getInstance().logout(this);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // bindAccount and accountManager are set before initLayout, because initViews builds
        // buttons whose clicks use them. configData must also be ready, because initViews reads
        // it.
        bindAccount = ConfigManager.getInstance().getAccountInfo();
        accountManager = AccountManager.getInstance();
        accountManager.init(this, ChannelLoginManager.getInstance(), this);

        configData = UserCenterManager.getInstance().getConfigData();
        loginTypes = Arrays.asList(configData.loginType);
        initLayout(ResourceUtil.getLayoutId(this, "oversea_user_center_view"), ConfigManager.getInstance().getString("title_connect_account"));
        // The extra is read after the layout is built, since it is only needed later, when a bind
        // succeeds.
        bindFromPay = getIntent().getBooleanExtra("bindAccountByPay", false);
    }

    /**
     * Maps the numeric type from a button to its bind call. Types 1, 3 and 5 go to AccountManager
     * with bindAccount, type 6 goes to ChannelLoginManager.bindPassport with an inline listener,
     * and any other value does nothing.
     */
    public void onBindTypeSelected(int type) {
        switch (type) {
            case 1:
                accountManager.bindGoogle(bindAccount);
                break;
            case 3:
                accountManager.bindFacebook(bindAccount);
                break;
            case 5:
                accountManager.bindTwitter(bindAccount);
                break;
            case 6:
                ChannelLoginManager.getInstance().bindPassport(UserCenterActivity.this, new LoginListener() {
                    @Override
                    public void onSuccess(UserResponse response) {
                        LogUtil.log(tag, "on Bind success");
                        // Writes the response's uid, token and type into bindAccount, then reuses
                        // onBindSuccess for storing, the toast, the optional broadcast and
                        // closing.
                        bindAccount.uid = response.uid;
                        bindAccount.token = response.token;
                        bindAccount.type = response.type;
                        onBindSuccess(bindAccount);
                    }

                    @Override
                    public void onFailed(int code, String msg) {
                        ToastUtil.showError(UserCenterActivity.this, msg);
                    }

                    @Override
                    public void onError(int code, String msg) {
                        ToastUtil.showError(UserCenterActivity.this, msg);
                    }
                });
                break;
            default:
                break;
        }
    }

    /**
     * Uses the same slot scheme as the login screen: each known type present in loginTypes fills
     * login_button plus its index, so a loginType of Passport then Google puts Passport in
     * login_button0. Types 1, 3, 5 and 6 then check the account, and a bound one gets the disable
     * icon and setEnabled(false), so its bind listener no longer fires. Finally the account text
     * shows text_account, two spaces and the uid.
     */
    private void updateBindButtons(AccountInfo accountInfo) {
        if (loginTypes.indexOf("Google") != -1) {
            googleButton = findViewById(ResourceUtil
                    .getId(this, "login_button" + loginTypes.indexOf("Google")));
            googleButton.setImageResource(ResourceUtil.getDrawableId(this, "icon_google_button"));
            googleButton.setVisibility(View.VISIBLE);
            googleButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    onBindTypeSelected(1);
                }
            });
            if (accountInfo.isGoogleBound()) {
                googleButton.setImageResource(ResourceUtil.getDrawableId(this, "icon_google_button_disable"));
                googleButton.setEnabled(false);
            }

        }
        if (loginTypes.indexOf("Facebook") != -1) {
            facebookButton = findViewById(ResourceUtil.getId(this,
                    "login_button" + loginTypes.indexOf("Facebook")));
            facebookButton.setImageResource(ResourceUtil.getDrawableId(this, "icon_facebook_button"));
            facebookButton.setVisibility(View.VISIBLE);
            facebookButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    onBindTypeSelected(3);
                }
            });
            if (accountInfo.isFacebookBound()) {
                facebookButton.setImageResource(ResourceUtil.getDrawableId(this, "icon_facebook_button_disable"));
                facebookButton.setEnabled(false);
            }
        }
        if (loginTypes.indexOf("Twitter") != -1) {
            twitterButton = findViewById(ResourceUtil
                    .getId(this, "login_button" + loginTypes.indexOf("Twitter")));
            twitterButton.setImageResource(ResourceUtil.getDrawableId(this, "icon_twitter_button"));
            twitterButton.setVisibility(View.VISIBLE);
            twitterButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    onBindTypeSelected(5);
                }
            });
            if (accountInfo.isTwitterBound()) {
                twitterButton.setImageResource(ResourceUtil.getDrawableId(this, "icon_twitter_button_disable"));
                twitterButton.setEnabled(false);
            }
        }
        if (loginTypes.indexOf("YahooJapan") != -1) {
            yahooButton = findViewById(ResourceUtil
                    .getId(this, "login_button" + loginTypes.indexOf("YahooJapan")));
            yahooButton.setImageResource(ResourceUtil.getDrawableId(this, "icon_yahoo_button"));
            yahooButton.setVisibility(View.VISIBLE);
            yahooButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                }
            });
        }
        if (loginTypes.indexOf("appleid") != -1) {
            appleButton = findViewById(ResourceUtil
                    .getId(this, "login_button" + loginTypes.indexOf("appleid")));
            appleButton.setImageResource(ResourceUtil.getDrawableId(this, "icon_apple_button"));
            appleButton.setVisibility(View.VISIBLE);
            appleButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                }
            });
        }
        if (loginTypes.indexOf("GameCenter") != -1) {
            gameCenterButton = findViewById(ResourceUtil
                    .getId(this, "login_button" + loginTypes.indexOf("GameCenter")));
            gameCenterButton.setImageResource(ResourceUtil.getDrawableId(this, "icon_gamecenter_button"));
            gameCenterButton.setVisibility(View.VISIBLE);
            gameCenterButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                }
            });
        }
        if (loginTypes.indexOf("Passport") != -1) {
            passportButton = findViewById(ResourceUtil
                    .getId(this, "login_button" + loginTypes.indexOf("Passport")));
            passportButton.setImageResource(ResourceUtil.getDrawableId(this, "icon_passport_button"));
            passportButton.setVisibility(View.VISIBLE);
            passportButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBindTypeSelected(6);
                }
            });
            if (accountInfo.isPassportBound()) {
                passportButton.setImageResource(ResourceUtil.getDrawableId(this, "icon_passport_button_disable"));
                passportButton.setEnabled(false);
            }
        }
        accountText.setText(ConfigManager.getInstance().getString("text_account") + "  " + accountInfo.uid);
    }
}
