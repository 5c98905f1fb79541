/*
 * Kind of content a ShareDate carries: link, photo or video.
 */
package com.velberia.xgoversea.android.api.entity;

public enum ShareType {
    LINKURL,
    PHOTO,
    VEDIO
}
