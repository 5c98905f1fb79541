package examples;

import android.app.Activity;

import com.standin.server.OverseaServer;
import com.standin.server.StandInServer;
import com.velberia.xgoversea.android.api.XGOverseaSDK;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The game's part of the oversea login SDK against the stand-in server on 127.0.0.1:18601: init,
 * a Google login through the login dialog, a logout through the logout dialog, a guest login, and
 * a login again from the saved token. Run: mvn -q test -Dtest=OverseaExample
 */
@RunWith(RobolectricTestRunner.class)
public class OverseaExample {

    @Test
    public void run() throws Exception {
        StandInServer server = new StandInServer(18601);
        new OverseaServer(server, GameActivity.APP_ID, GameActivity.APP_KEY);
        Activity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        await("onInitSuccess");

        XGOverseaSDK.getInstance().login(game);
        MainLoop.runUntil(() -> true);
        Screens.tap("login_button0");
        Screens.finishStarted(game);
        await("onLoginSuccess");

        XGOverseaSDK.getInstance().logout(game);
        MainLoop.runUntil(() -> true);
        Screens.tap("dialog_rightBtn");
        await("onLogoutFinish");

        XGOverseaSDK.getInstance().guestLogin();
        await("onLoginSuccess");

        XGOverseaSDK.getInstance().login(game);
        await("onLoginSuccess");
        server.stop();
    }

    private int seen = 0;

    private void await(String event) {
        MainLoop.runUntil(() -> GameActivity.EVENTS.size() > seen && GameActivity.EVENTS.get(GameActivity.EVENTS.size() - 1).startsWith(event));
        seen = GameActivity.EVENTS.size();
    }
}
