package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

/**
 * Stand-in for Google sign-in: clients, the last signed-in account, and the account a sign-in
 * screen returned.
 */
public class GoogleSignIn {

    static GoogleSignInAccount lastSignedIn;

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(activity, options);
    }

    /**
     * Held only in memory here; the real call reads the account stored on the device, surviving
     * restarts.
     */
    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        return lastSignedIn;
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (data == null) {
            return Task.forException(new ApiException(12501, "Sign in cancelled"));
        }
        if (data.hasExtra("error")) {
            return Task.forException(new ApiException(10, data.getStringExtra("error")));
        }
        lastSignedIn = new GoogleSignInAccount(data.getStringExtra("googleId"), data.getStringExtra("idToken"),
                data.getStringExtra("serverAuthCode"));
        return Task.forResult(lastSignedIn);
    }
}
