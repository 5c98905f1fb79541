/*
 * Shows the login dialog, whose provider buttons are chosen and placed from the
 * ConfigData.loginType list. setLoginButton looks up each known provider name in that list and
 * uses its position to pick a numbered button slot. It then sets the slot's icon, makes it visible
 * and wires it to the matching LoginTypeListener method. Every button click, guest login included,
 * dismisses the dialog before calling the listener. The close button dismisses and reports a login
 * cancel through CallbackManager instead.
 */
package com.velberia.xgoversea.android.view;

import android.app.Activity;
import android.app.Dialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.velberia.xgoversea.android.listener.LoginTypeListener;
import com.velberia.xgoversea.android.manager.common.CallbackManager;
import com.velberia.xgoversea.android.manager.common.DataManager;
import com.velberia.xgoversea.android.network.entity.ConfigData;
import com.velberia.xgoversea.android.utils.RUtil;
import com.velberia.xgoversea.android.utils.ViewUtils;

import java.util.Arrays;
import java.util.List;

public class LoginView extends BaseView {

    private final String TAG = "LoginView";
    private ImageView googleButton;
    private ImageView facebookButton;
    private ImageView twitterButton;
    private ImageView yahooButton;
    private ImageView appleButton;
    private ImageView appleGameCenterButton;

    private TextView guestLoginButton;
    /**
     * Provider names in the order the config gives them; the index of a name decides which
     * numbered button slot shows it.
     */
    private List<String> loginList;
    private LoginTypeListener loginListener;

    private Dialog loginDialog;

    public LoginView(final Activity activity, ConfigData configData, LoginTypeListener loginListener)  {
        this.loginListener = loginListener;
        LayoutInflater inflater = LayoutInflater.from(activity);
        View view = inflater.inflate(RUtil.getLayout(activity, "oversea_login_view"), null);

        TextView tv_title = view.findViewById(RUtil.getId(activity, "ks_actionbar_title"));
        tv_title.setText(DataManager.getInstance().getString(activity, "title_Login"));

        // Assigned to the closeButton field inherited from BaseView.
        closeButton = view.findViewById(RUtil.getId(activity, "actionbar_right"));
        guestLoginButton = view.findViewById(RUtil.getId(activity, "bt_guest_login"));

        // Wraps the array as a fixed-size list with the same order, so indexOf can find each
        // provider's position.
        loginList = Arrays.asList(configData.loginType);

        // The buttons are set up before the dialog exists. Their handlers read loginDialog only
        // when clicked, and by then it has been assigned.
        setLoginButton(view, activity);

        loginDialog = new Dialog(activity, RUtil.getResIdentifier(activity, "overseaDialog", "style"));
        loginDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        loginDialog.setContentView(view);
        loginDialog.setCanceledOnTouchOutside(false);

        // The width is 450 dp converted to pixels, and the height wraps the shown buttons.
        WindowManager.LayoutParams layoutParams = loginDialog.getWindow().getAttributes();
        layoutParams.width = ViewUtils.dp2px(activity, 450);
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;

        // Closing without choosing reports the cancel through CallbackManager, not loginListener.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loginDialog.dismiss();
                CallbackManager.getInstance().onLoginCancel();
            }
        });
    }

    /**
     * Matching is exact and case-sensitive, for example "appleid" in lower case and "YahooJapan"
     * as one word. Names other than the six checked here are ignored and leave their slot as the
     * layout has it. A provider at position i uses the view with id "login_button" + i. For
     * loginType {"Facebook", "Google"}, Facebook fills login_button0 and Google fills
     * login_button1. indexOf returns the first match, so a name listed twice uses its first
     * position.
     */
    private void setLoginButton(View view, Activity activity) {
        if (loginList.indexOf("Google") != -1) {
            googleButton = view.findViewById(RUtil.getId(activity, "login_button" + loginList.indexOf("Google")));
            googleButton.setImageResource(RUtil.getDrawable(activity, "icon_google_button"));
            googleButton.setVisibility(View.VISIBLE);
            googleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loginDialog.dismiss();
                    loginListener.onGoogleLoginButtonClick();
                }
            });

        }
        if (loginList.indexOf("Facebook") != -1) {
            facebookButton = view.findViewById(RUtil.getId(activity, "login_button" + loginList.indexOf("Facebook")));
            facebookButton.setImageResource(RUtil.getDrawable(activity, "icon_facebook_button"));
            facebookButton.setVisibility(View.VISIBLE);
            facebookButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loginDialog.dismiss();
                    loginListener.onFacebookLoginButtonClick();
                }
            });

        }
        if (loginList.indexOf("Twitter") != -1) {
            Log.i("LOGINVIEW", "have twitter login");
            twitterButton = view.findViewById(RUtil.getId(activity, "login_button" + loginList.indexOf("Twitter")));
            twitterButton.setImageResource(RUtil.getDrawable(activity, "icon_twitter_button"));
            twitterButton.setVisibility(View.VISIBLE);
            twitterButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loginDialog.dismiss();
                    loginListener.onTwitterLoginButtonClick();
                }
            });
        }
        if (loginList.indexOf("YahooJapan") != -1) {
            yahooButton = view.findViewById(RUtil.getId(activity, "login_button" + loginList.indexOf("YahooJapan")));
            yahooButton.setImageResource(RUtil.getDrawable(activity, "icon_yahoo_button"));
            yahooButton.setVisibility(View.VISIBLE);
            yahooButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loginDialog.dismiss();
                    loginListener.onYahooLoginButtonClick();
                }
            });
        }
        if (loginList.indexOf("appleid") != -1) {
            appleButton = view.findViewById(RUtil.getId(activity, "login_button" + loginList.indexOf("appleid")));
            appleButton.setImageResource(RUtil.getDrawable(activity, "icon_apple_button"));
            appleButton.setVisibility(View.VISIBLE);
            appleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loginDialog.dismiss();
                    loginListener.onAppleLoginButtonClick();
                }
            });
        }
        if (loginList.indexOf("GameCenter") != -1) {
            appleGameCenterButton = view.findViewById(RUtil.getId(activity, "login_button" + loginList.indexOf("GameCenter")));
            appleGameCenterButton.setImageResource(RUtil.getDrawable(activity, "icon_gamecenter_button"));
            appleGameCenterButton.setVisibility(View.VISIBLE);
            appleGameCenterButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loginDialog.dismiss();
                    loginListener.onAppleGameCenterLoginButtonClick();
                }
            });
        }

        // The guest button is wired whether or not it appears in loginType, because it has its own
        // id rather than a numbered slot.
        guestLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loginDialog.dismiss();
                loginListener.onGuestLoginButtonClick();
            }
        });
    }


    /**
     * showMask and onDestroy only dismiss; show is the one call that checks isShowing first.
     */
    public void showMask(boolean isVisible) {
        loginDialog.dismiss();
    }

    public void show() {
        if (!loginDialog.isShowing()) {
            loginDialog.show();
        }
    }
    public void onDestroy(){
        loginDialog.dismiss();
    }
}
