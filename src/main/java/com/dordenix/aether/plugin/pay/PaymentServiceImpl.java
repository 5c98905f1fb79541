/*
 * Loads virtual stores and the user's purchases, and consumes purchases, over HTTP through Volley,
 * reporting results and failures to registered listeners. The base URLs come from the service list
 * inside the signed-in account's token. onAuthenticated reads them on the first activity creation
 * and on each auth event, and saves them to shared preferences. The first time a payment URL
 * appears, listeners receive didInitializePaymentService. Each operation needs a logged-in
 * account; otherwise it reposts itself every second until its retry budget runs out. Server
 * replies and Volley errors both go to one parse method per operation, with errors first turned
 * into a JSON body by standardErrorResponse.
 */
package com.dordenix.aether.plugin.pay;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dordenix.aether.AetherSDK;
import com.dordenix.aether.core.ActivityLifecycleListener;
import com.dordenix.aether.core.AetherPluginInitializer;
import com.dordenix.aether.core.ServiceNotFoundException;
import com.dordenix.aether.discovery.AetherPlugin;
import com.dordenix.aether.discovery.AetherPluginType;
import com.dordenix.aether.internal.AetherRequest;
import com.dordenix.aether.internal.AetherResponse;
import com.dordenix.aether.plugin.auth.AetherAccount;
import com.dordenix.aether.plugin.auth.AetherServiceInfo;
import com.dordenix.aether.plugin.auth.AuthService;

import java.lang.ref.WeakReference;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@AetherPlugin(id = "payment", type = AetherPluginType.Service)
public class PaymentServiceImpl extends ActivityLifecycleListener implements PaymentService, AuthService.Listener {
    private static String LOG_TAG = "AetherSDK#Pay";

    /**
     * Holds the application context and is set only once. onAuthenticated writes the resolved URLs
     * to shared preferences through it, so it must be set before that first call.
     */
    private WeakReference<Context> mAppContext = null;
    /**
     * Last store list that parsed successfully. Each 200 response replaces it as a whole, while
     * failures leave the previous list in place.
     */
    private List<VirtualStore> mStores = null;
    /**
     * Last loaded purchases, replaced whole on each load. parseConsumeResult edits it in place and
     * creates it if nothing was loaded yet.
     */
    private List<VirtualStoreTxn> mTransactions = null;
    /**
     * A set, so registering the same listener twice keeps one entry, though registerListener still
     * sends it the init callback again.
     */
    private Set<Listener> mListeners = new HashSet<>();
    private AuthService mAuthService = null;
    /**
     * Bound to the main looper in onActivityCreated. Every not-logged-in retry is posted here, so
     * retried calls run on the main thread.
     */
    private Handler mHandler;
    private RequestQueue mRequestQueue = null;
    /**
     * Stays null until an authenticated token lists a "payment" service. Its change from null to
     * set fires didInitializePaymentService, and registerListener checks it to see whether that
     * already happened.
     */
    private String mPaymentURL = null;
    private String mTelemetryURL = null;

    // Number of times to retry.
    private int _storeDataRetries = 10;
    /**
     * Each operation has one retry budget shared by all of its pending calls. Any server answer,
     * success or error, and running out of it reset it to 10, so the next wait for login starts
     * with the full budget.
     */
    private int _newtxnRetries = 10;
    private int _consumeRetries = 10;

    @Override
    public void registerPlugin(String id, Class<?> intf, Object instance) {
    }

    /**
     * Injection point for the auth dependency. If it is never called, onActivityCreated looks the
     * service up under the name "auth" instead.
     */
    @AetherPluginInitializer
    public void initialize(AuthService authService) {
        mAuthService = authService;
    }

    /** {@inheritDoc} */
    @Override
    public void loadStoreData() {
        // The account is read again on each attempt, so a login that finishes during the retry
        // wait is picked up by the next attempt.
        AetherAccount account = mAuthService.getAccount();

        if (account != null && account.isLoggedIn()) {
            // The success and error listeners both reset the budget and go through parseStoreData,
            // so listeners get callbacks by one path whether the server answered or Volley failed.
            AetherRequest req = new AetherRequest(Request.Method.GET,
                    mPaymentURL + "/pay/stores", null,
                    new Response.Listener<AetherResponse>() {
                        @Override
                        public void onResponse(AetherResponse response) {
                            _storeDataRetries = 10;
                            parseStoreData(response);
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            AetherResponse errResponse = standardErrorResponse(error);
                            _storeDataRetries = 10;
                            parseStoreData(errResponse);
                        }
                    });

            // The JWT is read from the current token at send time, so calls made after a renewal
            // carry the renewed token.
            req.addHeader("Authorization", "Bearer " + account.getToken().getJWT());
            mRequestQueue.add(req);
        } else if (_storeDataRetries > 0) {
            // Budget trace: starting at 10, ten logged-out checks each decrement and repost after
            // 1000 ms. The eleventh finds 0 and fails, so the caller hears "Not logged in." after
            // about ten seconds.
            _storeDataRetries--;
            Log.w(LOG_TAG, "loadStoreData(): Not logged in. Rescheduling.");

            // Hand this back to our handler
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadStoreData();
                }
            }, 1000);
        } else {
            // The reset comes before the notification, so a listener that calls loadStoreData
            // again from the failure callback starts with a full budget.
            _storeDataRetries = 10;
            for(Listener l : mListeners)
                l.didFailToLoadStoreData(this, new PaymentError(0, 2L, "", "Not logged in."));
        }
    }


    /** {@inheritDoc} */
    @Override
    public void loadTransactions(final boolean withHistory) {
        AetherAccount account = mAuthService.getAccount();

        if (account != null && account.isLoggedIn()) {
            String url = mPaymentURL + "/pay/purchases";
            // With withHistory the query "?history=true" is added; otherwise the plain path is
            // fetched.
            if (withHistory) url = url + "?history=true";
            AetherRequest req = new AetherRequest(Request.Method.GET, url, null,
                    new Response.Listener<AetherResponse>() {
                        @Override
                        public void onResponse(AetherResponse response) {
                            _newtxnRetries = 10;
                            parseTransactions(response);
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            AetherResponse errResponse = standardErrorResponse(error);
                            _newtxnRetries = 10;
                            parseTransactions(errResponse);
                        }
                    });

            req.addHeader("Authorization", "Bearer " + account.getToken().getJWT());
            mRequestQueue.add(req);
        } else if (_newtxnRetries > 0) {
            // Follows the same ten-step, one-second schedule as loadStoreData on its own counter,
            // so store and purchase retries don't drain each other. withHistory is carried into
            // each repost.
            _newtxnRetries--;
            Log.w(LOG_TAG, "loadNewTransactions(): Not logged in. Rescheduling.");

            // Hand this back to our handler
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadTransactions(withHistory);
                }
            }, 1000);
        } else {
            _newtxnRetries = 10;
            for(Listener l : mListeners)
                l.didFailToLoadTransactions(this, new PaymentError(0, 3L, "",
                        "loadNewTransactions(): Not logged in."));
        }
    }


    /** {@inheritDoc} */
    @Override
    public void consumeTransaction(final String txid) {
        AetherAccount account = mAuthService.getAccount();

        if (account != null && account.isLoggedIn()) {
            JSONObject postData = new JSONObject();
            try {
                postData.put("txid", txid);
            } catch (JSONException e) {}

            // Posts {"txid": txid} to the same /pay/purchases path that loadTransactions reads
            // with GET. txid is captured, so every callback and retry reports the same id.
            AetherRequest req = new AetherRequest(Request.Method.POST, mPaymentURL + "/pay/purchases", postData,
                    new Response.Listener<AetherResponse>() {
                        @Override
                        public void onResponse(AetherResponse response) {
                            _consumeRetries = 10;
                            parseConsumeResult(txid, response);
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            AetherResponse errResponse = standardErrorResponse(error);
                            _consumeRetries = 10;
                            parseConsumeResult(txid, errResponse);
                        }
                    }
            );

            // Set the headers on the request
            req.addHeader("Authorization", "Bearer " + account.getToken().getJWT());
            mRequestQueue.add(req);

        } else if (_consumeRetries > 0) {
            // Uses its own counter. Each repost runs the whole method again, so the JSON body is
            // built once the user is logged in.
            _consumeRetries--;
            Log.w(LOG_TAG, "consumeTransaction(): Not logged in. Rescheduling");
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    consumeTransaction(txid);
                }
            }, 1000);
        } else {
            _consumeRetries = 10;
            for(Listener l : mListeners)
                l.didFailToConsumeTransaction(this, txid, new PaymentError(0, 3L, "",
                        "consumeTransaction(): Not logged in."));
        }
    }


    /** {@inheritDoc} */
    @Override
    public void registerListener(Listener l) {
        // Sends the init event at once if the payment URL is already known. A listener registered
        // after initialization would otherwise miss it, because onAuthenticated sends it only on
        // the first change.
        mListeners.add(l);
        if(mPaymentURL != null) {
            l.didInitializePaymentService(this);
        }
    }


    @Override
    public void removeListener(Listener l) {
        mListeners.remove(l);
    }

    @Override
    public void setRequestQueue(RequestQueue requestQueue) {
        // Every request is added to this queue, so it must be set before any operation reaches a
        // logged-in account.
        mRequestQueue = requestQueue;
    }


    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // Only the first created activity sets up the service. Later activities are ignored. Its
        // application context is kept, so the service outlives that activity.
        if(mAppContext != null) return;

        // Set before the onAuthenticated call below, which writes preferences through this
        // reference.
        mAppContext = new WeakReference<Context>(activity.getApplicationContext());
        mHandler = new Handler(Looper.getMainLooper());

        // Look up the auth service if it was not injected; a missing service is only logged.
        if(mAuthService == null) {
            try {
                // A failed lookup is only logged, and setup goes on without auth, so no URL is
                // resolved and no auth listener is registered.
                mAuthService = (AuthService) AetherSDK.getService("auth");
            } catch (ServiceNotFoundException snfEx) {
                Log.e(LOG_TAG, "Aether Auth Service Dependency not found.");
            }
        }

        if (mAuthService != null) {
            // Handles an account that was already signed in before the first activity, then
            // subscribes for later logins and renewals.
            onAuthenticated(mAuthService.getAccount());
            mAuthService.registerListener(this);
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // These lifecycle hooks only pass through to the base class; setup happens solely in
        // onActivityCreated.
        super.onActivityStarted(activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        super.onActivityResumed(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        super.onActivityPaused(activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        super.onActivityStopped(activity);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        super.onActivityDestroyed(activity);
    }

    @Override
    public Application.ActivityLifecycleCallbacks getActivityListener() {
        // This service object is itself the lifecycle callbacks object.
        return this;
    }


    @Override
    public void onAuthenticated(AetherAccount account) {
        // Null or logged-out accounts change nothing, so URLs resolved earlier stay in place.
        if(account == null || !account.isLoggedIn()) return;
        // Captured before the loop so the init event fires only when the URL goes from null to
        // set, not on every renewal.
        Boolean wasPaymentURLUnset = (mPaymentURL == null);

        if(account.getToken() != null) {
            for (AetherServiceInfo svcInfo : account.getToken().getServices()) {
                // If the token lists "payment" more than once, the last entry wins, and each match
                // rewrites the stored preference.
                if (svcInfo.getName().equals("payment")) {
                    mPaymentURL = svcInfo.getUrl();
                    // The regex strips one trailing slash so that paths can be appended: "base/"
                    // becomes "base", then "base/pay/stores". "base//" loses only its last slash.
                    mPaymentURL = mPaymentURL.replaceAll("/$", "");
                    // apply() writes in the background; the value goes under "pay_url" in the
                    // private "aether" preferences.
                    mAppContext.get().getSharedPreferences("aether", Context.MODE_PRIVATE)
                            .edit().putString("pay_url", mPaymentURL).apply();
                }

                if (svcInfo.getName().equals("telemetry")) {
                    mTelemetryURL = svcInfo.getUrl();
                    mTelemetryURL = mTelemetryURL.replaceAll("/$", "");
                    mAppContext.get().getSharedPreferences("aether", Context.MODE_PRIVATE)
                            .edit().putString("telemetry_url", mTelemetryURL).apply();
                }
            }

            // With no token, or with no "payment" entry, no event is sent and the service stays
            // uninitialized.
            if (wasPaymentURLUnset && mPaymentURL != null) {
                for(Listener l : mListeners) {
                    l.didInitializePaymentService(this);
                }
            }
        }
    }


    @Override
    public void onAuthenticationFailed(int status, long code, String refId, String message) {
        // Do nothing
    }


    @Override
    public void onAuthenticationRenewed(AetherAccount account) {
        // A renewed token may carry new service URLs, so it is processed like a login. If the
        // payment URL was already set, no init event is sent again.
        onAuthenticated(account);
    }

    @Override
    public void onLinkIdentity() {
        // Do nothing
    }

    @Override
    public void onLinkIdentityFailed(int status, long code, String refId, String message) {
        // Do nothing
    }

    ////// Response Handlers

    private void parseStoreData(AetherResponse response) {
        try {
            // Only status 200 counts as success. Any other status, including the 0 from
            // standardErrorResponse, takes the error branch.
            if (response.getStatusCode() == 200) {
                List<VirtualStore> vs = new ArrayList<>();
                JSONArray dataArray = response.getJSONArray();

                for (int i = 0; i < dataArray.length(); i++) {
                    JSONObject jo = dataArray.getJSONObject(i);
                    vs.add(new VirtualStore(jo));
                }

                // Assigned only after the loop, so a malformed element that throws part way
                // through leaves the earlier list untouched.
                mStores = vs;
                for (Listener l : mListeners)
                    l.didLoadStoreData(this, mStores);
            } else {
                // Error response
                JSONObject err = response.getJSONObject();
                // These defaults fill in for fields the error body lacks. Example: status 500 with
                // body {"msg":"x"} gives PaymentError(500, 2, "", "x").
                String refId = "";
                long code = 2L;
                String message = "A network error has occurred.";

                if (err.has("refId")) refId = (String) err.get("refId");
                if (err.has("code")) code = err.getLong("code");
                if (err.has("msg")) message = (String) err.get("msg");

                for (Listener l : mListeners)
                    l.didFailToLoadStoreData(this, new PaymentError(response.getStatusCode(), code, refId, message));
            }
        } catch (JSONException ex) {
            // A parse failure reports status 0 and code 100001 with the exception text, whatever
            // HTTP status arrived.
            Log.e(LOG_TAG, "loadStoreData(): Error parsing response.", ex);
            for (Listener l : mListeners)
                l.didFailToLoadStoreData(this, new PaymentError(0, 100001L, "", ex.getMessage()));
        }
    }

    private void parseTransactions(AetherResponse response) {
        try {
            // Follows parseStoreData step by step: the same status test, error defaults and
            // parse-failure report.
            if (response.getStatusCode() == 200) {

                List<VirtualStoreTxn> txns = new ArrayList<VirtualStoreTxn>();
                JSONArray txnArray = response.getJSONArray();

                for(int i = 0; i < txnArray.length(); i++) {
                    JSONObject txnData = txnArray.getJSONObject(i);
                    VirtualStoreTxn txn = new VirtualStoreTxn(txnData);
                    txns.add(txn);
                }

                mTransactions = txns;
                // Listeners receive the very list now held in mTransactions, which
                // parseConsumeResult later changes in place.
                for(Listener l : mListeners)
                    l.didLoadTransactions(this, txns);
            } else {
                // Error response
                JSONObject err = response.getJSONObject();
                String refId = "";
                long code = 2L;
                String message = "A network error has occurred.";

                if(err.has("refId")) refId = (String)err.get("refId");
                if(err.has("code")) code = err.getLong("code");
                if(err.has("msg")) message = (String)err.get("msg");

                for(Listener l : mListeners)
                    l.didFailToLoadTransactions(this, new PaymentError(response.getStatusCode(), code, refId, message));
            }
        } catch (JSONException ex) {
            Log.e(LOG_TAG, "loadNewTransactions(): Error parsing response.", ex);
            for(Listener l : mListeners)
                l.didFailToLoadTransactions(this, new PaymentError(0, 100001L, "", ex.getMessage()));
        }
    }

    private void parseConsumeResult(final String txid, AetherResponse response) {
        try {
            if (response.getStatusCode() == 200) {
                // The updated record is built before the list is touched, so a parse error leaves
                // mTransactions as it was.
                VirtualStoreTxn consumedTxn = new VirtualStoreTxn(response.getJSONObject());

                if(mTransactions == null) mTransactions = new ArrayList<VirtualStoreTxn>();

                // Finds the first entry with the same txid. Trace: with [A, B, C] and B's id,
                // index 1 is removed and the new record appended, giving [A, C, B']. An unknown id
                // just appends.
                int txnToRemove = -1;
                for(int i = 0; i < mTransactions.size(); i++) {
                    if(mTransactions.get(i).getTxid().equals(txid)) {
                        txnToRemove = i;
                        break;
                    }
                }

                if(txnToRemove != -1) mTransactions.remove(txnToRemove);
                mTransactions.add(consumedTxn);

                for(Listener l : mListeners) {
                    l.didConsumeTransaction(this, consumedTxn);
                }

            } else {
                // Error response
                JSONObject err = response.getJSONObject();
                String refId = "";
                long code = 2L;
                String message = "A network error has occurred.";

                if(err.has("refId")) refId = (String)err.get("refId");
                if(err.has("code")) code = err.getLong("code");
                if(err.has("msg")) message = (String)err.get("msg");

                for(Listener l : mListeners)
                    l.didFailToConsumeTransaction(this, txid, new PaymentError(response.getStatusCode(), code, refId, message));
            }
        } catch (JSONException ex) {
            Log.e(LOG_TAG, "consumeTransaction(): Error parsing response.", ex);
            for(Listener l : mListeners)
                l.didFailToConsumeTransaction(this, txid, new PaymentError(0, 100001L, "", ex.getMessage()));
        }
    }


    private AetherResponse standardErrorResponse(VolleyError error) {
        // networkResponse is null when Volley got no HTTP reply, as on a timeout. The reply built
        // here has status 0, so the parsers take their error branch and report code 1000003 and
        // "Network Error.".
        if(error == null || error.networkResponse == null) {
            JSONObject payload = createErrorPayload(0, 1000003L,
                    "", "Network Error.");
            return new AetherResponse(0,
                    Collections.emptyMap(), payload);
        }

        int status = error.networkResponse.statusCode;
        JSONObject payload;

        try {
            // The body is read as UTF-8 and must be a JSON object. An empty or non-JSON body gives
            // code 100001 and keeps the real HTTP status.
            payload = new JSONObject(new String(error.networkResponse.data,
                    Charset.forName("UTF-8")));
        } catch (JSONException je) {
            payload = createErrorPayload(error.networkResponse.statusCode,
                    100001L,
                    "", "Could not parse error response from server.");
        }

        return new AetherResponse(status, error.networkResponse.headers, payload);
    }

    private JSONObject createErrorPayload(int status, long code, String refId, String message) {
        // The keys match what the parsers read ("code", "refId", "msg"). A null refId or message
        // leaves its key out, so the parser's default is used.
        JSONObject payload = new JSONObject();
        try {
            payload.put("status", status);
            payload.put("code", code);
            if(refId != null) payload.put("refId", refId);
            if(message != null) payload.put("msg", message);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return payload;
    }
}
