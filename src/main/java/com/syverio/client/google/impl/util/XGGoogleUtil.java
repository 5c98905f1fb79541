/*
 * Supplies the Google billing key and finishes purchases after the store reports them. The key is
 * read from config, decrypted once and cached. Each purchase is posted to the server's pay-notify
 * endpoint, retried every 15 seconds until the server answers 200, and only then consumed through
 * the helper on the UI thread. Trade numbers for events come from the purchase's developer payload
 * and its Google order id.
 */
package com.syverio.client.google.impl.util;

import android.app.Activity;

import com.syverio.client.api.utils.HttpUtils;
import com.syverio.client.api.utils.IHttpExecuteCallback;
import com.syverio.client.api.utils.XGInfo;
import com.syverio.client.api.utils.XGLog;
import com.syverio.client.google.impl.entity.ConsumeInfo;
import com.syverio.client.google.impl.util.decode.DESUtil;
import com.syverio.client.google.impl.util.google.IabHelper;
import com.syverio.client.google.impl.util.google.IabResult;
import com.syverio.client.google.impl.util.google.Purchase;

import org.json.JSONException;
import org.json.JSONObject;

public class XGGoogleUtil {
    
    /**
     * Filled by the first call to getGooglePublicKey and never reset.
     */
    private static String googlePublicKey = null;
    
    private static final String KEY_EncodedPublicKey = "google_EncodedPublicKey";
    
    public static String getXgTradeNo(Purchase purchase) {
        // Stays null when the payload is not JSON or has no xgTradeNo, and events are then sent
        // without a server trade number.
        String xgTradeNo = null;
        try {
              JSONObject json = new JSONObject(purchase.getDeveloperPayload());
              xgTradeNo = json.getString("xgTradeNo");
        } catch (JSONException e) {
          XGLog.e("get xgTradeNo failed. Exception is " + e.getMessage());
        }
        
        return xgTradeNo;
    }
    
    public static String getGooglePublicKey() { // decode value from config file 
        if (googlePublicKey == null) {
            String encodedPublicKey = XGInfo.getValue(KEY_EncodedPublicKey);
            try {
                // The DES key is 16 characters of the app key, positions 4 through 19; an app key
                // shorter than 20 characters also throws here.
                encodedPublicKey = DESUtil.decrypt(encodedPublicKey, XGInfo.getXGAppKey().substring(4, 20));
            } catch (Exception e) {
                XGLog.e("decrypt GooglePublicKey failed.");
            }
            // Cached whether or not decryption worked, so a failure leaves the undecrypted config
            // value in use for the rest of the process.
            googlePublicKey = encodedPublicKey;
        }
        return googlePublicKey;
    }
    
    public static void payNotifyXgServer(final Activity activity, final Purchase purchase, final IabHelper mHelper) {

        // The purchase's original JSON and its signature are sent together in a ConsumeInfo body.
        String signData = purchase.getOriginalJson();
        String signature = purchase.getSignature();

        // The path is the recharge base URL followed by /pay-notify/google/, the app id and /v1.
        String xgServerUrl = XGInfo.getXGRechargeUrl() + "/pay-notify/google/" + XGInfo.getXGAppId() + "/v1";
        final ConsumeInfo info = new ConsumeInfo(signData, signature);
        
        final String xgTradeNo = getXgTradeNo(purchase);
        final String googleTradeNo = purchase.getOrderId();
        
        XGEvent.onEventNotify(XGEvent.PayNotifyStart, XGEvent.PayNotifyStartVal,xgTradeNo, googleTradeNo);
        HttpUtils.executeHttpPost(xgServerUrl, info.toJsonStr(), true, new IHttpExecuteCallback() {
            @Override
            public void callback(int code, String response) {
                XGEvent.onEventNotify(XGEvent.PayNotifyFinish, XGEvent.PayNotifyFinishVal,xgTradeNo, googleTradeNo);
                // Consumption waits for a 200 from the server, so a purchase the server has not
                // accepted stays unconsumed with Google.
                if (code == 200) {
                    XGEvent.onEventNotify(XGEvent.PayNotifySuccess, XGEvent.PayNotifySuccessVal,xgTradeNo, googleTradeNo);
                    consumeAsync(activity, mHelper, purchase);
                } else {
                    XGEvent.onEventNotify(XGEvent.PayNotifyFail, XGEvent.PayNotifyFailVal,xgTradeNo, googleTradeNo);
                    // Any code other than 200 starts another attempt.
                    payNotifyXgServerAgain(activity, purchase, mHelper);
                }
            }
        });
    }
    
    protected static void payNotifyXgServerAgain(final Activity activity, final Purchase purchase, final IabHelper mHelper) {
        try {
            // Blocks the thread running the HTTP callback for 15 seconds before posting again; the
            // cycle repeats until a 200 arrives, and an interrupt ends it without any event.
            Thread.sleep(15000);
            payNotifyXgServer(activity, purchase, mHelper);
        } catch (InterruptedException e) {}
    }
    
    public static void consumeAsync(final Activity activity, final IabHelper mHelper, final Purchase purchase) {
        final String xgTradeNo = getXgTradeNo(purchase);
        final String googleTradeNo = purchase.getOrderId();
        XGEvent.onEventNotify(XGEvent.ConsumeStart, XGEvent.ConsumeStartVal,xgTradeNo, googleTradeNo);
        // The consume call is made on the UI thread of the given activity.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    mHelper.consumeAsync(purchase, new IabHelper.OnConsumeFinishedListener() {
                        @Override
                        public void onConsumeFinished(Purchase purchase, IabResult result) {
                            if (result.isSuccess()) {
                                XGEvent.onEventNotify(XGEvent.ConsumeSuccess, XGEvent.ConsumeSuccessVal,xgTradeNo, googleTradeNo);
                            } else {
                                XGEvent.onEventNotify(XGEvent.ConsumeFail, XGEvent.ConsumeFailVal,xgTradeNo, googleTradeNo);
                                try {
                                    // A failed consume retries at once with the same listener, so
                                    // it repeats until it succeeds or the helper reports an async
                                    // operation already in progress.
                                    mHelper.consumeAsync(purchase, this);
                                } catch (IabHelper.IabAsyncInProgressException e) {
                                    XGEvent.onEventNotify(XGEvent.ConsumeInProgressError, XGEvent.ConsumeInProgressErrorVal,xgTradeNo, googleTradeNo);
                                }
                            }
                        }
                    });
                } catch (IabHelper.IabAsyncInProgressException e) {
                    // If another helper operation is running, the consume is dropped after the
                    // event is sent; nothing here schedules it again.
                    XGLog.w("consumeAsync failed Exception is " + e.getMessage());
                    XGEvent.onEventNotify(XGEvent.ConsumeInProgressError, XGEvent.ConsumeInProgressErrorVal,xgTradeNo, googleTradeNo);
                }
            }
        });
    }
}
