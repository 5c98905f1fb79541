package com.dordenix.aether.plugin.pay;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the server lists it: its transaction id, the item bought and whether it has been
 * consumed.
 */
public class VirtualStoreTxn {

    private final String mTxid;
    private final String mItem;
    private final boolean mConsumed;

    public VirtualStoreTxn(JSONObject data) throws JSONException {
        mTxid = data.getString("txid");
        mItem = data.optString("item");
        mConsumed = data.optBoolean("consumed", false);
    }

    public String getTxid() {
        return mTxid;
    }

    public String getItem() {
        return mItem;
    }

    public boolean isConsumed() {
        return mConsumed;
    }
}
