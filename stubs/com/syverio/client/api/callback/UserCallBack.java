package com.syverio.client.api.callback;

/**
 * Stand-in for the game SDK aggregator that channel plug-ins run in: the game's account callback, held by
 * each channel as mUserCallBack.
 */
public interface UserCallBack {

    void onInitSuccess(int code, String msg, String extra);

    void onInitFail(int code, String msg, String extra);

    void onLoginSuccess(int code, String data);

    void onLoginFail(int code, String msg, String detail);

    void onLoginCancel(int code, String msg);

    void onLogoutFinish(int code, String msg);
}
