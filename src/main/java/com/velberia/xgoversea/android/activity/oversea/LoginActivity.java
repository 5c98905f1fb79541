/*
 * Login screen that shows one button per configured login type and starts the matching channel
 * login. onCreate reads the config's loginType array before initLayout, because setupLoginButtons,
 * run from initViews, uses it to decide which buttons appear and which slot each one takes.
 * Channel logins report back through this activity's LoginCallback methods, while type 6 takes a
 * separate path with its own listener that reports to SdkManager. Activity results are forwarded
 * to every registered channel.
 */
package com.velberia.xgoversea.android.activity.oversea;

import sdk.oversea.core.lib.channel.ActivityResultListener;
import sdk.oversea.core.lib.callback.LoginCallback;
import sdk.oversea.core.lib.callback.user.LoginListener;
import sdk.oversea.core.lib.manager.SdkManager;
import sdk.oversea.core.lib.manager.login.ChannelLoginHelper;
import sdk.oversea.core.lib.manager.login.ChannelLoginManager;
import sdk.oversea.core.lib.manager.login.ConfigManager;
import sdk.oversea.core.lib.tracking.EventTracker;
import sdk.oversea.core.lib.util.LogUtil;
import sdk.oversea.core.lib.util.ResourceUtil;
import sdk.oversea.core.lib.util.SdkLifecycle;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.velberia.xgoversea.android.activity.base.ActionBarActivity;
import com.velberia.xgoversea.android.network.entity.ConfigData;
import com.velberia.xgoversea.android.network.entity.UserResponse;

import java.util.Arrays;
import java.util.List;

/**
 * 登录入口
 */
public class LoginActivity extends ActionBarActivity implements LoginCallback {

    private ImageView googleButton;
    private ImageView facebookButton;
    private ImageView twitterButton;
    private ImageView yahooButton;
    private ImageView appleButton;
    private ImageView gameCenterButton;
    private ImageView passportButton;
    private TextView guestButton;
    private TextView tipsText;
    /**
     * Fixed-size list view of the config's loginType array; the index of an entry selects the
     * button slot it fills.
     */
    private List<String> loginTypes;
    private ConfigData configData;

    @Override
    public void initViews() {
        super.initViews();
        setupLoginButtons();
        tipsText = findViewById(ResourceUtil.getId(this,"tv_login_tips"));
        // A nonzero saved channel means there was an earlier login, and the tip names it using the
        // same numeric codes that startLogin receives (1, 3, 5, 6), plus 9 for guest. A nonzero
        // code outside the switch leaves the name empty but still shows the tip, and zero hides
        // the tip.
        if (ConfigManager.getInstance().getAccountInfo().channel != 0) {
            int channelType = ConfigManager.getInstance().getAccountInfo().channel;
            String channelString = "";
            switch (channelType) {
                case 1:
                    channelString = "Google";
                    break;
                case 3:
                    channelString = "Facebook";
                    break;
                case 5:
                    channelString = "Twitter";
                    break;
                case 6:
                    channelString = "Passport";
                    break;
                case 9:
                    channelString = getString(ResourceUtil.getStringId(this, "guest_login"));
                    break;
                default:
                    break;
            }
            tipsText.setText(String.format(getString(ResourceUtil.getStringId(this, "last_login_type"), channelString)));
        } else {
            tipsText.setVisibility(View.GONE);
        }
        // Hides the left image that super.initViews made visible, so this screen has no visible
        // target for the base finish-on-left-tap path.
        leftImage.setVisibility(View.GONE);
    }

    /**
     * Adds nothing to the base wiring; the login buttons get their own listeners in
     * setupLoginButtons.
     */
    @Override
    public void bindClickListeners() {
        super.bindClickListeners();
    }

    /**
     * For each known login type present in loginTypes, finds the view named login_button plus that
     * type's index, sets its icon, shows it and attaches a listener. Example: a loginType of
     * Facebook then Google puts Facebook in login_button0 and Google in login_button1. Slots with
     * no matching entry keep their layout state, and the fields for absent types stay null.
     */
    private void setupLoginButtons() {
        if (loginTypes.indexOf("Google") != -1) {
            googleButton = findViewById(ResourceUtil
                    .getId(this, "login_button" + loginTypes.indexOf("Google")));
            googleButton.setImageResource(ResourceUtil.getDrawableId(this, "icon_google_button"));
            googleButton.setVisibility(View.VISIBLE);
            googleButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    startLogin(1);
                }
            });
        }
        if (loginTypes.indexOf("Facebook") != -1) {
            facebookButton = findViewById(ResourceUtil.getId(this,
                    "login_button" + loginTypes.indexOf("Facebook")));
            facebookButton.setImageResource(ResourceUtil.getDrawableId(this, "icon_facebook_button"));
            facebookButton.setVisibility(View.VISIBLE);
            facebookButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    startLogin(3);
                }
            });
        }
        if (loginTypes.indexOf("Twitter") != -1) {
            Log.i("LOGINVIEW", "have twitter login");
            twitterButton = findViewById(ResourceUtil
                    .getId(this, "login_button" + loginTypes.indexOf("Twitter")));
            twitterButton.setImageResource(ResourceUtil.getDrawableId(this, "icon_twitter_button"));
            twitterButton.setVisibility(View.VISIBLE);
            twitterButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    startLogin(5);
                }
            });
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
                    startLogin(6);
                }
            });
        }
        // Unlike the channel buttons, the guest button is wired whatever loginTypes holds. Its
        // click finishes this screen, records the ksClickTrail event, and then starts guest login
        // through SdkManager.
        guestButton = findViewById(ResourceUtil.getId(this, "bt_guest_login"));
        guestButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                EventTracker.getInstance(LoginActivity.this).track("ksClickTrail");
                SdkManager.getInstance().loginAsGuest();
            }
        });
    }

    @Override
    public void onLoginSuccess(int channel, String account, String uid, String token) {
        SdkManager.getInstance().getAccountInfo().channel = channel;
        SdkManager.getInstance().getAccountInfo().account = account;
        SdkManager.getInstance().getLoginHandler().handleLoginSuccess(channel, account, uid, token, SdkManager.getInstance());
        SdkLifecycle.close();
    }

    /**
     * Every type except 6 goes through ChannelLoginManager.login with this activity as the
     * LoginCallback, so the result arrives in onLoginSuccess or onLoginFailed. Type 6 uses
     * loginPassport with an inline listener that reports straight to SdkManager and bypasses both
     * of those callbacks.
     */
    public void startLogin(int channelType) {
        // 6: Passport
        if (channelType != 6) {
            ChannelLoginManager.getInstance().login(LoginActivity.this, channelType, LoginActivity.this);
        } else {
            ChannelLoginManager.getInstance().loginPassport(LoginActivity.this, new LoginListener() {
                @Override
                public void onSuccess(UserResponse response) {
                    LogUtil.log(tag, "login success");
                    SdkManager.getInstance().onLoginSuccess(response, 6);
                }

                // Failure and error are handled the same way: both go to SdkManager.onLoginFailed
                // with a null third argument.
                @Override
                public void onFailed(int code, String msg) {
                    SdkManager.getInstance().onLoginFailed(code, msg, null);
                }

                @Override
                public void onError(int code, String msg) {
                    SdkManager.getInstance().onLoginFailed(code, msg, null);
                }
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are not filtered by request code here; every channel held by ChannelLoginManager
        // receives each one.
        for (ActivityResultListener activityResult : ChannelLoginManager
                .getInstance().getChannels().values()) {
            activityResult.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(View v) {
        // The base handler runs first, so a right-image tap still closes through SdkLifecycle
        // before the help is shown.
        super.onClick(v);
        if (v.getId() == rightImage.getId()) {
            ChannelLoginHelper.getInstance().showHelp();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The config must be read before initLayout, since initViews and setupLoginButtons read
        // loginTypes; a null loginType array would make Arrays.asList throw.
        configData = SdkManager.getInstance().getConfigData();
        loginTypes = Arrays.asList(configData.loginType);
        initLayout(ResourceUtil.getLayoutId(this, "oversea_login_view"), ConfigManager.getInstance().getString("title_Login"));
        EventTracker.getInstance(this).track("ksOpenLoginPage");
    }

    @Override
    public void onLoginFailed(int channelType, int code, String msg) {
        // The channel type is not used. This activity is unregistered from ChannelLoginManager,
        // and then the code and message are passed on to ChannelLoginHelper.
        Log.i(tag, "onLoginFailed , channel msg is " + msg);
        ChannelLoginManager.getInstance().unregister(LoginActivity.this);
        ChannelLoginHelper.getInstance().notifyLoginFailed(code, msg);
    }
}
