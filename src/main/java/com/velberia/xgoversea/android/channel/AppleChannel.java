/*
 * Starts the sign-in activity for a result and turns the returned "code" and "id_token" extras
 * into a login callback. login stores the callback, and onActivityResult uses it later, so the
 * host activity must forward its results to this instance. logout, share and purchased do nothing.
 */
package com.velberia.xgoversea.android.channel;

import android.app.Activity;
import android.content.Intent;

import com.velberia.xgoversea.android.activity.AppleSignInActivity;
import com.velberia.xgoversea.android.api.callback.ShareCallback;
import com.velberia.xgoversea.android.api.entity.ShareDate;
import com.velberia.xgoversea.android.listener.OverseaCallback;

public class AppleChannel implements OverseaChannel{

    /**
     * Request code passed to startActivityForResult and checked again in onActivityResult, so that
     * only the result of this sign-in activity is handled.
     */
    private final int APPLE_SIGN_IN = 10010;

    private OverseaCallback.Login mLoginCallback;

    @Override
    public void login(Activity activity, OverseaCallback.Login loginCallback) {
        // The callback is kept in a field because the outcome arrives later through
        // onActivityResult; a second login before that result replaces the first caller's
        // callback.
        mLoginCallback = loginCallback;
        Intent intent = new Intent(activity, AppleSignInActivity.class);
        activity.startActivityForResult(intent, APPLE_SIGN_IN);
    }

    @Override
    public void logout(Activity activity) {

    }

    @Override
    public void share(Activity activity, ShareDate data, ShareCallback callback) {

    }

    @Override
    public void purchased(int numItems, String contentType, int contentId, String currency, double valueToSum) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results with another request code, or with any result code other than RESULT_OK, are
        // ignored, so a cancelled sign-in calls neither callback method.
        if (requestCode == APPLE_SIGN_IN && resultCode == Activity.RESULT_OK){
            String auth_code = data.getStringExtra("code");
            String id_token = data.getStringExtra("id_token");
            // An empty id_token is reported as failure code 1100; otherwise the token is passed
            // with the auth code as the third argument.
            if (id_token.isEmpty()){
                mLoginCallback.onLoginFailed(6, 1100, "apple login fail");
            } else {
                mLoginCallback.onLoginSuccess(6, id_token, auth_code, "");
            }
        }
    }
}
