/*
 * Connects the app's payment interface to Google Play in-app billing through one IabHelper.
 * onCreate builds the helper with the decrypted public key and, once setup succeeds, queries the
 * inventory. pay queries the inventory again, creates a server order through OrderService, and
 * then doPay launches the purchase flow, whose result comes back through onActivityResult. Each
 * step reports progress through XGEvent, and purchases are handed to XGGoogleUtil to notify the
 * server and be consumed. The helper field is shared by all these calls and is disposed and
 * cleared by onDestroy or releaseResource, so onCreate must run before pay.
 */
package com.syverio.client.google.impl;

import android.app.Activity;
import android.content.Intent;

import com.syverio.client.api.callback.ExitCallBack;
import com.syverio.client.api.callback.PayCallBack;
import com.syverio.client.api.entity.PayInfo;
import com.syverio.client.api.entity.PayResult;
import com.syverio.client.api.entity.RoleInfo;
import com.syverio.client.api.utils.XGChannelUtil;
import com.syverio.client.api.utils.XGInfo;
import com.syverio.client.api.utils.XGLog;
import com.syverio.client.core.entity.CreateOrderResponse;
import com.syverio.client.core.service.OrderCallBack;
import com.syverio.client.core.service.OrderService;
import com.syverio.client.google.impl.util.PayCheckedCallback;
import com.syverio.client.google.impl.util.XGEvent;
import com.syverio.client.google.impl.util.XGGoogleUtil;
import com.syverio.client.google.impl.util.google.IabHelper;
import com.syverio.client.google.impl.util.google.IabResult;
import com.syverio.client.google.impl.util.google.Purchase;
import com.syverio.client.inner.XGChannel;

public class XGChannelImpl extends XGChannel {
    
    /**
     * Request code handed to launchPurchaseFlow; onActivityResult forwards results to the helper
     * so it can recognize the purchase result by this code.
     */
    private static final int RC_REQUEST = 10001;
    
    /**
     * Created in onCreate and set back to null by onDestroy or releaseResource; pay, doPay and
     * onActivityResult all go through it.
     */
    private IabHelper mHelper = null;
    
    @Override
    public String getChannelId() {
        return "google";
    }
    
    @Override
    public void onCreate(final Activity activity) {
        // The key comes from XGGoogleUtil, which decrypts the configured value once and caches it.
        mHelper = new IabHelper(activity, XGGoogleUtil.getGooglePublicKey());
        
        XGEvent.onEventNotify(XGEvent.InitStart, XGEvent.InitStartVal, null);
        // Setup finishes asynchronously, and the inventory query is started only from inside this
        // listener, after a successful setup.
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                XGEvent.onEventNotify(XGEvent.InitFinish, XGEvent.InitFinishVal, null);
                // On failure the fail event is sent and no inventory query runs; the helper stays
                // assigned, so later pay calls still reach it.
                if (result.isFailure()) {
                    XGEvent.onEventNotify(XGEvent.InitFail, XGEvent.InitFailVal, null);
                    XGLog.w("Problem setting up in-app billing: " + result);
                    return;
                }
                
                try {
                    XGEvent.onEventNotify(XGEvent.QueryInventoryStart, XGEvent.QueryInventoryStartVal, null);
                    // Unlike in pay, no PayCheckedCallback is given here, so this query only runs
                    // at startup and does not lead to an order.
                    mHelper.queryInventoryAsync(new QueryInventoryCallback(activity, mHelper));
                } catch (Exception e) {
                    // queryInventoryAsync can throw, for example when another async operation is
                    // already running on the helper; this is reported as the in-progress error
                    // event.
                    XGLog.w("QueryInventory fail. Exception is " + e.getMessage());
                    XGEvent.onEventNotify(XGEvent.QueryInventoryInProgressError, XGEvent.QueryInventoryInProgressErrorVal, null);
                }
            }
        });
        
    }
    
    @Override
    public void pay(final Activity activity, final PayInfo payment, final PayCallBack payCallBack) {
        
        // Plan id for the "google" channel; it is passed to createOrder and looked up again in
        // doPay when an order is cancelled.
        final String planId = XGChannelUtil.getPayPlanIdByChannelId(getChannelId());
        
        try {
            XGEvent.onEventNotify(XGEvent.QueryInventoryStart, XGEvent.QueryInventoryStartVal, null);
            // The inventory query gates payment: an order is created only if the callback calls
            // success, while fail reports code 2000 without creating one.
            mHelper.queryInventoryAsync(new QueryInventoryCallback(activity, mHelper, new PayCheckedCallback() {

                @Override
                public void success() {
                    // createOrder also receives payCallBack, and doPay is entered only through
                    // onOrderCreated with the server's order response.
                    OrderService.createOrder(getChannelId(), planId, activity, XGInfo.getXGAppKey(),
                            payment, new OrderCallBack() {
                                @Override
                                public void onOrderCreated(final PayInfo payment, final CreateOrderResponse response) {
                                    doPay(activity, payment, response, payCallBack);
                                }
                            }, payCallBack);
                }

                @Override
                public void fail() {
                    // Code 2000 is the failure code throughout this class; a cancel uses 2100 and
                    // a success 200.
                    PayResult payResult = new PayResult(2000, null, payment.getGameTradeNo());
                    payResult.setCode(2000);
                    payResult.setMsg("Pay failed");
                    payCallBack.onPayFail(payment, payResult); // call back
                }
            }));
        } catch (Exception e) {
            // Reached when the query throws, including when mHelper is null because onCreate has
            // not run or the helper was released; the caller then gets the same 2000 failure.
            XGLog.w("QueryInventory fail. Exception is " + e.getMessage());
            XGEvent.onEventNotify(XGEvent.QueryInventoryInProgressError, XGEvent.QueryInventoryInProgressErrorVal, null);
            PayResult payResult = new PayResult(2000, null, payment.getGameTradeNo(), "", "", "");
            payResult.setCode(2000);
            payResult.setMsg("Pay failed");
            payCallBack.onPayFail(payment, payResult); // call back
        }
    }
    
    
    /**
     * Starts the Google purchase for the product id that the server returned as prepayId. The
     * PayResult built first carries the game and server trade numbers and starts at 2000, and each
     * branch below sets its own code and message before calling back.
     */
    private void doPay(final Activity activity, final PayInfo payInfo, final CreateOrderResponse response, final PayCallBack payCallBack) {
        final String xgTradeNo = response.getTradeNo();
        final PayResult payResult = new PayResult(2000, null, payInfo.getGameTradeNo(),  xgTradeNo, "", "");
        try {
            XGEvent.onEventNotify(XGEvent.LaunchPurchaseStart, XGEvent.LaunchPurchaseStartVal,xgTradeNo);
            // The developer payload is a small JSON object holding xgTradeNo; for trade number T1
            // it reads {"xgTradeNo" : "T1"}, and XGGoogleUtil.getXgTradeNo reads T1 back out of
            // the purchase.
            mHelper.launchPurchaseFlow(activity, response.getData().getPrepayId(), RC_REQUEST,
                    new IabHelper.OnIabPurchaseFinishedListener() {
                        @Override
                        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
                            XGEvent.onEventNotify(XGEvent.LaunchPurchaseFinish, XGEvent.LaunchPurchaseFinishVal,xgTradeNo);
                            if (result.isSuccess()) {
                                payResult.setCode(200);
                                payResult.setMsg("Succes.");
                                // The caller is told of success before the server notification
                                // starts; that notification then retries and consumes on its own.
                                payCallBack.onPaySuccess(payInfo, payResult); // call back
                                XGGoogleUtil.payNotifyXgServer(activity, purchase, mHelper);
                            } else if (result.getResponse() == IabHelper.IABHELPER_USER_CANCELLED) {
                                // On a user cancel, the server order is cancelled with the same
                                // plan id that created it, and then the caller gets code 2100.
                                payResult.setCode(2100);
                                payResult.setMsg("Pay canceled");
                                OrderService.cancelOrder(getChannelId(), XGChannelUtil.getPayPlanIdByChannelId(getChannelId()), response);
                                payCallBack.onPayCancel(payInfo, payResult); // call back
                                XGEvent.onEventNotify(XGEvent.LaunchPurchaseCancel, XGEvent.LaunchPurchaseCancelVal,xgTradeNo);
                            } else {
                                payResult.setCode(2000);
                                payResult.setMsg("Pay failed");
                                payCallBack.onPayFail(payInfo, payResult); // call back
                                // A failed result can still carry a purchase; it is sent to the
                                // server the same way as a success, so it can be consumed after
                                // the server accepts it.
                                if (purchase != null) {
                                    // notify the XG server about the returned purchase
                                    XGGoogleUtil.payNotifyXgServer(activity, purchase, mHelper);
                                }
                                XGEvent.onEventNotify(XGEvent.LaunchPurchaseFail, XGEvent.LaunchPurchaseFailVal,xgTradeNo);
                                XGLog.e(result.toString());
                            }
                        }
                    }, "{\"xgTradeNo\" : \"" + xgTradeNo + "\"}"); // developer payload carries xgTradeNo into the purchase
        } catch (Exception e) {
            // An exception from launchPurchaseFlow means no purchase result will arrive, so the
            // caller gets 2000 here and the in-progress error event is sent.
            payResult.setCode(2000);
            payResult.setMsg("Pay failed");
            payCallBack.onPayFail(payInfo, payResult); // call back
            XGEvent.onEventNotify(XGEvent.LaunchPurchaseInError, XGEvent.LaunchPurchaseInErrorVal,xgTradeNo);
        }
         
    }
    
    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // Forwards every activity result; the purchase listener set up in doPay is invoked from
        // inside this call.
        mHelper.handleActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    public void onEnterGame(RoleInfo roleInfo) {
        // Stores the role so that later XGEvent events carry it.
        XGEvent.setRoleInfo(roleInfo);
    }

    @Override
    public void onRoleLevelup(RoleInfo roleInfo) {
        XGEvent.setRoleInfo(roleInfo);
    }

    @Override
    public void onDestroy(Activity activity) {
        // The helper is disposed once its running async work finishes; clearing the field makes a
        // second call do nothing.
        if (mHelper != null) {    
            mHelper.disposeWhenFinished();
            mHelper = null;    
        }
    }
    
    @Override
    public void releaseResource(Activity activity, String extra) {
        // Same release as onDestroy; whichever of the two runs first clears the field.
        if (mHelper != null) {    
            mHelper.disposeWhenFinished();
            mHelper = null;    
        } 
    }

    @Override
    public void login(Activity activit, String extra) {

    }
    
    @Override
    public void exit(Activity activity, final ExitCallBack exitCallBack, String extra) {
        // The exit callback is told that there is no channel exit handler only for a login channel
        // with a non-null callback; otherwise nothing is called.
        if (XGChannelUtil.isLoginChannel(this.getChannelId()) && exitCallBack != null) {
            exitCallBack.onNoChannelExiter();
        }
    }
    
   

}
