package com.syverio.client.core.service;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.syverio.client.api.callback.PayCallBack;
import com.syverio.client.api.entity.PayInfo;
import com.syverio.client.api.entity.PayResult;
import com.syverio.client.api.utils.HttpUtils;
import com.syverio.client.api.utils.IHttpExecuteCallback;
import com.syverio.client.api.utils.XGInfo;
import com.syverio.client.api.utils.XGLog;
import com.syverio.client.core.entity.CreateOrderResponse;

import org.json.JSONObject;

/**
 * Stand-in for the game SDK aggregator that channel plug-ins run in: creates and cancels orders on the XG
 * server (<recharge url>/order/create and /order/cancel), answering on the main thread.
 */
public class OrderService {

    public static void createOrder(String channelId, String planId, Activity activity, String appKey,
                                   final PayInfo payInfo, final OrderCallBack orderCallBack, final PayCallBack payCallBack) {
        final Handler main = new Handler(Looper.getMainLooper());
        try {
            JSONObject body = new JSONObject().put("appId", XGInfo.getXGAppId()).put("channelId", channelId)
                    .put("planId", planId).put("gameTradeNo", payInfo.getGameTradeNo())
                    .put("productId", payInfo.getProductId()).put("productName", payInfo.getProductName())
                    .put("amount", payInfo.getAmount());
            HttpUtils.executeHttpPost(XGInfo.getXGRechargeUrl() + "/order/create", body.toString(), true, new IHttpExecuteCallback() {
                @Override
                public void callback(final int code, final String response) {
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                JSONObject json = new JSONObject(response);
                                if (code != 200) throw new IllegalStateException(json.optString("msg"));
                                orderCallBack.onOrderCreated(payInfo, new CreateOrderResponse(json.getString("tradeNo"),
                                        new CreateOrderResponse.Data(json.getJSONObject("data").getString("prepayId"))));
                            } catch (Exception e) {
                                payCallBack.onPayFail(payInfo, new PayResult(2000, "Create order failed: " + e.getMessage(), payInfo.getGameTradeNo()));
                            }
                        }
                    });
                }
            });
        } catch (Exception e) {
            payCallBack.onPayFail(payInfo, new PayResult(2000, "Create order failed: " + e.getMessage(), payInfo.getGameTradeNo()));
        }
    }

    public static void cancelOrder(String channelId, String planId, CreateOrderResponse response) {
        try {
            JSONObject body = new JSONObject().put("appId", XGInfo.getXGAppId()).put("channelId", channelId)
                    .put("planId", planId).put("tradeNo", response.getTradeNo());
            HttpUtils.executeHttpPost(XGInfo.getXGRechargeUrl() + "/order/cancel", body.toString(), true, new IHttpExecuteCallback() {
                @Override
                public void callback(int code, String answer) {
                    XGLog.i("cancel order " + code + " " + answer);
                }
            });
        } catch (Exception e) {
            XGLog.w("cancel order failed: " + e.getMessage());
        }
    }
}
