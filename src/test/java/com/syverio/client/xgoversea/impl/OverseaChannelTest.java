/*
 * Tests the oversea channel's init, login, logout, share and purchase logging through an
 * AggregatorActivity. Setup puts the app id, key and "xgoversea" login channel into XGInfo, builds
 * the activity and hands it this channel through a static field. The test is the user and share
 * callback, and turns each callback into a "name code detail" string. awaitEvent runs the main
 * loop until an entry with a given prefix appears. The Screens helpers find, tap and dismiss views
 * by id in the topmost dialog or started activity.
 */
package com.syverio.client.xgoversea.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;

import com.facebook.appevents.AppEventsLogger;
import com.syverio.client.api.callback.ShareCallBack;
import com.syverio.client.api.callback.UserCallBack;
import com.syverio.client.api.entity.ShareInfo;
import com.syverio.client.api.utils.XGInfo;
import com.velberia.xgoversea.android.OverseaTestBase;

import examples.AggregatorActivity;
import examples.GameActivity;
import examples.MainLoop;
import examples.Screens;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class OverseaChannelTest extends OverseaTestBase implements UserCallBack, ShareCallBack {

    /**
     * A copy-on-write list lets the streams in awaitEvent iterate while callbacks add entries.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private Activity game;
    private XGChannelImpl channel;

    @Before
    public void aggregator() {
        XGInfo.setValue(XGChannelImpl.KEY_APPID, GameActivity.APP_ID);
        XGInfo.setValue(XGChannelImpl.KEY_APPKEY, GameActivity.APP_KEY);
        XGInfo.setValue("loginChannel", "xgoversea");
        game = Robolectric.buildActivity(AggregatorActivity.class).setup().get();
        channel = new XGChannelImpl();
        // The activity reaches the channel through this static field, so it must be set for each
        // new channel.
        AggregatorActivity.channel = channel;
        channel.setUserCallBack(this);
    }

    private void create() {
        channel.onCreate(game);
        awaitEvent("initSuccess");
    }

    private void awaitEvent(String prefix) {
        MainLoop.runUntil(() -> events.stream().anyMatch(e -> e.startsWith(prefix)));
    }

    private String event(String prefix) {
        awaitEvent(prefix);
        // get cannot fail here, since awaitEvent returns only after a matching entry exists.
        return events.stream().filter(e -> e.startsWith(prefix)).findFirst().get();
    }

    @Test
    public void initReachesTheGameOnlyAsTheLoginChannel() {
        create();
        assertEquals("initSuccess 200", events.get(0));

        // With google as the login channel, onCreate must reach no callback. The value is restored
        // so later steps use xgoversea.
        XGInfo.setValue("loginChannel", "google");
        events.clear();
        channel.onCreate(game);
        MainLoop.runUntil(() -> true);
        XGInfo.setValue("loginChannel", "xgoversea");
        assertTrue(events.isEmpty());
    }

    @Test
    public void guestLoginGivesTheServersAccount() throws Exception {
        create();
        channel.login(game, "GUEST");
        // "loginSuccess 200 " is 17 characters, so the rest is the account JSON.
        JSONObject payload = new JSONObject(event("loginSuccess 200 ").substring(17));
        assertEquals("10001", payload.getString("uid"));
        assertEquals(oversea.account("10001").token, payload.getString("token"));
        assertEquals("xgoversea", payload.getString("channelId"));
    }

    @Test
    public void failureCancelAndLogoutAreMappedToAggregatorCodes() {
        create();
        // In "getBind" mode, tapping guest login must fail with 1100 and a detail that contains
        // code:203. An empty mode cancelled by actionbar_right must give 1200. A logout confirmed
        // by dialog_rightBtn must give 200.
        channel.login(game, "getBind");
        MainLoop.runUntil(() -> true);
        Screens.tap("bt_guest_login");
        assertTrue(event("loginFail 1100").contains("code:203"));

        channel.login(game, "");
        MainLoop.runUntil(() -> true);
        Screens.tap("actionbar_right");
        assertEquals("loginCancel 1200", event("loginCancel"));

        channel.login(game, "guest");
        awaitEvent("loginSuccess");
        channel.logout(game, "");
        MainLoop.runUntil(() -> true);
        Screens.tap("dialog_rightBtn");
        assertEquals("logoutFinish 200", event("logoutFinish"));
    }

    @Test
    public void loginModesReachTheirEntries() {
        create();
        // Each pair is a login mode and the view id its dialog must show. Every dialog is
        // dismissed so the next lookup finds its own.
        String[][] modes = {{"oldUser", "bt_bind"}, {"marUser", "bt_marLogin"}, {"migrate", "bt_guest_login"}, {"", "bt_guest_login"}};
        for (String[] mode : modes) {
            channel.login(game, mode[0]);
            MainLoop.runUntil(() -> Screens.view(Screens.top(), mode[1]) != null);
            Screens.top().dismiss();
        }
    }

    @Test
    public void shareOfALinkAndOfAPicture() throws Exception {
        create();
        channel.share(game, new ShareInfo("#win", "https://game.example/", ""), this);
        // The started share screen must show the link and the tag, and the callback must report
        // success.
        assertTrue(Screens.text(Screens.finishStarted(game)).contains("link https://game.example/ #win"));
        assertEquals("share success", event("share"));

        File picture = new File(RuntimeEnvironment.getApplication().getFilesDir(), "shot.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // An 8×6 PNG is written so the picture share can show its size, and share must return
            // true for it.
            Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        events.clear();
        assertTrue(channel.share(game, new ShareInfo("#win", "", picture.getPath()), this));
        assertTrue(Screens.text(Screens.finishStarted(game)).contains("photo 8x6 #win"));
        assertEquals("share success", event("share"));
    }

    @Test
    public void purchasedForwardsOnlyCompleteData() {
        create();
        int logged = AppEventsLogger.LOGGED.size();
        // The first JSON lacks contentId, so nothing is logged. The second logs contentId 7 as the
        // text "7" under fb_content_id.
        channel.purchased("{\"numItem\":2,\"contentType\":\"gem\",\"currency\":\"USD\",\"valueToSum\":1.98}", null, "");
        assertEquals(logged, AppEventsLogger.LOGGED.size());
        channel.purchased("{\"numItem\":2,\"contentType\":\"gem\",\"contentId\":7,\"currency\":\"USD\",\"valueToSum\":1.98}", null, "");
        assertEquals("7", AppEventsLogger.LOGGED.get(logged).parameters.getString("fb_content_id"));
        // Method names are matched as given: "PURCHASED" is supported and "share" is not.
        assertTrue(channel.isMethodSupported("PURCHASED"));
        assertFalse(channel.isMethodSupported("share"));
    }

    public void onInitSuccess(int code, String msg, String extra) {
        events.add("initSuccess " + code);
    }

    public void onInitFail(int code, String msg, String extra) {
        events.add("initFail " + code);
    }

    public void onLoginSuccess(int code, String data) {
        events.add("loginSuccess " + code + " " + data);
    }

    /**
     * The detail, not msg, is recorded; it holds the code:203 text checked above.
     */
    public void onLoginFail(int code, String msg, String detail) {
        events.add("loginFail " + code + " " + detail);
    }

    public void onLoginCancel(int code, String msg) {
        events.add("loginCancel " + code);
    }

    public void onLogoutFinish(int code, String msg) {
        events.add("logoutFinish " + code);
    }

    public void onShareSuccess(String result) {
        events.add("share " + result);
    }

    public void onShareFail(String msg) {
        events.add("share fail " + msg);
    }
}
