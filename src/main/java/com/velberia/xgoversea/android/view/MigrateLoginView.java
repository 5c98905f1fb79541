/*
 * Builds a titled dialog with one button per login type named in ConfigData.loginType, an optional
 * guest button and a back button. The constructor inflates the layout, decides on the guest
 * button, fills the numbered login slots through setLoginButton, then wraps the view in a Dialog
 * that show and dismiss reuse. Login and guest clicks go straight to the LoginTypeListener given
 * at construction. The back button does nothing until setBackButtonClicked is called, and
 * haveMigrateIdToken and haveNoMigrateIdToken switch its visibility.
 */
package com.velberia.xgoversea.android.view;

import android.app.Activity;
import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velberia.xgoversea.android.listener.LoginTypeListener;
import com.velberia.xgoversea.android.listener.ViewOnClickListener;
import com.velberia.xgoversea.android.manager.common.DataManager;
import com.velberia.xgoversea.android.network.entity.ConfigData;
import com.velberia.xgoversea.android.utils.RUtil;
import com.velberia.xgoversea.android.utils.ViewUtils;

import java.util.Arrays;
import java.util.List;

public class MigrateLoginView extends BaseView {

    private Dialog loginDialog;
    /**
     * Row that gets 30 dp of extra bottom padding when the guest button is hidden.
     */
    private LinearLayout ll_login_3;
    private ImageView backButton;

    private ImageView googleButton;
    private ImageView facebookButton;
    private ImageView twitterButton;
    private ImageView yahooButton;
    private ImageView appleButton;
    private TextView guestLoginButton;
    private ImageView appleGameCenterButton;

    private LoginTypeListener loginListener;
    /**
     * Login type names in config order; a name's position picks which numbered layout slot it
     * fills.
     */
    private List<String> loginList;

    /**
     * Views are looked up by name through RUtil, so oversea_migrate_login_view must contain
     * ks_actionbar_title, actionbar_right, login_ll_3, ks_actionbar_left_img, bt_guest_login and
     * enough login_buttonN slots for every configured type.
     */
    public MigrateLoginView(Activity context, ConfigData configData, LoginTypeListener listener) {
        this.loginListener = listener;
        LayoutInflater inflater = LayoutInflater.from(context);
        View dialogView = inflater.inflate(RUtil.getLayout(context, "oversea_migrate_login_view"),null);

        ((TextView) dialogView.findViewById(RUtil.getId(context, "ks_actionbar_title"))).setText(DataManager.getInstance().getString(context, "migrate_bind"));
        // closeButton is not declared in this class; it is assigned here for BaseView, and no
        // listener is attached to it in this class.
        closeButton = dialogView.findViewById(RUtil.getId(context, "actionbar_right"));
        ll_login_3 = dialogView.findViewById(RUtil.getId(context, "login_ll_3"));
        backButton = dialogView.findViewById(RUtil.getId(context, "ks_actionbar_left_img"));
        guestLoginButton = dialogView.findViewById(RUtil.getId(context, "bt_guest_login"));
        // GONE removes the guest button from the layout rather than leaving an empty gap, and the
        // padding is converted with ViewUtils.dp2px for the current context.
        if (!configData.enableMigrateAsGuest) {
            guestLoginButton.setVisibility(View.GONE);
             ll_login_3.setPadding(0,0,0, ViewUtils.dp2px(context,30));
        }

        loginList = Arrays.asList(configData.loginType);
        // Must run after loginList and guestLoginButton are set, because setLoginButton reads
        // both.
        setLoginButton(dialogView, context);

        // Uses the overseaDialog style found by name; FEATURE_NO_TITLE has to be requested before
        // setContentView, as Dialog requires.
        loginDialog = new Dialog(context, RUtil.getResIdentifier(context,"overseaDialog", "style"));
        loginDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        loginDialog.setContentView(dialogView);
        loginDialog.setCanceledOnTouchOutside(false);
        WindowManager.LayoutParams layoutParams = loginDialog.getWindow().getAttributes();
        layoutParams.width = ViewUtils.dp2px(context, 450);
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
    }

    /**
     * Hides the back button; haveNoMigrateIdToken shows it again.
     */
    public void haveMigrateIdToken() {
        backButton.setVisibility(View.GONE);
    }

    public void haveNoMigrateIdToken() {
        backButton.setVisibility(View.VISIBLE);
    }

    /**
     * Maps each recognized type name to the slot login_buttonN, where N is the name's index in
     * loginList, then sets its icon, makes it visible and forwards clicks to the matching listener
     * method. For loginType {"Facebook", "Google"}, Facebook fills login_button0 and Google fills
     * login_button1. Unrecognized names leave their slot as the layout defines it.
     */
    private void setLoginButton(View dialogView, Activity context) {
        // indexOf finds only the first match and compares exactly, so a name listed twice fills
        // one slot, and spelling and case must match the names used here.
        if (loginList.indexOf("Google") != -1) {
            googleButton = dialogView
                    .findViewById(RUtil.getId(context, "login_button" + loginList.indexOf("Google")));
            googleButton.setImageResource(RUtil.getDrawable(context, "icon_google_button"));
            googleButton.setVisibility(View.VISIBLE);
            googleButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    loginListener.onGoogleLoginButtonClick();
                }
            });
        }

        if (loginList.indexOf("Facebook") != -1) {
            facebookButton = dialogView
                    .findViewById(RUtil.getId(context, "login_button" + loginList.indexOf("Facebook")));
            facebookButton.setImageResource(RUtil.getDrawable(context, "icon_facebook_button"));
            facebookButton.setVisibility(View.VISIBLE);
            facebookButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    loginListener.onFacebookLoginButtonClick();
                }
            });
        }

        if (loginList.indexOf("Twitter") != -1) {
            twitterButton = dialogView
                    .findViewById(RUtil.getId(context, "login_button" + loginList.indexOf("Twitter")));
            twitterButton.setImageResource(RUtil.getDrawable(context, "icon_twitter_button"));
            twitterButton.setVisibility(View.VISIBLE);
            twitterButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    loginListener.onTwitterLoginButtonClick();
                }
            });
        }

        if (loginList.indexOf("YahooJapan") != -1) {
            yahooButton = dialogView
                    .findViewById(RUtil.getId(context, "login_button" + loginList.indexOf("YahooJapan")));
            yahooButton.setImageResource(RUtil.getDrawable(context, "icon_yahoo_button"));
            yahooButton.setVisibility(View.VISIBLE);
            yahooButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    loginListener.onYahooLoginButtonClick();
                }
            });
        }

        // Apple is matched by the lowercase name "appleid", unlike the capitalized names around
        // it.
        if (loginList.indexOf("appleid") != -1) {
            appleButton = dialogView
                    .findViewById(RUtil.getId(context, "login_button" + loginList.indexOf("appleid")));
            appleButton.setImageResource(RUtil.getDrawable(context, "icon_apple_button"));
            appleButton.setVisibility(View.VISIBLE);

            appleButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    loginListener.onAppleLoginButtonClick();
                }
            });
        }

        if (loginList.indexOf("GameCenter") != -1) {
            appleGameCenterButton = dialogView
                    .findViewById(RUtil.getId(context, "login_button" + loginList.indexOf("GameCenter")));
            appleGameCenterButton.setImageResource(RUtil.getDrawable(context, "icon_gamecenter_button"));
            appleGameCenterButton.setVisibility(View.VISIBLE);

            appleGameCenterButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    loginListener.onAppleGameCenterLoginButtonClick();
                }
            });
        }
        // Attached even when the constructor hid the button; a GONE view receives no clicks.
        guestLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loginListener.onGuestLoginButtonClick();
            }
        });
    }

    /**
     * Each call replaces the previous handler.
     */
    public void setBackButtonClicked(final ViewOnClickListener listener) {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog closes before the caller's listener runs.
                loginDialog.dismiss();
                listener.onClick();
            }
        });
    }

    @Override
    public void show() {
        // A call while the dialog is already on screen has no effect.
        if (! loginDialog.isShowing()) {
            loginDialog.show();
        }
    }

    @Override
    public void dismiss() {
        loginDialog.dismiss();
    }
}
