/*
 * Carries one authorization result's tokens; isEmpty returns true when either the access token or
 * the ID token is null or empty.
 */
package com.velberia.xgoversea.android.entity;

import android.text.TextUtils;

public class MarvelousAuthData {
    public String state;
    public String tokenType;
    public String expires_in;
    public String accessToken;
    public String platformId;
    public String idToken;

    public boolean isEmpty() {
        return (TextUtils.isEmpty(accessToken) || TextUtils.isEmpty(idToken));
    }
}
