/*
 * Drives one Aether SDK session from start to finish on Robolectric. A StandInServer wrapped by
 * AetherServer supplies the store list and the granted purchases. The SDK is bootstrapped, and the
 * auth, mediation and payment services are fetched with getService, each with its own listener.
 * Every listener callback goes through print, which records a line in events. Each SDK call is
 * followed by await on the line that its success callback prints, so the steps run strictly in
 * order and none starts before the previous callback has arrived.
 */
package examples;

import android.app.Activity;

import com.dordenix.aether.AetherSDK;
import com.dordenix.aether.plugin.auth.AetherAccount;
import com.dordenix.aether.plugin.auth.AetherIdentity;
import com.dordenix.aether.plugin.auth.AuthService;
import com.dordenix.aether.plugin.auth.UserPwIdentity;
import com.dordenix.aether.plugin.mediation.MediationError;
import com.dordenix.aether.plugin.mediation.MediationService;
import com.dordenix.aether.plugin.mediation.RewardItem;
import com.dordenix.aether.plugin.pay.PaymentError;
import com.dordenix.aether.plugin.pay.PaymentService;
import com.dordenix.aether.plugin.pay.VirtualStore;
import com.dordenix.aether.plugin.pay.VirtualStoreTxn;
import com.standin.server.AetherServer;
import com.standin.server.StandInServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The host's part of the Aether SDK: bootstrap, authenticate, link, show a placement, and load,
 * list and consume purchases, against the stand-in server. Run: mvn -q test -Dtest=AetherExample
 */
@RunWith(RobolectricTestRunner.class)
public class AetherExample {

    /**
     * Lines recorded by print, in arrival order. await scans the whole list and nothing is
     * removed, so a line recorded earlier also satisfies any later wait on the same prefix.
     */
    private final List<String> events = new ArrayList<>();

    @Test
    public void run() throws Exception {
        // Built with 0 rather than 18601, so nothing here depends on a fixed address; the URL is
        // read back through getUrl for the auth endpoint.
        StandInServer server = new StandInServer(0);
        AetherServer aether = new AetherServer(server);
        // One store holding gem_pack and gem_chest, the same item ids that are granted as
        // purchases further down.
        aether.setStores(new JSONArray("[{\"id\": \"gems\", \"name\": \"Gem shop\", \"items\": [\"gem_pack\", \"gem_chest\"]}]"));

        AetherSDK.bootstrap(RuntimeEnvironment.getApplication());
        Robolectric.buildActivity(Activity.class).setup();

        AuthService auth = (AuthService) AetherSDK.getService("auth");
        // Points auth at the StandInServer; it has to come before authenticate, whose result the
        // listener and the await below depend on.
        auth.overrideEndpoint(server.getUrl());
        auth.registerListener(new AuthService.Listener() {
            public void onAuthenticated(AetherAccount account) {
                // getFriendlyUserId is read inside the callback, once the account exists.
                print("authenticated: uid " + account.getUID() + ", friendly id " + auth.getFriendlyUserId());
            }
            public void onAuthenticationFailed(int status, long code, String refId, String message) {
                print("authentication failed: " + status + " " + code + " " + message);
            }
            public void onAuthenticationRenewed(AetherAccount account) {
                print("renewed: " + account.getUID());
            }
            public void onLinkIdentity() {
                print("identity linked");
            }
            public void onLinkIdentityFailed(int status, long code, String refId, String message) {
                print("link failed: " + status + " " + code + " " + message);
            }
        });
        // Requests the mediation and payment services in the same call; the cast on null selects
        // the AetherIdentity parameter type.
        auth.authenticate("example-key", "example-secret", new String[]{"mediation", "payment"}, (AetherIdentity) null);
        // Matches only the success line: a failure prints "authentication failed", which does not
        // start with "authenticated", so a failed login ends in MainLoop.runUntil's 15-second
        // timeout.
        await("authenticated");
        // Linking is attempted only after await has confirmed authentication.
        auth.linkIdentity(new UserPwIdentity("player@example.com", "hunter2"));
        await("identity linked");

        MediationService mediation = (MediationService) AetherSDK.getService("mediation");
        mediation.registerListener(new MediationService.Listener() {
            public void didPreload(Object provider, String placementId, JSONObject data) {
                print("preloaded " + placementId);
            }
            public void didFailToPreload(Object provider, String placementId, MediationError error) {
                print("preload failed " + placementId + ": " + error.getMsg());
            }
            public void didChangeAvailability(Object provider, String placementId, JSONObject data, Boolean available) {
            }
            public void didFailToStart(Object provider, String placementId, MediationError error) {
                print("start failed " + placementId + ": " + error.getMsg());
            }
            public void didStart(Object provider, String placementId, JSONObject data) {
                // optString returns an empty string when data lacks the key, so this print does
                // not throw on a missing field.
                print("started " + placementId + " ad " + data.optString("d"));
            }
            public void didClick(Object provider, String placementId, JSONObject data) {
                print("clicked " + placementId);
            }
            public void didStop(Object provider, String placementId, JSONObject data) {
                print("stopped " + placementId);
            }
            public void didConfirmReward(Object provider, String placementId, JSONObject data, List<RewardItem> items) {
                print("rewarded " + placementId);
            }
            public void didFailReward(Object provider, String placementId, MediationError error) {
            }
            public void didFailToInit(Object provider, MediationError error) {
                print("mediation init failed: " + error.getMsg());
            }
        });
        mediation.preloadEvent("level_end", null);
        // "preload failed level_end" does not start with "preloaded level_end", so only a
        // successful preload lets the placement start.
        await("preloaded level_end");
        mediation.startEvent("level_end", null);
        // Waiting for the stop line rather than the start line lets the whole placement run before
        // the telemetry is counted.
        await("stopped level_end");
        print("telemetry the server recorded: " + aether.getTelemetry().size() + " posts");

        // The account is read only now, after the authenticated callback; its UID ties both
        // granted purchases to this user.
        String uid = auth.getAccount().getUID();
        aether.grantPurchase(uid, "gem_pack");
        // Only the second purchase's id is kept, and it is the one consumed at the end, so
        // gem_pack's transaction stays unconsumed.
        final String txid = aether.grantPurchase(uid, "gem_chest");
        PaymentService payment = (PaymentService) AetherSDK.getService("payment");
        payment.registerListener(new PaymentService.Listener() {
            public void didInitializePaymentService(PaymentService service) {
                print("payment ready");
            }
            public void didLoadStoreData(PaymentService service, List<VirtualStore> stores) {
                print("stores: " + stores);
            }
            public void didFailToLoadStoreData(PaymentService service, PaymentError error) {
                print("stores failed: " + error.getMsg());
            }
            public void didLoadTransactions(PaymentService service, List<VirtualStoreTxn> transactions) {
                StringBuilder list = new StringBuilder();
                // Renders each transaction as " txid=item", so two grants print as "transactions:
                // t1=gem_pack t2=gem_chest" with their real ids.
                for (VirtualStoreTxn txn : transactions) list.append(" ").append(txn.getTxid()).append("=").append(txn.getItem());
                print("transactions:" + list);
            }
            public void didFailToLoadTransactions(PaymentService service, PaymentError error) {
                print("transactions failed: " + error.getMsg());
            }
            public void didConsumeTransaction(PaymentService service, VirtualStoreTxn transaction) {
                print("consumed " + transaction.getTxid() + " (" + transaction.getItem() + ")");
            }
            public void didFailToConsumeTransaction(PaymentService service, String id, PaymentError error) {
                print("consume failed " + id + ": " + error.getCode() + " " + error.getMsg());
            }
        });
        payment.loadStoreData();
        // The trailing space matters: "stores failed: ..." begins with "stores" but not with
        // "stores: ", so only a successful load ends the wait.
        await("stores: ");
        payment.loadTransactions(false);
        await("transactions:");
        payment.consumeTransaction(txid);
        // Matches "consumed " with its space, which "consume failed" lacks, so a failed consume
        // runs into the timeout.
        await("consumed ");
        server.stop();
    }

    private void print(String line) {
        System.out.println("[AetherExample] " + line);
        events.add(line);
    }

    /**
     * Runs the main looper until any recorded line starts with prefix; since events is never
     * cleared, each prefix must differ from all earlier lines to actually wait.
     */
    private void await(final String prefix) {
        MainLoop.runUntil(() -> events.stream().anyMatch(e -> e.startsWith(prefix)));
    }
}
