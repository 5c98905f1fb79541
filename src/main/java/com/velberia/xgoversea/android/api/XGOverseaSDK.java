/*
 * Acts as the single facade the game calls. setUserCallback hands the callback to CallbackManager,
 * and init stores the app and Marvelous settings in DataManager before starting SDKManager. Every
 * other method forwards its arguments unchanged to the SDKManager singleton. DataManager has to
 * hold these settings before RetrofitManager builds a request, since RetrofitManager reads its
 * base URLs from there.
 */
package com.velberia.xgoversea.android.api;

import android.app.Activity;
import android.content.Intent;

import com.velberia.xgoversea.android.api.callback.ShareCallback;
import com.velberia.xgoversea.android.api.callback.UserCallback;
import com.velberia.xgoversea.android.api.entity.ShareDate;
import com.velberia.xgoversea.android.manager.SDKManager;
import com.velberia.xgoversea.android.manager.common.CallbackManager;
import com.velberia.xgoversea.android.manager.common.DataManager;
import com.velberia.xgoversea.android.utils.OverseaLog;

/**
 * The SDK's entry for the game: init with the app's settings, set the UserCallback, then log in,
 * out, open the user center, share and report purchases.
 */
public class XGOverseaSDK {
    /**
     * Created lazily by getInstance; the lock is taken only while it is still null.
     */
    private static XGOverseaSDK instance;

    private XGOverseaSDK() {
    }

    public static XGOverseaSDK getInstance() {
        // The second null check inside the lock stops two threads that both saw null from creating
        // two instances.
        if (instance == null) {
            synchronized (XGOverseaSDK.class) {
                if (instance == null) {
                    instance = new XGOverseaSDK();
                }
            }
        }
        return instance;
    }

    /**
     * The settings go to DataManager, then the config is fetched from the server; the result
     * reaches the UserCallback as onInitSuccess or onInitFailed.
     */
    public void init(Activity activity, String appId, String appKey, String googleClientId,
                     String marAppId, String marAppKey, String marClientId,
                     String marvelousUrl, String marServerUrl) {
        try {
            DataManager.getInstance().init(activity, appId, appKey, googleClientId);
        } catch (Exception e) {
            // A failing DataManager.init ends init here: onInitFailed is reported, and init
            // returns without storing the Marvelous settings or starting SDKManager.
            OverseaLog.e("XGOverseaSDK", "Init failure, the sdk_env meta-data is unreadable.", e);
            CallbackManager.getInstance().onInitFailed();
            return;
        }
        // Reached only after the base init succeeded; the Marvelous values are stored as given,
        // with no checks in this class.
        DataManager.getInstance().marvelousInit(marAppId, marAppKey, marClientId, marvelousUrl, marServerUrl);
        // Runs last, after both DataManager calls have stored their settings.
        SDKManager.getInstance().init(activity);
    }

    public void setUserCallback(UserCallback userCallback) {
        CallbackManager.getInstance().setUserCallback(userCallback);
    }

    public void login(Activity activity) {
        SDKManager.getInstance().login(activity);
    }

    public void guestLogin() {
        SDKManager.getInstance().loginByGuest();
    }

    public void getBind(Activity activity) {
        SDKManager.getInstance().getBind(activity);
    }

    public void transOldUser(Activity activity) {
        SDKManager.getInstance().transOldUser();
    }

    public void migrate(Activity activity) {
        SDKManager.getInstance().migrate();
    }

    public void transMarUser(Activity activity) {
        SDKManager.getInstance().transMarUser();
    }

    public void logout(Activity activity) {
        SDKManager.getInstance().logout();
    }

    public void openUserCenter(Activity activity) {
        SDKManager.getInstance().openUserCenter();
    }

    /**
     * loginType is passed through untouched; this class attaches no meaning to it.
     */
    public void share(Activity activity, int loginType, ShareDate shareDate, ShareCallback shareCallback) {
        SDKManager.getInstance().share(activity, loginType, shareDate, shareCallback);
    }

    public void purchased(int loginType, int numItems, String contentType, int contentId,
                          String currency, double valueToSum) {
        SDKManager.getInstance().purchased(loginType, numItems, contentType, contentId, currency, valueToSum);
    }

    /**
     * The host activity's result is forwarded as is, with no filtering by request code here.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        SDKManager.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    public void onDestroy() {
        SDKManager.getInstance().onDestroy();
    }
}
