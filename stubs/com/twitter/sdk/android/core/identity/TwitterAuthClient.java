package com.twitter.sdk.android.core.identity;

import android.app.Activity;
import android.content.Intent;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;

/**
 * Stand-in for the Twitter SDK: opens the authorization screen and reports its result.
 */
public class TwitterAuthClient {

    private static final int REQUEST_CODE = 140;
    private Callback<TwitterSession> callback;

    /**
     * Always opens the web OAuth screen; the Twitter SDK first tries single sign-on through the
     * installed Twitter app.
     */
    public void authorize(Activity activity, Callback<TwitterSession> callback) {
        this.callback = callback;
        activity.startActivityForResult(new Intent(activity, OAuthActivity.class), REQUEST_CODE);
    }

    public void cancelAuthorize() {
        callback = null;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE || callback == null) return;
        Callback<TwitterSession> pending = callback;
        callback = null;
        if (resultCode == Activity.RESULT_CANCELED || data == null) {
            pending.failure(new TwitterException("Authorization failed, request was canceled."));
        } else if (data.hasExtra("error")) {
            pending.failure(new TwitterException(data.getStringExtra("error")));
        } else {
            pending.success(new Result<>(new TwitterSession(new TwitterAuthToken(data.getStringExtra("token"),
                    data.getStringExtra("secret")), data.getLongExtra("userId", 0))));
        }
    }
}
