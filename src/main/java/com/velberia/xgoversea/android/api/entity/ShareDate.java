package com.velberia.xgoversea.android.api.entity;

import android.graphics.Bitmap;
import android.net.Uri;

/**
 * What to share: a link, a photo or a video, with a title used as the hashtag.
 */
public class ShareDate {
    public ShareType shareType;
    public String shareTitle;
    public String shareLinkUrl;
    public Bitmap shareBitmap;
    public Uri shareVideoFileUri;
}
