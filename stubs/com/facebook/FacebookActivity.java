package com.facebook;

import android.content.Intent;

import com.standin.screens.StandInScreen;

import java.util.UUID;

/**
 * Stand-in for the Facebook SDK: the login screen, where the device's one Facebook user logs in
 * with a token made for this login.
 */
public class FacebookActivity extends StandInScreen {

    private static final String USER_ID = digits(15);

    @Override
    protected String describe() {
        return "Log in with Facebook: " + getIntent().getStringArrayListExtra("permissions");
    }

    @Override
    protected Intent complete() {
        return new Intent().putExtra("userId", USER_ID).putExtra("token", issue("EAA" + UUID.randomUUID().toString().replace("-", ""), USER_ID))
                .putExtra("expires", System.currentTimeMillis() + 60L * 24 * 3600 * 1000);
    }
}
