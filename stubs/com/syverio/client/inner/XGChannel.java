package com.syverio.client.inner;

import android.app.Activity;
import android.content.Intent;

import com.syverio.client.api.callback.ExitCallBack;
import com.syverio.client.api.callback.PayCallBack;
import com.syverio.client.api.callback.ShareCallBack;
import com.syverio.client.api.callback.UserCallBack;
import com.syverio.client.api.entity.PayInfo;
import com.syverio.client.api.entity.RoleInfo;
import com.syverio.client.api.entity.ShareInfo;

/**
 * Stand-in for the game SDK aggregator that channel plug-ins run in: the base of every channel plug-in. The
 * aggregator creates the channel, gives it the game's UserCallBack and calls onCreate; what a
 * channel leaves alone does nothing.
 */
public abstract class XGChannel {

    protected UserCallBack mUserCallBack;

    public void setUserCallBack(UserCallBack userCallBack) {
        mUserCallBack = userCallBack;
    }

    public abstract String getChannelId();

    public void onCreate(Activity activity) {
    }

    public void login(Activity activity, String extInfo) {
    }

    public void logout(Activity activity, String extInfo) {
    }

    public void switchAccount(Activity activity, String extInfo) {
    }

    public void openUserCenter(Activity activity, String extInfo) {
    }

    public void bindAccount(Activity activity, String extInfo) {
    }

    public void pay(Activity activity, PayInfo payInfo, PayCallBack payCallBack) {
    }

    public boolean share(Activity activity, ShareInfo shareInfo, ShareCallBack shareCallBack) {
        return false;
    }

    public boolean isMethodSupported(String methodName) {
        return false;
    }

    public void exit(Activity activity, ExitCallBack exitCallBack, String extra) {
    }

    public void onEnterGame(RoleInfo roleInfo) {
    }

    public void onRoleLevelup(RoleInfo roleInfo) {
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }

    public void onDestroy(Activity activity) {
    }

    public void releaseResource(Activity activity, String extra) {
    }
}
