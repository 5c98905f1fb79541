package com.facebook.share.model;

/**
 * Stand-in for the Facebook SDK: what a share dialog shows, with its hashtag.
 */
public abstract class ShareContent {

    private final ShareHashtag hashtag;

    ShareContent(ShareHashtag hashtag) {
        this.hashtag = hashtag;
    }

    public ShareHashtag getShareHashtag() {
        return hashtag;
    }

    /** The content as the share screen shows it. */
    public abstract String describe();
}
