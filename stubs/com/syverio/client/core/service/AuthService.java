package com.syverio.client.core.service;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the game SDK aggregator that channel plug-ins run in: the login payload a channel hands the
 * game, which the game has the aggregator's server verify.
 */
public class AuthService {

    public static String authInfo(String channelId, String planId, String token, String uid, String userName, String extension) {
        try {
            return new JSONObject().put("channelId", channelId).put("planId", planId).put("token", token)
                    .put("uid", uid).put("userName", userName).put("extension", extension).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
