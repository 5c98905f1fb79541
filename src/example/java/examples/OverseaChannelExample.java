/*
 * Takes the aggregator client's oversea channel through a full session. XGInfo receives the same
 * ids, keys and URLs that GameActivity passes to the SDK directly. An AggregatorActivity hosts the
 * channel so that activity results reach it, and every UserCallBack call is printed and kept in
 * events. Each step is a channel call, then one looper pass, then a tap on the top dialog or a
 * finished result screen, and finally await on the expected callback.
 */
package examples;

import android.app.Activity;

import com.facebook.appevents.AppEventsLogger;
import com.standin.server.OverseaServer;
import com.standin.server.StandInServer;
import com.syverio.client.api.callback.ShareCallBack;
import com.syverio.client.api.callback.UserCallBack;
import com.syverio.client.api.entity.ShareInfo;
import com.syverio.client.api.utils.XGInfo;
import com.syverio.client.xgoversea.impl.XGChannelImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The aggregator's part for the oversea channel against the stand-in server on 127.0.0.1:18601:
 * settings, onCreate, a guest login, a switch of account, a plain login with Google through the
 * dialog, the user center, a shared link, a purchase event and a logout.
 * Run: mvn -q test -Dtest=OverseaChannelExample
 */
@RunWith(RobolectricTestRunner.class)
public class OverseaChannelExample {

    /**
     * Callback lines as they arrive; a CopyOnWriteArrayList, so await can read it while callbacks
     * append.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();

    @Test
    public void run() throws Exception {
        // Port 18601 is the one in GameActivity.SERVER, which the two URL settings below name.
        StandInServer server = new StandInServer(18601);
        new OverseaServer(server, GameActivity.APP_ID, GameActivity.APP_KEY);
        XGInfo.setValue(XGChannelImpl.KEY_APPID, GameActivity.APP_ID);
        XGInfo.setValue(XGChannelImpl.KEY_APPKEY, GameActivity.APP_KEY);
        XGInfo.setValue(XGChannelImpl.KEY_GOOGLECLIENTID, "example.apps.googleusercontent.com");
        XGInfo.setValue(XGChannelImpl.KEY_MarAPPId, "30001");
        XGInfo.setValue(XGChannelImpl.KEY_MarAPPKey, "example-marvelous-key");
        XGInfo.setValue(XGChannelImpl.KEY_MarClitentId, "example-client");
        XGInfo.setValue(XGChannelImpl.KEY_MarvelousUrl, GameActivity.SERVER);
        XGInfo.setValue(XGChannelImpl.KEY_MarvelousServerUrl, GameActivity.SERVER);
        XGInfo.setValue("login_planId", "12");
        XGInfo.setValue("loginChannel", "xgoversea");

        Activity game = Robolectric.buildActivity(AggregatorActivity.class).setup().get();
        XGChannelImpl channel = new XGChannelImpl();
        // Set on the static field before any screen is started for a result, since
        // AggregatorActivity.onActivityResult forwards to this field.
        AggregatorActivity.channel = channel;
        // Registered before onCreate, so the init callback already has a receiver.
        channel.setUserCallBack(new UserCallBack() {
            public void onInitSuccess(int code, String msg, String extra) {
                print("onInitSuccess " + code + " " + msg);
            }
            public void onInitFail(int code, String msg, String extra) {
                print("onInitFail " + code);
            }
            public void onLoginSuccess(int code, String data) {
                print("onLoginSuccess " + code + " " + data);
            }
            public void onLoginFail(int code, String msg, String detail) {
                print("onLoginFail " + code + " " + msg + " " + detail);
            }
            public void onLoginCancel(int code, String msg) {
                print("onLoginCancel " + code + " " + msg);
            }
            public void onLogoutFinish(int code, String msg) {
                print("onLogoutFinish " + code + " " + msg);
            }
        });
        channel.onCreate(game);
        await("onInitSuccess");

        // With "guest" the login finishes without a tap; with the empty type further down, a
        // dialog has to be tapped.
        channel.login(game, "guest");
        await("onLoginSuccess");
        // switchAccount shows a dialog whose right button leads to onLogoutFinish rather than
        // straight to a new login.
        channel.switchAccount(game, "");
        MainLoop.runUntil(() -> true);
        Screens.tap("dialog_rightBtn");
        await("onLogoutFinish");

        channel.login(game, "");
        MainLoop.runUntil(() -> true);
        Screens.tap("login_button0");
        // Returns the Google screen's result through AggregatorActivity to the channel, which then
        // reports the login.
        Screens.finishStarted(game);
        await("onLoginSuccess");

        channel.openUserCenter(game, "");
        MainLoop.runUntil(() -> true);
        print("user center: " + Screens.text("account_text"));
        Screens.tap("actionbar_right");

        channel.share(game, new ShareInfo("#dragons", "https://game.example/invite", null), new ShareCallBack() {
            public void onShareSuccess(String result) {
                print("share: " + result);
            }
            public void onShareFail(String msg) {
                print("share failed: " + msg);
            }
        });
        // Finishing the share screen delivers its result to the channel, which calls the
        // ShareCallBack.
        Screens.finishStarted(game);
        // "share" matches both "share: ..." and "share failed: ...", so this wait ends on either
        // outcome.
        await("share");
        print("purchased supported: " + channel.isMethodSupported("purchased"));
        // The JSON string carries the item count, content type and id, currency and total value,
        // passed to the channel as one argument.
        channel.purchased("{\"numItem\":2,\"contentType\":\"gem\",\"contentId\":7,\"currency\":\"USD\",\"valueToSum\":1.98}", null, "");
        // Index 0 is the first event AppEventsLogger recorded in this run, here the one purchased
        // has just logged.
        print("app event: " + AppEventsLogger.LOGGED.get(0).parameters);

        channel.logout(game, "");
        MainLoop.runUntil(() -> true);
        Screens.tap("dialog_rightBtn");
        await("onLogoutFinish");
        channel.onDestroy(game);
        server.stop();
    }

    private void print(String line) {
        System.out.println("[OverseaChannelExample] " + line);
        events.add(line);
    }

    /**
     * Number of events lines already consumed by await, so each wait needs a new callback.
     */
    private int seen = 0;

    private void await(String event) {
        // Only the newest line is checked, so a wanted line followed by any other callback does
        // not end the wait.
        MainLoop.runUntil(() -> events.size() > seen && events.get(events.size() - 1).startsWith(event));
        seen = events.size();
    }
}
