/*
 * Turns billing progress into analytics events: each event name constant has a matching Val code,
 * and onEventNotify forwards the pair with optional trade numbers. The role stored by setRoleInfo
 * is shared static state read by every event, so events sent before it is set carry a null role.
 */
package com.syverio.client.google.impl.util;

import com.syverio.client.api.SYVERIO;
import com.syverio.client.api.entity.RoleInfo;
import com.syverio.client.api.utils.XGLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends billing progress events to SYVERIO.onEvent, each tagged with the role last stored by
 * onEnterGame or onRoleLevelup.
 */
public class XGEvent {
    
    /**
     * Static, so the last role set anywhere in the process applies to all later events; a new role
     * replaces the old one.
     */
    private static RoleInfo roleInfo;
    
    public static void setRoleInfo(RoleInfo info) {
        roleInfo = info;
    }
    
    /**
     * Each name is used both as a JSON key and as its value in the event parameters, and is passed
     * twice to onEvent.
     */
    public static final String QueryInventoryStart = "google_queryInventoryStart";
    public static final String QueryInventoryFinish = "google_queryInventoryFinish";
    public static final String QueryInventoryFail = "google_queryInventoryFail";
    public static final String QueryInventoryInProgressError = "google_queryInventoryInProgressError";
    
    public static final String InitStart = "google_initStart";
    public static final String InitFinish = "google_initFinish";
    public static final String InitFail = "google_initFail";
    
    public static final String LaunchPurchaseStart = "google_LaunchPurchaseStart";
    public static final String LaunchPurchaseFinish = "google_LaunchPurchaseFinish";
    public static final String LaunchPurchaseCancel = "google_LaunchPurchaseCancel";
    public static final String LaunchPurchaseFail = "google_LaunchPurchaseFail";
    public static final String LaunchPurchaseInError = "google_LaunchPurchaseInProgressError";
    
    public static final String PayNotifyStart = "google_payNotifyStart";
    public static final String PayNotifyFinish = "google_payNotifyFinish";
    public static final String PayNotifySuccess = "google_payNotifySuccess";
    public static final String PayNotifyFail = "google_payNotifyFail";
    
    public static final String ConsumeStart = "google_consumeAsyncStart";
    public static final String ConsumeSuccess = "google_consumeAsyncSuccess";
    public static final String ConsumeFail = "google_consumeAsyncFail";
    public static final String ConsumeInProgressError = "google_consumeAsyncInProgressError";
    
    /**
     * Codes are grouped by phase in blocks of ten: 6000x setup, 6001x inventory query, 6002x
     * purchase launch, 6003x server notification and 6004x consume.
     */
    public static final int QueryInventoryStartVal = 60010;
    public static final int QueryInventoryFinishVal = 60011;
    public static final int QueryInventoryFailVal = 60012;
    public static final int QueryInventoryInProgressErrorVal = 60013;
    
    public static final int InitStartVal = 60000;
    public static final int InitFinishVal = 60001;
    public static final int InitFailVal = 60002;
    
    public static final int LaunchPurchaseStartVal = 60020;
    public static final int LaunchPurchaseFinishVal = 60021;
    public static final int LaunchPurchaseCancelVal = 60022;
    public static final int LaunchPurchaseFailVal = 60023;
    public static final int LaunchPurchaseInErrorVal = 60024;
    
    public static final int PayNotifyStartVal = 60030;
    public static final int PayNotifyFinishVal = 60031;
    public static final int PayNotifySuccessVal = 60032;
    public static final int PayNotifyFailVal = 60033;
    
    public static final int ConsumeStartVal = 60040;
    public static final int ConsumeSuccessVal = 60041;
    public static final int ConsumeFailVal = 60042;
    public static final int ConsumeInProgressErrorVal = 60043;
    
    /**
     * Three-argument form for events that have no Google order id; xgTradeNo may also be null, as
     * it is during setup.
     */
    public static void onEventNotify(String eventName, int eventCode, String xgTradeNo) {
        onEvent(xgTradeNo, eventName, eventCode, null);

    }
    
    public static void onEventNotify(String eventName, int eventCode, String xgTradeNo, String googleTradeNo) {
        onEvent(xgTradeNo, eventName, eventCode, googleTradeNo);
    }
    
    /**
     * Builds the event parameters and sends them with the stored role; for PayNotifyStart with
     * trade numbers T1 and G1 the parameters are
     * {"google_payNotifyStart":"google_payNotifyStart","xgTradeNo":"T1","googleTradeNo":"G1"}, and
     * null trade numbers are left out.
     */
    private static void onEvent(String xgTradeNo, String eventName, int eventCode, String googleTradeNo) {
        XGLog.i("googlePay onEvent: " + eventName + "  xgTradeNo:" + xgTradeNo);
        JSONObject eventParm = new JSONObject();
        try {
            eventParm.put(eventName, eventName);
            if (xgTradeNo != null) {
                eventParm.put("xgTradeNo", xgTradeNo);
            }
            if (googleTradeNo != null) {
                eventParm.put("googleTradeNo", googleTradeNo);
            }
        } catch (JSONException e) {
            // A JSON error is only logged, and the event is still sent with whatever was added
            // before it.
            XGLog.e(e.getMessage());
        }
        
        SYVERIO.getInstance().onEvent(roleInfo, eventName, eventName, eventCode, eventParm);
    }
}
