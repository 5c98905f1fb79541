/*
 * Shows an account dialog with the user's uid, a button for each configured login type, and logout
 * and cancel-account buttons that ConfigData switches on or off. The constructor builds the view
 * and the Dialog once. Each show(AccountData) call refreshes the account text and the bind state
 * of some login buttons, then shows that same Dialog. Every button closes the dialog first; login
 * clicks then go to the LoginTypeListener, and logout and cancel clicks go to handlers supplied
 * later through setLogoutListener or setCancelAccountListener.
 */
package com.velberia.xgoversea.android.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.velberia.xgoversea.android.entity.AccountData;
import com.velberia.xgoversea.android.listener.LoginTypeListener;
import com.velberia.xgoversea.android.listener.ViewOnClickListener;
import com.velberia.xgoversea.android.manager.common.DataManager;
import com.velberia.xgoversea.android.network.entity.ConfigData;
import com.velberia.xgoversea.android.utils.RUtil;
import com.velberia.xgoversea.android.utils.ViewUtils;

import java.util.Arrays;
import java.util.List;

public class UserCenterView {

    private TextView logoutButton;
    private TextView cancelAccountButton;

    private ImageView closeButton;

    private Dialog userCenter;
    /**
     * Kept so show can look up drawables and strings after construction.
     */
    private Context context;
    private LoginTypeListener loginListener;
    private List<String> loginList;
    private TextView accountText;

    /**
     * Views are resolved by name, so oversea_user_center_view must contain ks_actionbar_title,
     * account_text, actionbar_right, cancel_account_button, logout_button and the login_buttonN
     * slots.
     */
    public UserCenterView(Activity context, ConfigData configData, LoginTypeListener listener) {
        this.context = context;
        this.loginListener = listener;
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(RUtil.getLayout(context, "oversea_user_center_view"), null);

        ((TextView) view.findViewById(RUtil.getId(context, "ks_actionbar_title")))
                .setText(DataManager.getInstance().getString(context, "title_userCenter"));
        accountText = view.findViewById(RUtil.getId(context, "account_text"));
        closeButton = view.findViewById(RUtil.getId(context, "actionbar_right"));
        cancelAccountButton = view.findViewById(RUtil.getId(context, "cancel_account_button"));
        logoutButton = view.findViewById(RUtil.getId(context, "logout_button"));
        loginList = Arrays.asList(configData.loginType);
        // Runs before userCenter is created; its handlers read userCenter only when clicked, which
        // happens after the constructor has finished.
        setLoginButton(view, context);

        // This only hides the button. When disableLogout is false, the logout button keeps its
        // layout visibility, while the cancel-account button below is set explicitly both ways.
        if (configData.disableLogout) {
          logoutButton.setVisibility(View.GONE);
        }

        if (configData.enableCancelAccount) {
            cancelAccountButton.setVisibility(View.VISIBLE);
        } else {
            cancelAccountButton.setVisibility(View.GONE);
        }

        // Reads userCenter only at click time; the Dialog is assigned a few lines below, before
        // any click can arrive.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                userCenter.dismiss();
            }
        });

        // Uses the default dialog theme for the context rather than a named style;
        // FEATURE_NO_TITLE is requested before setContentView, as Dialog requires.
        userCenter = new Dialog(context);
        userCenter.requestWindowFeature(Window.FEATURE_NO_TITLE);
        userCenter.setContentView(view);
        userCenter.setCanceledOnTouchOutside(false);
        WindowManager.LayoutParams lp = userCenter.getWindow().getAttributes();
        lp.width = ViewUtils.dp2px(context, 450);
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
    }

    /**
     * Set only by setLoginButton; of these, only Google, Facebook and Twitter are read again
     * later, in show.
     */
    private ImageView googleButton;
    private ImageView facebookButton;
    private ImageView twitterButton;
    private ImageView yahooButton;
    private ImageView appleButton;
    private ImageView appleGameCenterButton;

    /**
     * Type name at index N in loginList fills login_buttonN; for example, {"Google", "appleid"}
     * puts Google in login_button0 and Apple in login_button1. Each handler dismisses the user
     * center before calling the listener, and no guest option is offered here.
     */
    private void setLoginButton(View view, Activity context) {
        // indexOf finds only the first occurrence and matches exactly, so names must be spelled
        // and cased as written here.
        if (loginList.indexOf("Google") != -1) {
            googleButton = view
                    .findViewById(RUtil.getId(context, "login_button" + loginList.indexOf("Google")));
            googleButton.setImageResource(RUtil.getDrawable(context, "icon_google_button"));
            googleButton.setVisibility(View.VISIBLE);
            googleButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    userCenter.dismiss();
                    loginListener.onGoogleLoginButtonClick();
                }
            });
        }

        if (loginList.indexOf("Facebook") != -1) {
            facebookButton = view
                    .findViewById(RUtil.getId(context, "login_button" + loginList.indexOf("Facebook")));
            facebookButton.setImageResource(RUtil.getDrawable(context, "icon_facebook_button"));
            facebookButton.setVisibility(View.VISIBLE);
            facebookButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    userCenter.dismiss();
                    loginListener.onFacebookLoginButtonClick();
                }
            });
        }

        if (loginList.indexOf("Twitter") != -1) {
            twitterButton = view
                    .findViewById(RUtil.getId(context, "login_button" + loginList.indexOf("Twitter")));
            twitterButton.setImageResource(RUtil.getDrawable(context, "icon_twitter_button"));
            twitterButton.setVisibility(View.VISIBLE);
            twitterButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    userCenter.dismiss();
                    loginListener.onTwitterLoginButtonClick();
                }
            });
        }

        if (loginList.indexOf("YahooJapan") != -1) {
            yahooButton = view
                    .findViewById(RUtil.getId(context, "login_button" + loginList.indexOf("YahooJapan")));
            yahooButton.setImageResource(RUtil.getDrawable(context, "icon_yahoo_button"));
            yahooButton.setVisibility(View.VISIBLE);
            yahooButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    userCenter.dismiss();
                    loginListener.onYahooLoginButtonClick();
                }
            });
        }

        if (loginList.indexOf("appleid") != -1) {
            appleButton = view
                    .findViewById(RUtil.getId(context, "login_button" + loginList.indexOf("appleid")));
            appleButton.setImageResource(RUtil.getDrawable(context, "icon_apple_button"));
            appleButton.setVisibility(View.VISIBLE);
            appleButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    userCenter.dismiss();
                    loginListener.onAppleLoginButtonClick();
                }
            });
        }

        if (loginList.indexOf("GameCenter") != -1) {
            appleGameCenterButton = view
                    .findViewById(RUtil.getId(context, "login_button" + loginList.indexOf("GameCenter")));
            appleGameCenterButton.setImageResource(RUtil.getDrawable(context, "icon_gamecenter_button"));
            appleGameCenterButton.setVisibility(View.VISIBLE);

            appleGameCenterButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    userCenter.dismiss();
                    loginListener.onAppleGameCenterLoginButtonClick();
                }
            });
        }
    }

    /**
     * The logout button does nothing until this installs a handler, and a second call replaces the
     * first.
     */
    public void setLogoutListener(final ViewOnClickListener listener) {
        logoutButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                userCenter.dismiss();
                listener.onClick();
            }
        });
    }

    /**
     * Set even when the button is GONE, in which case it cannot be clicked.
     */
    public void setCancelAccountListener(final ViewOnClickListener listener) {
        cancelAccountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                userCenter.dismiss();
                listener.onClick();
            }
        });
    }

    /**
     * The same button instances are reused across calls, so each branch sets both the icon and the
     * enabled state. A bound provider gets its _disable icon and is disabled; an unbound one gets
     * the normal icon back and is re-enabled. An account bound only to Facebook shows Facebook
     * disabled, while Google and Twitter stay clickable.
     */
    public void show(AccountData account) {
        // buttons only exist for login types present in the config
        if (googleButton != null) {
            if (account.hasBindGoogle()) {
                googleButton.setImageResource(RUtil.getDrawable(context, "icon_google_button_disable"));
                googleButton.setEnabled(false);
            } else {
                googleButton.setImageResource(RUtil.getDrawable(context, "icon_google_button"));
                googleButton.setEnabled(true);
            }
        }

        if (facebookButton != null) {
            if (account.hasBindFacebook()) {
                facebookButton.setImageResource(RUtil.getDrawable(context, "icon_facebook_button_disable"));
                facebookButton.setEnabled(false);
            } else {
                facebookButton.setImageResource(RUtil.getDrawable(context, "icon_facebook_button"));
                facebookButton.setEnabled(true);
            }
        }

        // The Yahoo, Apple and Game Center buttons are not refreshed here; they keep the state
        // setLoginButton gave them.
        if (twitterButton != null) {
            if (account.hasBindTwitter()) {
                twitterButton.setImageResource(RUtil.getDrawable(context, "icon_twitter_button_disable"));
                twitterButton.setEnabled(false);
            } else {
                twitterButton.setImageResource(RUtil.getDrawable(context, "icon_twitter_button"));
                twitterButton.setEnabled(true);
            }
        }
        // The text is the label, two spaces, then the uid; a label "ID" and uid 1234 give "ID
        // 1234".
        accountText.setText(DataManager.getInstance().getString(context, "text_account") + "  "
                + account.uid);
        // Text and button state are updated before the dialog becomes visible.
        userCenter.show();
    }

    /**
     * Only closes the dialog; listeners and view references stay in place.
     */
    public void onDestroy() {
        userCenter.dismiss();
    }
}
