package com.dordenix.aether.plugin.pay;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A store as the server lists it: its id, its name and its items.
 */
public class VirtualStore {

    private final String mId;
    private final String mName;
    private final JSONObject mData;

    public VirtualStore(JSONObject data) throws JSONException {
        mId = data.getString("id");
        mName = data.optString("name", mId);
        mData = data;
    }

    public String getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    @Override
    public String toString() {
        return mData.toString();
    }
}
