package com.google.android.gms.auth.api.signin;

import android.content.Intent;
import android.util.Base64;

import com.standin.screens.StandInScreen;

import java.util.UUID;

/**
 * Stand-in for Google's sign-in screen: the device's one Google account signs in, with an id
 * token and a server auth code made for this sign-in.
 */
public class SignInHubActivity extends StandInScreen {

    private static final String ACCOUNT_ID = digits(21);

    @Override
    protected String describe() {
        return "Sign in with Google for " + getIntent().getStringExtra("clientId");
    }

    @Override
    protected Intent complete() {
        return new Intent().putExtra("googleId", ACCOUNT_ID)
                .putExtra("idToken", Base64.encodeToString(UUID.randomUUID().toString().getBytes(), Base64.NO_WRAP))
                .putExtra("serverAuthCode", issue("4/" + UUID.randomUUID(), ACCOUNT_ID));
    }
}
