package com.syverio.client.google.impl.util.google;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Play billing: the purchases an account owns.
 */
public class Inventory {

    private final List<Purchase> mPurchases;

    Inventory(List<Purchase> purchases) {
        mPurchases = new ArrayList<>(purchases);
    }

    public List<Purchase> getAllPurchases() {
        return new ArrayList<>(mPurchases);
    }
}
