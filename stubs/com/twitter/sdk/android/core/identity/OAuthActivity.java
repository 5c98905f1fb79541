package com.twitter.sdk.android.core.identity;

import android.content.Intent;

import com.standin.screens.StandInScreen;

import java.util.UUID;

/**
 * Stand-in for the Twitter SDK: the authorization screen, where the device's one Twitter user
 * authorizes with a token and secret made for it.
 */
public class OAuthActivity extends StandInScreen {

    private static final long USER_ID = Long.parseLong(digits(18));

    @Override
    protected String describe() {
        return "Authorize the app on Twitter";
    }

    @Override
    protected Intent complete() {
        return new Intent().putExtra("userId", USER_ID).putExtra("token", issue(USER_ID + "-" + UUID.randomUUID(), String.valueOf(USER_ID)))
                .putExtra("secret", UUID.randomUUID().toString());
    }
}
