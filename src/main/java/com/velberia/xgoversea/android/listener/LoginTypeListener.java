/*
 * Receives the login-option clicks from the login view; LoginManager maps each click to a channel
 * login or a guest login.
 */
package com.velberia.xgoversea.android.listener;

/**
 * description: 接收LoginView里账号登录方式点击
 */

public interface LoginTypeListener {

    void onGoogleLoginButtonClick();

    void onFacebookLoginButtonClick();

    void onTwitterLoginButtonClick();

    void onGuestLoginButtonClick();

    void onAppleLoginButtonClick();

    void onAppleGameCenterLoginButtonClick();

    void onYahooLoginButtonClick();
}
