/*
 * Tests the Google billing channel, with an XGServer over a StandInServer recording orders and
 * purchase notifies. Each test configures XGInfo with the server URL and builds an activity. It
 * records only the SYVERIO events added since setup, so events left by earlier tests are ignored.
 * The static IabHelper fields sPaid and sOwned are set by reflection to choose whether a purchase
 * is paid and which purchases are already owned. The test itself is the PayCallBack, keeping the
 * last PayResult and an outcome word.
 */
package com.syverio.client.google.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.standin.server.StandInServer;
import com.standin.server.XGServer;
import com.syverio.client.api.SYVERIO;
import com.syverio.client.api.callback.PayCallBack;
import com.syverio.client.api.entity.PayInfo;
import com.syverio.client.api.entity.PayResult;
import com.syverio.client.api.entity.RoleInfo;
import com.syverio.client.api.utils.XGInfo;
import com.syverio.client.google.impl.util.google.IabHelper;
import com.syverio.client.google.impl.util.google.Purchase;

import examples.MainLoop;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GoogleChannelTest implements PayCallBack {

    private StandInServer server;
    private XGServer xg;
    private Activity activity;
    private XGChannelImpl channel;
    private int firstEvent;
    private PayResult result;
    private String outcome;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the server take a free port; its URL is passed to XGInfo.init.
        server = new StandInServer(0);
        xg = new XGServer(server);
        XGInfo.init("10001", "0123456789abcdef0123456789abcdef", server.getUrl());
        XGInfo.setValue("google_planId", "7");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        channel = new XGChannelImpl();
        // The event list is global, so the size at setup marks where this test's events begin.
        firstEvent = SYVERIO.getInstance().getEvents().size();
    }

    @After
    public void tearDown() throws Exception {
        // sPaid is static and would otherwise stay true for later tests.
        billing("sPaid").setBoolean(null, false);
        server.stop();
    }

    /**
     * The field is static, so callers get and set it with a null target.
     */
    private static Field billing(String name) throws Exception {
        Field field = IabHelper.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private List<String> events() {
        List<String> names = new ArrayList<>();
        List<SYVERIO.Event> all = SYVERIO.getInstance().getEvents();
        for (SYVERIO.Event event : all.subList(firstEvent, all.size())) names.add(event.name);
        return names;
    }

    private void create() {
        channel.onCreate(activity);
        // Returns only once the inventory query has finished, which is the last of the setup
        // events.
        MainLoop.runUntil(() -> events().contains("google_queryInventoryFinish"));
    }

    private void pay() {
        channel.pay(activity, new PayInfo("game-1", "gem_pack", "Gem pack", 199), this);
        // JUnit makes a new instance per test, so outcome is null until one of the three callbacks
        // runs.
        MainLoop.runUntil(() -> outcome != null);
    }

    @Test
    public void onCreateSetsUpBillingAndQueriesInventory() {
        create();
        assertEquals(List.of("google_initStart", "google_initFinish", "google_queryInventoryStart", "google_queryInventoryFinish"), events());
    }

    @Test
    public void unpaidPurchaseCancelsTheOrder() throws Exception {
        create();
        pay();
        // An unpaid purchase gives cancel with 2100. The order the server recorded must then turn
        // to cancelled under the same trade number the result reports.
        assertEquals("cancel", outcome);
        assertEquals(2100, result.getCode());
        MainLoop.runUntil(() -> "cancelled".equals(xg.getOrders().get(0).optString("status")));
        assertEquals(result.getXgTradeNo(), xg.getOrders().get(0).getString("tradeNo"));
    }

    @Test
    public void paidPurchaseIsNotifiedAndConsumed() throws Exception {
        // Paid purchase: the notify's signData is the purchase JSON, whose payload contains the
        // trade number, with a non-empty signature. Consuming it must leave sOwned empty.
        billing("sPaid").setBoolean(null, true);
        create();
        pay();
        assertEquals("success", outcome);
        assertEquals(200, result.getCode());
        MainLoop.runUntil(() -> events().contains("google_consumeAsyncSuccess"));
        JSONObject notify = xg.getNotifies().get(0);
        JSONObject purchase = new JSONObject(notify.getString("signData"));
        assertEquals("gem_pack", purchase.getString("productId"));
        assertTrue(purchase.getString("developerPayload").contains(result.getXgTradeNo()));
        assertTrue(notify.getString("signature").length() > 0);
        assertEquals("paid", xg.getOrders().get(0).getString("status"));
        assertTrue(((List<?>) billing("sOwned").get(null)).isEmpty());
    }

    @Test
    public void payWithoutABillingHelperFailsWithNoOrder() {
        create();
        // Destroying the channel before paying gives fail with 2000, and no order reaches the
        // server.
        channel.onDestroy(activity);
        pay();
        assertEquals("fail", outcome);
        assertEquals(2000, result.getCode());
        assertTrue(xg.getOrders().isEmpty());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void purchaseLeftUnconsumedIsSentOnStartUp() throws Exception {
        // A purchase already in sOwned, with its own payload and token, must be sent as a notify
        // with the exact same JSON and consumed during onCreate.
        String json = new JSONObject().put("orderId", "GPA.1").put("productId", "gem_pack")
                .put("developerPayload", "{\"xgTradeNo\" : \"XG42\"}").put("purchaseToken", "token-1").toString();
        ((List<Purchase>) billing("sOwned").get(null)).add(new Purchase(json, "sig"));
        create();
        MainLoop.runUntil(() -> events().contains("google_consumeAsyncSuccess"));
        assertEquals(json, xg.getNotifies().get(0).getString("signData"));
    }

    @Test
    public void eventsCarryTheRoleOfTheGame() {
        RoleInfo role = new RoleInfo("r-1", "Aria", 12);
        // The role is set before onCreate, and the last event must carry the very same RoleInfo
        // object.
        channel.onEnterGame(role);
        create();
        List<SYVERIO.Event> all = SYVERIO.getInstance().getEvents();
        assertSame(role, all.get(all.size() - 1).roleInfo);
    }

    @Test
    public void exitLeavesTheExitToTheGameOnlyAsLoginChannel() {
        final List<String> exits = new ArrayList<>();
        // The exit callback must run only when the login channel is google. The value is reset to
        // null afterwards because XGInfo outlives the test.
        XGInfo.setValue("loginChannel", "xgoversea");
        channel.exit(activity, () -> exits.add("other"), "");
        XGInfo.setValue("loginChannel", "google");
        channel.exit(activity, () -> exits.add("google"), "");
        XGInfo.setValue("loginChannel", null);
        assertEquals(List.of("google"), exits);
    }

    public void onPaySuccess(PayInfo payInfo, PayResult payResult) {
        result = payResult;
        outcome = "success";
    }

    public void onPayFail(PayInfo payInfo, PayResult payResult) {
        result = payResult;
        outcome = "fail";
    }

    public void onPayCancel(PayInfo payInfo, PayResult payResult) {
        result = payResult;
        outcome = "cancel";
    }
}
