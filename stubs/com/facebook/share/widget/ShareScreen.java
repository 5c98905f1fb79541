package com.facebook.share.widget;

import android.content.Intent;

import com.standin.screens.StandInScreen;

/**
 * Stand-in for the Facebook SDK: the share screen, which shows the content and posts it.
 */
public class ShareScreen extends StandInScreen {

    private static int posts = 0;

    @Override
    protected String describe() {
        return "Share on Facebook: " + getIntent().getStringExtra("content");
    }

    @Override
    protected Intent complete() {
        return new Intent().putExtra("postId", "post_" + (++posts));
    }
}
