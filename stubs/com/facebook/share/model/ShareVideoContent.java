package com.facebook.share.model;

/**
 * Stand-in for the Facebook SDK: a video to share.
 */
public class ShareVideoContent extends ShareContent {

    private final ShareVideo video;

    private ShareVideoContent(Builder builder) {
        super(builder.hashtag);
        video = builder.video;
    }

    /**
     * Not in the SDK; gives the share screen the video's local URL and hashtag.
     */
    @Override
    public String describe() {
        return "video " + video.getLocalUrl() + " " + getShareHashtag().getHashtag();
    }

    public static class Builder {
        private ShareVideo video;
        private ShareHashtag hashtag;

        public Builder setShareHashtag(ShareHashtag hashtag) {
            this.hashtag = hashtag;
            return this;
        }

        public Builder setVideo(ShareVideo video) {
            this.video = video;
            return this;
        }

        public ShareVideoContent build() {
            return new ShareVideoContent(this);
        }
    }
}
