/*
 * Takes the aggregator client's Google channel through one session on Robolectric. XGInfo receives
 * the app id, key, server URL and channel values before XGChannelImpl.onCreate. Each step then
 * waits for a sign that the previous one has finished: a recorded SYVERIO event, then the pay
 * callback, then the order status on XGServer. At the end it prints every event the SYVERIO
 * singleton recorded, with the role set by onEnterGame.
 */
package examples;

import android.app.Activity;

import com.standin.server.StandInServer;
import com.standin.server.XGServer;
import com.syverio.client.api.SYVERIO;
import com.syverio.client.api.callback.ExitCallBack;
import com.syverio.client.api.callback.PayCallBack;
import com.syverio.client.api.entity.PayInfo;
import com.syverio.client.api.entity.PayResult;
import com.syverio.client.api.entity.RoleInfo;
import com.syverio.client.api.utils.XGInfo;
import com.syverio.client.google.impl.XGChannelImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The aggregator's part for the Google billing channel: settings, onCreate, enter game, pay for one
 * item (the billing stand-in answers unpaid), exit and destroy, against the stand-in XG server.
 * Run: mvn -q test -Dtest=GoogleBillingExample
 */
@RunWith(RobolectricTestRunner.class)
public class GoogleBillingExample {

    /**
     * Stays null until one of the three pay callbacks fills it; the wait after pay polls this
     * field.
     */
    private String outcome;

    @Test
    public void run() throws Exception {
        StandInServer server = new StandInServer(0);
        XGServer xg = new XGServer(server);
        // XGInfo is filled before the channel is created, because onCreate only runs further down.
        XGInfo.init("10001", "0123456789abcdef0123456789abcdef", server.getUrl());
        XGInfo.setValue("google_EncodedPublicKey", "example-public-key");
        XGInfo.setValue("google_planId", "7");
        XGInfo.setValue("loginChannel", "google");

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        XGChannelImpl channel = new XGChannelImpl();
        channel.onCreate(activity);
        // Waits for the recorded inventory-query event, so onEnterGame and pay start only after
        // it.
        MainLoop.runUntil(() -> SYVERIO.getInstance().getEvents().stream().anyMatch(e -> e.name.equals("google_queryInventoryFinish")));
        channel.onEnterGame(new RoleInfo("r-1", "Aria", 12));
        channel.pay(activity, new PayInfo("game-0001", "gem_pack", "Gem pack", 199), new PayCallBack() {
            public void onPaySuccess(PayInfo payInfo, PayResult payResult) {
                outcome = "onPaySuccess " + payResult;
            }
            public void onPayFail(PayInfo payInfo, PayResult payResult) {
                outcome = "onPayFail " + payResult;
            }
            public void onPayCancel(PayInfo payInfo, PayResult payResult) {
                outcome = "onPayCancel " + payResult;
            }
        });
        // Ends on whichever of success, fail or cancel arrives first, because each one sets
        // outcome.
        MainLoop.runUntil(() -> outcome != null);
        System.out.println("[GoogleBillingExample] " + outcome);
        // A separate wait on XGServer's first order, which ends only once its status reads
        // cancelled, whichever callback fired above.
        MainLoop.runUntil(() -> "cancelled".equals(xg.getOrders().get(0).optString("status")));
        System.out.println("[GoogleBillingExample] order on the server: " + xg.getOrders().get(0));
        channel.exit(activity, new ExitCallBack() {
            public void onNoChannelExiter() {
                System.out.println("[GoogleBillingExample] exit: no channel exiter, the game shows its own");
            }
        }, "");
        channel.onDestroy(activity);
        // Lists every event recorded during the run, each with its code, name, params and the role
        // attached to it.
        for (SYVERIO.Event event : SYVERIO.getInstance().getEvents()) {
            System.out.println("[GoogleBillingExample] event " + event.code + " " + event.name + " " + event.params + " role " + event.roleInfo);
        }
        server.stop();
    }
}
