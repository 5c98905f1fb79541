package com.syverio.client.google.impl.util;

/**
 * The outcome of the inventory check that runs before a payment.
 */
public interface PayCheckedCallback {

    void success();

    void fail();
}
