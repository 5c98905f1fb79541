package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookActivity;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.internal.CallbackManagerImpl;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Stand-in for the Facebook SDK: opens the login screen and reports its result to the registered
 * callback, keeping the logged-in user's token.
 */
public class LoginManager {

    private static final LoginManager INSTANCE = new LoginManager();

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        ((CallbackManagerImpl) callbackManager).registerCallback(CallbackManagerImpl.LOGIN_REQUEST_CODE,
                new CallbackManagerImpl.Callback() {
                    @Override
                    public void onActivityResult(int resultCode, Intent data) {
                        if (resultCode == Activity.RESULT_CANCELED || data == null) {
                            callback.onCancel();
                        } else if (data.hasExtra("error")) {
                            callback.onError(new FacebookException(data.getStringExtra("error")));
                        } else {
                            AccessToken token = new AccessToken(data.getStringExtra("token"),
                                    data.getStringExtra("userId"), data.getLongExtra("expires", 0));
                            AccessToken.setCurrentAccessToken(token);
                            callback.onSuccess(new LoginResult(token));
                        }
                    }
                });
    }

    /**
     * Always opens FacebookActivity here; the SDK may log in through the Facebook app or a browser
     * tab instead.
     */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        activity.startActivityForResult(new Intent(activity, FacebookActivity.class)
                .putStringArrayListExtra("permissions", new ArrayList<>(permissions)), CallbackManagerImpl.LOGIN_REQUEST_CODE);
    }

    /**
     * Only clears the token here; the SDK's logOut also clears the current profile.
     */
    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }
}
