package com.syverio.client.api.callback;

import com.syverio.client.api.entity.PayInfo;
import com.syverio.client.api.entity.PayResult;

/**
 * Stand-in for the game SDK aggregator that channel plug-ins run in: the game's payment callback.
 */
public interface PayCallBack {

    void onPaySuccess(PayInfo payInfo, PayResult payResult);

    void onPayFail(PayInfo payInfo, PayResult payResult);

    void onPayCancel(PayInfo payInfo, PayResult payResult);
}
