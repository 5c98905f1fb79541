package com.syverio.client.google.impl.util.google;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for Google Play billing: a purchase, read from its JSON.
 */
public class Purchase {

    private final String mOriginalJson;
    private final String mSignature;
    private final String mOrderId;
    private final String mSku;
    private final String mDeveloperPayload;
    private final String mToken;

    /**
     * Unlike Google's sample Purchase, this takes no item type and reads only these four JSON
     * fields.
     */
    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        JSONObject json = new JSONObject(jsonPurchaseInfo);
        mOriginalJson = jsonPurchaseInfo;
        mSignature = signature;
        mOrderId = json.optString("orderId");
        mSku = json.optString("productId");
        mDeveloperPayload = json.optString("developerPayload");
        mToken = json.optString("purchaseToken");
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getSignature() {
        return mSignature;
    }

    public String getOrderId() {
        return mOrderId;
    }

    public String getSku() {
        return mSku;
    }

    public String getDeveloperPayload() {
        return mDeveloperPayload;
    }

    public String getToken() {
        return mToken;
    }
}
