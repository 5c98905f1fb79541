package com.syverio.client.core.service;

import com.syverio.client.api.entity.PayInfo;
import com.syverio.client.core.entity.CreateOrderResponse;

/**
 * Stand-in for the game SDK aggregator that channel plug-ins run in: an order the XG server created.
 */
public interface OrderCallBack {

    void onOrderCreated(PayInfo payment, CreateOrderResponse response);
}
