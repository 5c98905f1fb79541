package com.syverio.client.api.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the game SDK aggregator that channel plug-ins run in: the settings the host gives it (app id,
 * app key, recharge URL and named values).
 */
public class XGInfo {

    private static String appId;
    private static String appKey;
    private static String rechargeUrl;
    private static final Map<String, String> values = new HashMap<>();

    public static void init(String xgAppId, String xgAppKey, String xgRechargeUrl) {
        appId = xgAppId;
        appKey = xgAppKey;
        rechargeUrl = xgRechargeUrl;
    }

    public static void setValue(String name, String value) {
        values.put(name, value);
    }

    public static String getXGAppId() {
        return appId;
    }

    public static String getXGAppKey() {
        return appKey;
    }

    public static String getXGRechargeUrl() {
        return rechargeUrl;
    }

    public static String getValue(String name) {
        return values.get(name);
    }
}
