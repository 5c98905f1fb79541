package com.dordenix.aether.plugin.auth;

import android.util.Base64;

import java.nio.charset.Charset;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The claims of the JWT that the server issues: "uid", "uid2", "iat" and "exp" in seconds, and
 * "svc", the granted services as objects with "name" and "url".
 */
public class AetherToken {

    private final String mJWT;
    private final String mUID;
    private final String mUID2;
    private final long mIssuedAt;
    private final long mExpiresAt;
    private final AetherServiceInfo[] mServices;

    private AetherToken(String jwt, JSONObject claims) {
        mJWT = jwt;
        mUID = claims.optString("uid", null);
        mUID2 = claims.optString("uid2", null);
        mExpiresAt = claims.optLong("exp", 0) * 1000;
        mIssuedAt = claims.optLong("iat", 0) * 1000;
        JSONArray svc = claims.optJSONArray("svc");
        mServices = new AetherServiceInfo[svc == null ? 0 : svc.length()];
        for (int i = 0; i < mServices.length; i++) {
            JSONObject info = svc.optJSONObject(i);
            mServices[i] = new AetherServiceInfo(info.optString("name"), info.optString("url"));
        }
    }

    /**
     * Returns null when the text is not a JWT with a JSON claims part.
     */
    public static AetherToken fromJWT(String jwt) {
        if (jwt == null) return null;
        String[] parts = jwt.split("\\.");
        if (parts.length != 3) return null;
        try {
            byte[] claims = Base64.decode(parts[1], Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
            return new AetherToken(jwt, new JSONObject(new String(claims, Charset.forName("UTF-8"))));
        } catch (Exception e) {
            return null;
        }
    }

    public String getJWT() {
        return mJWT;
    }

    public String getUID() {
        return mUID;
    }

    public String getUID2() {
        return mUID2;
    }

    public AetherServiceInfo[] getServices() {
        return mServices;
    }

    public boolean isExpired() {
        return System.currentTimeMillis() >= mExpiresAt;
    }

    /**
     * True once half of the token's lifetime has passed.
     */
    public boolean shouldReauth() {
        return System.currentTimeMillis() >= mIssuedAt + (mExpiresAt - mIssuedAt) / 2;
    }
}
