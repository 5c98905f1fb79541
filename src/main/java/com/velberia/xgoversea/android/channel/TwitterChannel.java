/*
 * Logs in through the Twitter SDK's TwitterAuthClient. On success, it packs the token secret into
 * a JSON string, stores it in DataManager and passes it as the fourth callback argument. The host
 * must forward onActivityResult so that authorize can complete. share and purchased do nothing.
 */
package com.velberia.xgoversea.android.channel;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.velberia.xgoversea.android.api.callback.ShareCallback;
import com.velberia.xgoversea.android.api.entity.ShareDate;
import com.velberia.xgoversea.android.listener.OverseaCallback;
import com.velberia.xgoversea.android.manager.common.DataManager;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.Twitter;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;

import org.json.JSONException;
import org.json.JSONObject;

public class TwitterChannel implements OverseaChannel {

    private TwitterAuthClient mTwitterAuthClient;

    /**
     * Twitter.initialize runs before the auth client is created, and the client is built once per
     * instance.
     */
    public TwitterChannel(Activity activity) {
        Twitter.initialize(activity);
        if (mTwitterAuthClient == null) {
            mTwitterAuthClient = new TwitterAuthClient();
        }
    }

    @Override
    public void login(Activity activity, final OverseaCallback.Login loginCallback) {
        // Unlike the other channels, the callback is captured by the listener rather than stored,
        // so it must be non-null; both branches call it unguarded.
        mTwitterAuthClient.authorize(activity, new Callback<TwitterSession>() {
            @Override
            public void success(Result<TwitterSession> result) {
                // The numeric user id becomes a decimal string, for example 12345 becomes "12345".
                String userId = String.valueOf(result.data.getUserId());
                JSONObject jsonObject = new JSONObject();
                try {
                    // If put throws, the object stays empty, and "{}" is then both stored and
                    // passed on.
                    jsonObject.put("secret", result.data.getAuthToken().secret);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                DataManager.getInstance().setTwitterSecret(jsonObject.toString());
                // The token goes second, the user id third and the secret JSON fourth.
                loginCallback.onLoginSuccess(5, result.data.getAuthToken().token, userId,jsonObject.toString());
            }

            @Override
            public void failure(TwitterException exception) {
                Log.i("TwitterChannel", "twitter login fail");
                loginCallback.onLoginFailed(5, 1100, exception.getMessage());
            }
        });
    }

    @Override
    public void logout(Activity activity) {
        // Cancels an authorization in progress through the auth client.
        mTwitterAuthClient.cancelAuthorize();
    }

    @Override
    public void share(Activity activity, ShareDate data, ShareCallback callback) {

    }

    @Override
    public void purchased(int numItems, String contentType, int contentId, String currency, double valueToSum) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (null != mTwitterAuthClient) {
            // All results are forwarded, and the auth client itself decides whether one belongs to
            // its authorize flow.
            mTwitterAuthClient.onActivityResult(requestCode, resultCode, data);
        }
    }
}
