/*
 * Tests the payment service against the server's store list and the purchases it grants to the
 * logged-in uid. Tests wait for "paymentReady" after login before paying or loading data, and
 * match listener event strings that list store counts and names, transaction products and failure
 * codes. One test sets the SDK up by hand with no live activity, and one steps the main looper in
 * virtual seconds to time logged-out retries.
 */
package com.dordenix.aether.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.dordenix.aether.AetherSDK;
import com.dordenix.aether.AetherTestBase;
import com.dordenix.aether.plugin.auth.AuthService;
import com.dordenix.aether.plugin.mediation.MediationService;
import com.dordenix.aether.plugin.pay.PaymentService;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.ref.WeakReference;
import java.time.Duration;

public class PaymentServiceTest extends AetherTestBase {

    private PaymentService payment() throws Exception {
        return (PaymentService) AetherSDK.getService("payment");
    }

    @Test
    public void storesPurchasesAndConsumption() throws Exception {
        // One store is served, so the event lists the count 1 and then its name.
        aether.setStores(new JSONArray("[{\"id\": \"gems\", \"name\": \"Gem shop\"}]"));
        startSdk();
        login();
        await("paymentReady");
        String uid = auth.getAccount().getUID();
        aether.grantPurchase(uid, "sword");
        // Only the shield transaction id is kept, so it is the one consumed. The false flag then
        // lists sword alone, and the true flag lists shield again marked with '*'.
        String txid = aether.grantPurchase(uid, "shield");

        payment().loadStoreData();
        await("stores 1 Gem shop");
        payment().loadTransactions(false);
        await("txns sword shield");
        payment().consumeTransaction(txid);
        await("consumed " + txid);
        payment().loadTransactions(false);
        await("txns sword");
        assertFalse(events.contains("txns sword shield*"));
        payment().loadTransactions(true);
        await("txns sword shield*");
    }

    @Test
    public void serverErrorBodiesBecomePaymentErrors() throws Exception {
        startSdk();
        login();
        String txid = aether.grantPurchase(auth.getAccount().getUID(), "sword");
        // An unknown id maps to 404 and 400001 with the server's message. Consuming a valid id
        // twice fails on the second call with 409 and 400002.
        payment().consumeTransaction("txn-404");
        await("consumeFailed txn-404 404 400001");
        assertEquals("Unknown transaction txn-404.", lastPaymentError.getMsg());
        payment().consumeTransaction(txid);
        payment().consumeTransaction(txid);
        await("consumeFailed " + txid + " 409 400002");
    }

    @Test
    public void loginAfterTheFirstActivityIsGoneSetsUpPaymentAndAds() throws Exception {
        // bootstrap is used instead of startSdk. The first activity is destroyed and collected,
        // with up to 20 gc tries 50 ms apart (about one second). Login must then set up payment
        // and ads with no live activity.
        AetherSDK.bootstrap(RuntimeEnvironment.getApplication());
        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
        WeakReference<Activity> gone = new WeakReference<>(first.get());
        first.pause().stop().destroy();
        first = null;
        for (int i = 0; i < 20 && gone.get() != null; i++) {
            System.gc();
            Thread.sleep(50);
        }
        // Without startSdk the endpoint and all three listeners are wired here before login.
        auth = (AuthService) AetherSDK.getService("auth");
        auth.overrideEndpoint(server.getUrl());
        auth.registerListener(this);
        payment().registerListener(this);
        MediationService mediation = (MediationService) AetherSDK.getService("mediation");
        mediation.registerListener(this);
        login();
        await("paymentReady");
        mediation.preloadEvent("level_end", null);
        await("preload level_end");
    }

    @Test
    public void loggedOutRequestsRetryThenFail() throws Exception {
        // Without a login both requests keep retrying. Stepping the main looper one second at a
        // time, no storesFailed appears during the first nine seconds; after the tenth each
        // request has failed exactly once.
        startSdk();
        payment().loadStoreData();
        payment().loadTransactions(false);
        for (int i = 0; i < 9; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertEquals(0, count("storesFailed"));
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, count("storesFailed 2"));
        assertEquals(1, count("txnsFailed 3"));
    }
}
