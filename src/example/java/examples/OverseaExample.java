/*
 * Drives the oversea SDK directly from a GameActivity through a whole session against an
 * OverseaServer on 18601. The steps are init, a Google login, a Facebook bind in the user center,
 * a link share, a purchase event, Play Games calls, a logout, a guest login, and a login without
 * any tap. The dialog steps are one looper pass and a Screens.tap, and the steps opened for a
 * result are Screens.finishStarted. Each login step waits with GameActivity.awaitNew, and this
 * class's print only writes to the console.
 */
package examples;

import android.app.Activity;

import com.facebook.appevents.AppEventsLogger;
import com.facebook.share.Sharer;
import com.google.android.gms.games.Games;
import com.standin.server.OverseaServer;
import com.standin.server.StandInServer;
import com.velberia.xgoversea.android.api.XGOverseaSDK;
import com.velberia.xgoversea.android.api.callback.ShareCallback;
import com.velberia.xgoversea.android.api.entity.ShareDate;
import com.velberia.xgoversea.android.api.entity.ShareType;
import com.velberia.xgoversea.android.manager.SDKManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The game's part of the oversea login SDK against the stand-in server on 127.0.0.1:18601: init,
 * a Google login through the login dialog, the user center binding Facebook, a shared link, a
 * purchase event, an achievement and a score, a logout through the logout dialog, a guest login,
 * and a login again from the saved token. Run: mvn -q test -Dtest=OverseaExample
 */
@RunWith(RobolectricTestRunner.class)
public class OverseaExample {

    @Test
    public void run() throws Exception {
        StandInServer server = new StandInServer(18601);
        new OverseaServer(server, GameActivity.APP_ID, GameActivity.APP_KEY);
        Activity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        GameActivity.awaitNew("onInitSuccess");

        XGOverseaSDK.getInstance().login(game);
        // One looper pass, so the login dialog is showing before login_button0 is tapped.
        MainLoop.runUntil(() -> true);
        Screens.tap("login_button0");
        Screens.finishStarted(game);
        // awaitNew needs a callback newer than onInitSuccess, so this one is the Google login's.
        GameActivity.awaitNew("onLoginSuccess");

        XGOverseaSDK.getInstance().openUserCenter(game);
        MainLoop.runUntil(() -> true);
        // Reads whether the Google button is enabled while the user is logged in with Google.
        print("user center: " + Screens.text("account_text") + ", Google button enabled: "
                + Screens.view(Screens.top(), "login_button0").isEnabled());
        Screens.tap("login_button1");
        // Returns the bind screen's result to GameActivity, which passes it to the SDK.
        Screens.finishStarted(game);
        // Waits until any toast has been shown; its text reports the bind result.
        MainLoop.runUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        print("bind Facebook: " + ShadowToast.getTextOfLatestToast());

        ShareDate link = new ShareDate();
        link.shareType = ShareType.LINKURL;
        link.shareTitle = "#dragons";
        link.shareLinkUrl = "https://game.example/invite";
        XGOverseaSDK.getInstance().share(game, 3, link, new ShareCallback() {
            public void onShareSuccess(Sharer.Result result) {
                print("shared: post " + result.getPostId());
            }
            public void onShareFail(int code, String msg) {
                print("share failed: " + code + " " + msg);
            }
        });
        // finishStarted returns the share screen, and Screens.text reads the first child of that
        // screen's content view.
        print("share screen: " + Screens.text(Screens.finishStarted(game)));

        XGOverseaSDK.getInstance().purchased(3, 2, "gem", 7, "USD", 1.98);
        // Index 0 is the first event AppEventsLogger recorded in this run, the one purchased just
        // logged.
        AppEventsLogger.Event event = AppEventsLogger.LOGGED.get(0);
        print("app event: " + event.name + " " + event.valueToSum + " " + event.parameters);

        SDKManager.getInstance().unlockAchievement(game, "first_win");
        SDKManager.getInstance().updateLeaderboards(game, "high_score", 4200);
        print("Play Games: unlocked " + Games.UNLOCKED + ", scores " + Games.SCORES);

        XGOverseaSDK.getInstance().logout(game);
        MainLoop.runUntil(() -> true);
        Screens.tap("dialog_rightBtn");
        // Waits for the logout to finish before the next login starts.
        GameActivity.awaitNew("onLogoutFinish");

        XGOverseaSDK.getInstance().guestLogin();
        // guestLogin takes no activity and needs no dialog tap.
        GameActivity.awaitNew("onLoginSuccess");

        // No dialog is tapped here, unlike the login at the top; only the callback is awaited.
        XGOverseaSDK.getInstance().login(game);
        GameActivity.awaitNew("onLoginSuccess");
        server.stop();
    }

    /**
     * Only prints; unlike GameActivity.print it adds nothing to EVENTS, so these lines are never
     * awaited.
     */
    private static void print(String line) {
        System.out.println("[OverseaExample] " + line);
    }
}
