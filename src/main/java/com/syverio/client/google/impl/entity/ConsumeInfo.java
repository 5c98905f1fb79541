package com.syverio.client.google.impl.entity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as it is posted to the XG server: the purchase JSON Google signed, and its signature.
 */
public class ConsumeInfo {

    private final String signData;
    private final String signature;

    public ConsumeInfo(String signData, String signature) {
        this.signData = signData;
        this.signature = signature;
    }

    public String toJsonStr() {
        JSONObject json = new JSONObject();
        try {
            json.put("signData", signData);
            json.put("signature", signature);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }
}
