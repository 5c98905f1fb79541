package com.twitter.sdk.android.core;

import android.content.Context;

/**
 * Stand-in for the Twitter SDK: its start.
 */
public class Twitter {
    public static void initialize(Context context) {
    }
}
