/*
 * Connects the generic channel contract to the overseas SDK singleton. onCreate reads eight
 * settings from XGInfo, initializes the SDK, and registers one user listener. That listener turns
 * SDK events into calls on the inherited mUserCallBack with fixed codes: 200 for success, 1000 for
 * init failure, 1100 for login failure and 1200 for cancel. Login, logout, user-center and share
 * calls go straight to the same SDK instance, so their login and logout results reach
 * mUserCallBack only once onCreate has registered the listener. The only extra method advertised
 * is purchased, which forwards a JSON purchase event.
 */
package com.syverio.client.xgoversea.impl;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.facebook.share.Sharer;
import com.velberia.xgoversea.android.api.XGOverseaSDK;
import com.velberia.xgoversea.android.api.callback.ShareCallback;
import com.velberia.xgoversea.android.api.callback.UserCallback;
import com.velberia.xgoversea.android.api.entity.ShareDate;
import com.velberia.xgoversea.android.api.entity.ShareType;
import com.velberia.xgoversea.android.api.entity.UserData;
import com.syverio.client.api.callback.PayCallBack;
import com.syverio.client.api.callback.ShareCallBack;
import com.syverio.client.api.callback.XGGenericCallBack;
import com.syverio.client.api.entity.PayInfo;
import com.syverio.client.api.entity.ShareInfo;
import com.syverio.client.api.utils.XGChannelUtil;
import com.syverio.client.api.utils.XGInfo;
import com.syverio.client.api.utils.XGLog;
import com.syverio.client.core.service.AuthService;
import com.syverio.client.inner.XGChannel;

import org.json.JSONObject;

public class XGChannelImpl extends XGChannel{

    /**
     * Keys looked up in XGInfo during onCreate; their values are handed to the SDK init by
     * position.
     */
    public static final String KEY_APPID = "appId";
    public static final String KEY_APPKEY = "appKey";

    public static final String KEY_GOOGLECLIENTID = "googleClientId";
    public static final String KEY_MarClitentId = "marClientId";
    public static final String KEY_MarAPPId = "marAppId";
    public static final String KEY_MarAPPKey = "marAppKey";
    public static final String KEY_MarvelousUrl = "marvelousUrl";
    public static final String KEY_MarvelousServerUrl = "marveServerUrl";


    /**
     * This id is also used by the listener, both for the login-channel check and when building
     * auth info.
     */
    @Override
    public String getChannelId() {
        return "xgoversea";
    }

    @Override
    public void onCreate(Activity activity) {

        // The init call takes these values positionally, so reordering two of them would pass the
        // wrong setting without any error.
        String appId = XGInfo.getValue(KEY_APPID);
        String appKey = XGInfo.getValue(KEY_APPKEY);
        String googleClientId = XGInfo.getValue(KEY_GOOGLECLIENTID);
        String marAPPId = XGInfo.getValue(KEY_MarAPPId);
        String marAPPKey = XGInfo.getValue(KEY_MarAPPKey);
        String marClientId = XGInfo.getValue(KEY_MarClitentId);
        String marvelousUrl = XGInfo.getValue(KEY_MarvelousUrl);
        String marveServerUrl = XGInfo.getValue(KEY_MarvelousServerUrl);

        XGOverseaSDK.getInstance().init(activity, appId, appKey, googleClientId,
                marAPPId, marAPPKey, marClientId, marvelousUrl, marveServerUrl);

        XGOverseaSDK.getInstance().setUserCallback(new UserCallback() {
            @Override
            public void onInitSuccess() {
                // Init results are reported only when this channel is the configured login
                // channel, so other channels initialize silently.
                if (XGChannelUtil.isLoginChannel(getChannelId())) {
                    mUserCallBack.onInitSuccess(200, "Succes.", "");
                }
            }

            @Override
            public void onInitFailed() {
                if (XGChannelUtil.isLoginChannel(getChannelId())) {
                    mUserCallBack.onInitFail(1000, "", "");
                }
            }

            @Override
            public void onLoginSuccess(UserData userData) {
                // A null UserData is reported as a login failure with code 1100, since there is no
                // token or uid to build auth info from.
                if (userData != null) {
                    // Builds the auth payload from the channel id, the login plan id and the SDK
                    // token and uid; the last two fields are empty strings.
                    String data = AuthService.authInfo(getChannelId(),
                            XGChannelUtil.getLoginPlanId(),
                            userData.token, userData.uid,
                            "",
                            "");
                    mUserCallBack.onLoginSuccess(200, data);
                } else {
                    mUserCallBack.onLoginFail(1100, "login failed.", "Login successed, but response data is empty");
                }
            }

            @Override
            public void onLoginCancel() {
                mUserCallBack.onLoginCancel(1200, "logout cancel");
            }

            @Override
            public void onLoginFailed(int code, String msg) {
                // The SDK's own code and message go into the detail text, while the reported code
                // is always 1100.
                mUserCallBack.onLoginFail(1100, "login failed.", "code:" + code + " msg:" + msg);
            }

            @Override
            public void onLogoutFinish() {
                mUserCallBack.onLogoutFinish(200, "logout success.");
            }
        });
    }
    @Override
    public void onDestroy(Activity activity) {
        XGOverseaSDK.getInstance().onDestroy();
    }
    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        XGOverseaSDK.getInstance().onActivityResult(requestCode, resultCode, data);
    }
    @Override
    public void releaseResource(Activity activity, String param) {
        // Performs the same SDK teardown as onDestroy; the param argument is not read.
        XGOverseaSDK.getInstance().onDestroy();
    }

    @Override
    public boolean isMethodSupported(String methodName) {
        // Matches case-insensitively, so "Purchased" and "PURCHASED" both report support for the
        // public purchased method below.
        return "purchased".equalsIgnoreCase(methodName);
    }

    /**
     * Expects JSON with numItem, contentType, contentId, currency and valueToSum; for example
     * {"numItem":1,"contentType":"gem","contentId":7,"currency":"USD","valueToSum":0.99} becomes
     * purchased(3, 1, "gem", 7, "USD", 0.99).
     */
    public void purchased(String data, XGGenericCallBack callBack, String extData) {
        try {
            JSONObject payCallbackJson = new JSONObject(data);
            int numItems = payCallbackJson.getInt("numItem");
            String contentType = payCallbackJson.getString("contentType");
            int contentId = payCallbackJson.getInt("contentId");
            String currency = payCallbackJson.getString("currency");
            double valueToSum = payCallbackJson.getDouble("valueToSum");

            XGOverseaSDK.getInstance().purchased(3, numItems,
                    contentType, contentId, currency, valueToSum);
        } catch (Exception e) {
            // A missing key, a wrong type or bad JSON only prints a stack trace; no SDK call is
            // made and nothing is reported through callBack.
            e.printStackTrace();
        }

    }

    @Override
    public void login(Activity activity, String extInfo) {
        // extInfo picks the SDK entry point case-insensitively, and any other value such as ""
        // falls through to the standard login. extInfo must not be null, because equalsIgnoreCase
        // is called on it.
        if (extInfo.equalsIgnoreCase("oldUser")) {
            XGOverseaSDK.getInstance().transOldUser(activity);
        } else if (extInfo.equalsIgnoreCase("migrate")) {
            XGOverseaSDK.getInstance().migrate(activity);
        } else if (extInfo.equalsIgnoreCase("marUser")) {
            XGOverseaSDK.getInstance().transMarUser(activity);
        } else if (extInfo.equalsIgnoreCase("guest")) {
            XGOverseaSDK.getInstance().guestLogin();
        } else if (extInfo.equalsIgnoreCase("getBind")) {
            XGOverseaSDK.getInstance().getBind(activity);
        } else {
            XGOverseaSDK.getInstance().login(activity);
        }
    }

    @Override
    public void switchAccount(Activity activity, String extInfo) {
        // Switching accounts is only a logout here; no new login is started by this method.
        logout(activity, extInfo);
    }

    @Override
    public void logout(Activity activity, String extInfo) {
        XGOverseaSDK.getInstance().logout(activity);
    }

    @Override
    public void openUserCenter(Activity activity, String extInfo) {
        XGOverseaSDK.getInstance().openUserCenter(activity);
    }

    @Override
    public void bindAccount(Activity activity, String extInfo) {
        // Runs the base behaviour first, then opens the same SDK user center screen that
        // openUserCenter shows.
        super.bindAccount(activity, extInfo);
        XGOverseaSDK.getInstance().openUserCenter(activity);
    }

    @Override
    public void pay(Activity activity, PayInfo payInfo, PayCallBack callBack) {

    }

    @Override
    public boolean share(Activity activity, ShareInfo shareInfo, final ShareCallBack shareCallBack) {
        ShareDate shareDate = new ShareDate();
        shareDate.shareTitle = shareInfo.getShareTitle();
        shareDate.shareLinkUrl = shareInfo.getShareLinkUrl();
        ShareType shareType;
        // A null or empty picture path selects a link share; otherwise the file is decoded and a
        // photo share is sent.
        if (TextUtils.isEmpty(shareInfo.getSharePicturePath())) {
            shareType = ShareType.LINKURL;
        } else {
            shareType = ShareType.PHOTO;
            Bitmap bitmap = BitmapFactory.decodeFile(shareInfo.getSharePicturePath());
            // The log shows whether decoding returned null; the bitmap is assigned either way.
            XGLog.d("start to share localImage. bitmap is null : " + (bitmap == null));
            shareDate.shareBitmap = bitmap;
        }
        shareDate.shareType = shareType;
        XGOverseaSDK.getInstance().share(activity, 3, shareDate, new ShareCallback() {
            public void onShareSuccess(Sharer.Result result) {
                shareCallBack.onShareSuccess("success");
            }

            @Override
            public void onShareFail(int code, String msg) {
                shareCallBack.onShareFail("code:" + code + " message:" + msg);
            }
        });


        // Returns true as soon as the request is handed to the SDK; success or failure is reported
        // only through shareCallBack.
        return true;
    }

}
