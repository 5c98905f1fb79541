package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

/**
 * Stand-in for Google sign-in: a client that opens the sign-in screen, signs in again
 * silently with the last account, and signs out.
 */
public class GoogleSignInClient {

    private final Activity activity;
    private final GoogleSignInOptions options;

    GoogleSignInClient(Activity activity, GoogleSignInOptions options) {
        this.activity = activity;
        this.options = options;
    }

    public Intent getSignInIntent() {
        return new Intent(activity, SignInHubActivity.class).putExtra("clientId", options.clientId);
    }

    public Task<GoogleSignInAccount> silentSignIn() {
        GoogleSignInAccount account = GoogleSignIn.lastSignedIn;
        return account != null ? Task.forResult(account) : Task.<GoogleSignInAccount>forException(new ApiException(4, "Sign in required"));
    }

    public Task<Void> signOut() {
        GoogleSignIn.lastSignedIn = null;
        return Task.forResult(null);
    }
}
