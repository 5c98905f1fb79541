package com.twitter.sdk.android.core;

/**
 * Stand-in for the Twitter SDK: an authorized user.
 */
public class TwitterSession {

    private final TwitterAuthToken authToken;
    private final long userId;

    /**
     * Unlike the Twitter SDK's session, this one carries no user name.
     */
    public TwitterSession(TwitterAuthToken authToken, long userId) {
        this.authToken = authToken;
        this.userId = userId;
    }

    public TwitterAuthToken getAuthToken() {
        return authToken;
    }

    public long getUserId() {
        return userId;
    }
}
