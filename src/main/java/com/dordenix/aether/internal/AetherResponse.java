package com.dordenix.aether.internal;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A server answer: its status, its headers, its body as a JSON object or array, and the user data
 * of the request that asked for it.
 */
public class AetherResponse {

    private final int mStatusCode;
    private final Map<String, String> mHeaders;
    private JSONObject mJSONObject;
    private JSONArray mJSONArray;
    private JSONObject mUserData;

    public AetherResponse(int statusCode, Map<String, String> headers, JSONObject body) {
        mStatusCode = statusCode;
        mHeaders = headers;
        mJSONObject = body;
    }

    public AetherResponse(int statusCode, Map<String, String> headers, JSONArray body) {
        mStatusCode = statusCode;
        mHeaders = headers;
        mJSONArray = body;
    }

    public int getStatusCode() {
        return mStatusCode;
    }

    public JSONObject getJSONObject() {
        return mJSONObject;
    }

    public JSONArray getJSONArray() {
        return mJSONArray;
    }

    public JSONObject getUserData() {
        return mUserData;
    }

    public void setUserData(JSONObject userData) {
        mUserData = userData;
    }
}
