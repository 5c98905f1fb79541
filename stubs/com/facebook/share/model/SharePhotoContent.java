package com.facebook.share.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Facebook SDK: photos to share.
 */
public class SharePhotoContent extends ShareContent {

    private final List<SharePhoto> photos;

    private SharePhotoContent(Builder builder) {
        super(builder.hashtag);
        photos = builder.photos;
    }

    /**
     * Not in the SDK: lists each bitmap's size, giving e.g. "photo 640x480 #tag" for the share
     * screen.
     */
    @Override
    public String describe() {
        StringBuilder text = new StringBuilder("photo");
        for (SharePhoto photo : photos) {
            text.append(" ").append(photo.getBitmap().getWidth()).append("x").append(photo.getBitmap().getHeight());
        }
        return text + " " + getShareHashtag().getHashtag();
    }

    public static class Builder {
        private final List<SharePhoto> photos = new ArrayList<>();
        private ShareHashtag hashtag;

        public Builder setShareHashtag(ShareHashtag hashtag) {
            this.hashtag = hashtag;
            return this;
        }

        public Builder addPhoto(SharePhoto photo) {
            photos.add(photo);
            return this;
        }

        public SharePhotoContent build() {
            return new SharePhotoContent(this);
        }
    }
}
