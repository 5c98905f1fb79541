package com.syverio.client.google.impl.util.google;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Stand-in for Google Play billing's helper. Setup succeeds; inventory queries answer the
 * purchases the device's account owns; consuming removes one. A purchase flow is answered as the
 * Play purchase screen would, through handleActivityResult: the user cancels (-1005), unless
 * sPaid is set, which only test code does, when the purchase comes back carrying the developer
 * payload. Answers arrive on the main thread.
 */
public class IabHelper {

    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;

    private static final List<Purchase> sOwned = new ArrayList<>();
    private static boolean sPaid = false;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final String mPackageName;
    private boolean mDisposed = false;
    private String mAsyncOperation = null;
    private int mRequestCode;
    private String mPurchasingSku;
    private String mPayload;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    /**
     * The public key is ignored here, while the Play helper keeps it to check each purchase's
     * signature.
     */
    public IabHelper(Context context, String base64PublicKey) {
        mPackageName = context.getPackageName();
    }

    /**
     * Setup here always reports success without binding to any billing service; the Play helper
     * binds to that service and can report a failure.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        checkNotDisposed();
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }
        });
    }

    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        flagStartAsync("refresh inventory");
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Inventory inventory;
                synchronized (sOwned) {
                    inventory = new Inventory(sOwned);
                }
                mAsyncOperation = null;
                listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory);
            }
        });
    }

    public void launchPurchaseFlow(Activity activity, String sku, final int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData) throws IabAsyncInProgressException {
        flagStartAsync("launchPurchaseFlow");
        mRequestCode = requestCode;
        mPurchasingSku = sku;
        mPayload = extraData;
        mPurchaseListener = listener;
        // No purchase screen is started here: the helper calls handleActivityResult itself,
        // whereas with the Play helper the app must forward its activity result to that method.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!sPaid) {
                    handleActivityResult(requestCode, Activity.RESULT_CANCELED, null);
                    return;
                }
                try {
                    String json = new JSONObject().put("orderId", "GPA." + UUID.randomUUID())
                            .put("packageName", mPackageName).put("productId", mPurchasingSku)
                            .put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                            .put("developerPayload", mPayload).put("purchaseToken", UUID.randomUUID().toString()).toString();
                    // The signature here is a plain SHA-256 digest of the purchase JSON rather
                    // than Google Play's RSA signature, and handleActivityResult does not check
                    // it.
                    byte[] digest = MessageDigest.getInstance("SHA-256").digest(json.getBytes("UTF-8"));
                    Intent data = new Intent().putExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK)
                            .putExtra("INAPP_PURCHASE_DATA", json)
                            .putExtra("INAPP_DATA_SIGNATURE", Base64.encodeToString(digest, Base64.NO_WRAP));
                    handleActivityResult(requestCode, Activity.RESULT_OK, data);
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        });
    }

    /**
     * Returns false for a result that is not the pending purchase flow's.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // The Play helper answers a null result intent with a bad-response error (-1002); here a
        // cancel with no intent is reported as a user cancel.
        if (requestCode != mRequestCode || mPurchaseListener == null) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        mPurchaseListener = null;
        mAsyncOperation = null;
        if (resultCode == Activity.RESULT_OK && data != null && data.getIntExtra("RESPONSE_CODE", -1) == BILLING_RESPONSE_RESULT_OK) {
            try {
                Purchase purchase = new Purchase(data.getStringExtra("INAPP_PURCHASE_DATA"), data.getStringExtra("INAPP_DATA_SIGNATURE"));
                synchronized (sOwned) {
                    sOwned.add(purchase);
                }
                listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
            } catch (Exception e) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Bad purchase data."), null);
            }
        } else if (resultCode == Activity.RESULT_CANCELED) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
        } else {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response."), null);
        }
        return true;
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) throws IabAsyncInProgressException {
        flagStartAsync("consume");
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                boolean owned = false;
                synchronized (sOwned) {
                    for (int i = 0; i < sOwned.size() && !owned; i++) {
                        if (sOwned.get(i).getToken().equals(purchase.getToken())) {
                            sOwned.remove(i);
                            owned = true;
                        }
                    }
                }
                mAsyncOperation = null;
                listener.onConsumeFinished(purchase, owned ? new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku())
                        : new IabResult(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, "Item not owned: " + purchase.getSku()));
            }
        });
    }

    public void disposeWhenFinished() {
        mDisposed = true;
    }

    private void checkNotDisposed() {
        if (mDisposed) throw new IllegalStateException("IabHelper was disposed of.");
    }

    private void flagStartAsync(String operation) throws IabAsyncInProgressException {
        checkNotDisposed();
        if (mAsyncOperation != null) {
            throw new IabAsyncInProgressException("Can't start async operation (" + operation
                    + ") because another async operation (" + mAsyncOperation + ") is in progress.");
        }
        mAsyncOperation = operation;
    }
}
