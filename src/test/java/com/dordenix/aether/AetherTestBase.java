/*
 * Gives each Robolectric test a running StandInServer wrapped in an AetherServer, plus a freshly
 * reset AetherSDK singleton. A subclass then calls startSdk(), login() and await() in that order,
 * since login() uses the auth field that startSdk() sets. The class registers itself as the auth,
 * mediation and payment listener. Each callback appends a short text record to events, so a test
 * states outcomes as prefix counts such as count("start p1").
 */
package com.dordenix.aether;

import android.app.Activity;

import com.dordenix.aether.plugin.auth.AetherAccount;
import com.dordenix.aether.plugin.auth.AetherIdentity;
import com.dordenix.aether.plugin.auth.AuthService;
import com.dordenix.aether.plugin.mediation.MediationError;
import com.dordenix.aether.plugin.mediation.MediationService;
import com.dordenix.aether.plugin.mediation.RewardItem;
import com.dordenix.aether.plugin.pay.PaymentError;
import com.dordenix.aether.plugin.pay.PaymentService;
import com.dordenix.aether.plugin.pay.VirtualStore;
import com.dordenix.aether.plugin.pay.VirtualStoreTxn;
import com.standin.server.AetherServer;
import com.standin.server.StandInServer;

import examples.MainLoop;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;

/**
 * Starts the stand-in server and the SDK as a host does, and records every listener call as text.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AetherTestBase implements AuthService.Listener, MediationService.Listener, PaymentService.Listener {

    protected StandInServer server;
    protected AetherServer aether;
    protected AuthService auth;
    /**
     * Copy-on-write, so callbacks can append while count() streams over a snapshot without
     * ConcurrentModificationException.
     */
    protected final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * Set by the three payment failure callbacks, keeping the full error after the text record has
     * reduced it to its code.
     */
    protected PaymentError lastPaymentError;

    @Before
    public void startServer() throws Exception {
        server = new StandInServer(0);
        aether = new AetherServer(server);
        Field instance = AetherSDK.class.getDeclaredField("_instance");
        instance.setAccessible(true);
        // Clearing the static _instance makes each test's startSdk bootstrap a new SDK instead of
        // reusing one left by an earlier test.
        instance.set(null, null);
    }

    /** Ends the server and, as the end of a process would, the auth service's re-auth timer. */
    @After
    public void stopServer() throws Exception {
        server.stop();
        // auth is set only by startSdk, and JUnit makes a new test object per test, so tests that
        // never started the SDK skip this.
        if (auth != null) {
            Field scheduler = auth.getClass().getDeclaredField("mScheduler");
            scheduler.setAccessible(true);
            ((ExecutorService) scheduler.get(auth)).shutdownNow();
        }
    }

    /** Bootstraps the SDK and creates the first activity, pointing auth at the stand-in server. */
    protected void startSdk() throws Exception {
        AetherSDK.bootstrap(RuntimeEnvironment.getApplication());
        Robolectric.buildActivity(Activity.class).setup();
        auth = (AuthService) AetherSDK.getService("auth");
        // Overridden before any listener is added or login runs, so authenticate() in login()
        // targets the server started in startServer.
        auth.overrideEndpoint(server.getUrl());
        // All three listeners are registered here, before any login(), so events from the first
        // authentication are recorded.
        auth.registerListener(this);
        ((MediationService) AetherSDK.getService("mediation")).registerListener(this);
        ((PaymentService) AetherSDK.getService("payment")).registerListener(this);
    }

    protected void login() {
        // The cast gives the null identity the AetherIdentity type the call expects.
        auth.authenticate("test-key", "test-secret", new String[]{"mediation", "payment"}, (AetherIdentity) null);
        // A failed authentication records only authFailed, which never satisfies this wait.
        await("authenticated ");
    }

    protected void await(final String prefix) {
        // Counts are cumulative: once a matching event is recorded, every later await on the same
        // prefix returns at once, so a second occurrence is not waited for.
        MainLoop.runUntil(() -> count(prefix) > 0);
    }

    protected long count(String prefix) {
        // Plain startsWith, so prefixes end in a space: st would match start, stop and stores
        // records alike.
        return events.stream().filter(e -> e.startsWith(prefix)).count();
    }

    protected static void writeFile(String name, String text) throws Exception {
        // Written under the application's files directory as UTF-8, replacing any existing file of
        // that name.
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes("UTF-8"));
        }
    }

    public void onAuthenticated(AetherAccount account) {
        events.add("authenticated " + account.getUID());
    }

    public void onAuthenticationFailed(int status, long code, String refId, String message) {
        // refId and message are dropped; only status and code go into the record.
        events.add("authFailed " + status + " " + code);
    }

    public void onAuthenticationRenewed(AetherAccount account) {
        events.add("renewed " + account.getUID());
    }

    public void onLinkIdentity() {
        events.add("linked");
    }

    public void onLinkIdentityFailed(int status, long code, String refId, String message) {
        events.add("linkFailed " + status + " " + code);
    }

    public void didPreload(Object provider, String placementId, JSONObject data) {
        events.add("preload " + placementId);
    }

    public void didFailToPreload(Object provider, String placementId, MediationError error) {
        events.add("preloadFailed " + placementId + " " + error.getCode());
    }

    /**
     * Records nothing, so a test cannot await availability changes.
     */
    public void didChangeAvailability(Object provider, String placementId, JSONObject data, Boolean available) {
    }

    public void didFailToStart(Object provider, String placementId, MediationError error) {
        events.add("startFailed " + placementId);
    }

    public void didStart(Object provider, String placementId, JSONObject data) {
        // The d value of data is appended, or nothing when data lacks that key.
        events.add("start " + placementId + " " + data.optString("d"));
    }

    public void didClick(Object provider, String placementId, JSONObject data) {
        events.add("click " + placementId);
    }

    public void didStop(Object provider, String placementId, JSONObject data) {
        events.add("stop " + placementId);
    }

    public void didConfirmReward(Object provider, String placementId, JSONObject data, List<RewardItem> items) {
        // Only the first reward item goes into the record, as quantity then type.
        events.add("reward " + placementId + " " + items.get(0).getRewardQty() + " " + items.get(0).getRewardType());
    }

    /**
     * Records nothing, so a reward failure leaves no trace in events.
     */
    public void didFailReward(Object provider, String placementId, MediationError error) {
    }

    public void didFailToInit(Object provider, MediationError error) {
        events.add("initFailed " + error.getCode());
    }

    public void didInitializePaymentService(PaymentService service) {
        events.add("paymentReady");
    }

    public void didLoadStoreData(PaymentService service, List<VirtualStore> stores) {
        // Records the store count and only the first store's name.
        events.add("stores " + stores.size() + " " + stores.get(0).getName());
    }

    public void didFailToLoadStoreData(PaymentService service, PaymentError error) {
        lastPaymentError = error;
        events.add("storesFailed " + error.getCode());
    }

    public void didLoadTransactions(PaymentService service, List<VirtualStoreTxn> transactions) {
        StringBuilder text = new StringBuilder("txns");
        // One token per transaction, with * marking a consumed one: gem consumed and coin not give
        // txns gem* coin.
        for (VirtualStoreTxn txn : transactions) text.append(" ").append(txn.getItem()).append(txn.isConsumed() ? "*" : "");
        events.add(text.toString());
    }

    public void didFailToLoadTransactions(PaymentService service, PaymentError error) {
        lastPaymentError = error;
        events.add("txnsFailed " + error.getCode());
    }

    public void didConsumeTransaction(PaymentService service, VirtualStoreTxn transaction) {
        events.add("consumed " + transaction.getTxid());
    }

    public void didFailToConsumeTransaction(PaymentService service, String txid, PaymentError error) {
        lastPaymentError = error;
        // Status and code both appear here, unlike the other payment failures, which record only
        // the code.
        events.add("consumeFailed " + txid + " " + error.getStatus() + " " + error.getCode());
    }
}
