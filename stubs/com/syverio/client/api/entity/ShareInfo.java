package com.syverio.client.api.entity;

/**
 * Stand-in for the game SDK aggregator that channel plug-ins run in: what the game asks to share.
 */
public class ShareInfo {

    private final String shareTitle;
    private final String shareLinkUrl;
    private final String sharePicturePath;

    public ShareInfo(String shareTitle, String shareLinkUrl, String sharePicturePath) {
        this.shareTitle = shareTitle;
        this.shareLinkUrl = shareLinkUrl;
        this.sharePicturePath = sharePicturePath;
    }

    public String getShareTitle() {
        return shareTitle;
    }

    public String getShareLinkUrl() {
        return shareLinkUrl;
    }

    public String getSharePicturePath() {
        return sharePicturePath;
    }
}
