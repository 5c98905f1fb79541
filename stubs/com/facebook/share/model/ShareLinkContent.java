/*
 * Holds a link and a hashtag; describe, which the Facebook SDK lacks, needs the hashtag set.
 */
package com.facebook.share.model;

import android.net.Uri;

/**
 * Stand-in for the Facebook SDK: a link to share.
 */
public class ShareLinkContent extends ShareContent {

    private final Uri contentUrl;

    private ShareLinkContent(Builder builder) {
        super(builder.hashtag);
        contentUrl = builder.contentUrl;
    }

    @Override
    public String describe() {
        return "link " + contentUrl + " " + getShareHashtag().getHashtag();
    }

    public static class Builder {
        private Uri contentUrl;
        private ShareHashtag hashtag;

        public Builder setContentUrl(Uri contentUrl) {
            this.contentUrl = contentUrl;
            return this;
        }

        public Builder setShareHashtag(ShareHashtag hashtag) {
            this.hashtag = hashtag;
            return this;
        }

        public ShareLinkContent build() {
            return new ShareLinkContent(this);
        }
    }
}
