package com.syverio.client.google.impl;

import android.app.Activity;

import com.syverio.client.api.utils.XGLog;
import com.syverio.client.google.impl.util.PayCheckedCallback;
import com.syverio.client.google.impl.util.XGEvent;
import com.syverio.client.google.impl.util.XGGoogleUtil;
import com.syverio.client.google.impl.util.google.IabHelper;
import com.syverio.client.google.impl.util.google.IabResult;
import com.syverio.client.google.impl.util.google.Inventory;
import com.syverio.client.google.impl.util.google.Purchase;

/**
 * Handles an inventory query: every purchase still owned, that is not yet consumed, is posted to
 * the XG server again, which consumes it once the server accepts it. With a PayCheckedCallback the
 * query is the check before a payment, and its outcome is passed on.
 */
public class QueryInventoryCallback implements IabHelper.QueryInventoryFinishedListener {

    private final Activity mActivity;
    private final IabHelper mHelper;
    private final PayCheckedCallback mPayCheckedCallback;

    public QueryInventoryCallback(Activity activity, IabHelper helper) {
        this(activity, helper, null);
    }

    public QueryInventoryCallback(Activity activity, IabHelper helper, PayCheckedCallback payCheckedCallback) {
        mActivity = activity;
        mHelper = helper;
        mPayCheckedCallback = payCheckedCallback;
    }

    @Override
    public void onQueryInventoryFinished(IabResult result, Inventory inv) {
        XGEvent.onEventNotify(XGEvent.QueryInventoryFinish, XGEvent.QueryInventoryFinishVal, null);
        if (result.isFailure()) {
            XGLog.w("Failed to query inventory: " + result);
            XGEvent.onEventNotify(XGEvent.QueryInventoryFail, XGEvent.QueryInventoryFailVal, null);
            if (mPayCheckedCallback != null) {
                mPayCheckedCallback.fail();
            }
            return;
        }

        for (Purchase purchase : inv.getAllPurchases()) {
            XGGoogleUtil.payNotifyXgServer(mActivity, purchase, mHelper);
        }
        if (mPayCheckedCallback != null) {
            mPayCheckedCallback.success();
        }
    }
}
