package com.velberia.xgoversea.android.activity;

import android.content.Intent;
import android.util.Base64;

import com.standin.screens.StandInScreen;

import java.util.UUID;

/**
 * Stand-in for Sign in with Apple's web flow: the device's one Apple ID signs in, and the screen
 * finishes with an authorization "code" and an "id_token" made for it (an empty id_token when
 * test code makes it fail).
 */
public class AppleSignInActivity extends StandInScreen {

    private static final String APPLE_ID = "001" + digits(6) + "." + UUID.randomUUID().toString().replace("-", "");

    @Override
    protected String describe() {
        return "Sign in with Apple";
    }

    @Override
    protected Intent complete() {
        String claims = "{\"sub\":\"" + APPLE_ID + "\",\"nonce\":\"" + UUID.randomUUID() + "\"}";
        return new Intent().putExtra("code", "c" + UUID.randomUUID().toString().replace("-", ""))
                .putExtra("id_token", issue(Base64.encodeToString(claims.getBytes(), Base64.NO_WRAP | Base64.URL_SAFE), APPLE_ID));
    }

    @Override
    protected Intent failed() {
        return new Intent().putExtra("code", "").putExtra("id_token", "");
    }
}
