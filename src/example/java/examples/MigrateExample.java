/*
 * Runs both account-migration paths of the oversea SDK against an OverseaServer on 18601, the port
 * GameActivity.SERVER names. In the first, a code placed on the clipboard is confirmed on the
 * migrate dialog and moved onto a guest login. In the second, after a logout, a signed-in user
 * from the second app is moved onto a Google login reached through Screens.browse. Each screen
 * step is a tap on the top dialog followed by a wait on the next view or on a GameActivity
 * callback.
 */
package examples;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.widget.CheckBox;

import com.standin.server.OverseaServer;
import com.standin.server.StandInServer;
import com.velberia.xgoversea.android.api.XGOverseaSDK;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The game's part of account migration against the stand-in server: a code copied from the old
 * version ("com.marvelous:CODE") moved onto a guest login, then a Marvelous user moved onto a Google
 * login through the browser's authorization redirect. Run: mvn -q test -Dtest=MigrateExample
 */
@RunWith(RobolectricTestRunner.class)
public class MigrateExample {

    @Test
    public void run() throws Exception {
        StandInServer server = new StandInServer(18601);
        OverseaServer oversea = new OverseaServer(server, GameActivity.APP_ID, GameActivity.APP_KEY);
        // Registers the second app id and key, the same ones GameActivity passes to init.
        oversea.addApp("30001", "example-marvelous-key");
        Activity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        // GameActivity.onCreate has started init; the first SDK call waits for its callback.
        GameActivity.awaitNew("onInitSuccess");

        String code = oversea.issueMigrateCode();
        System.out.println("[MigrateExample] the old version's code: " + code);
        ((ClipboardManager) game.getSystemService(Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newPlainText("code", "com.marvelous:" + code));
        XGOverseaSDK.getInstance().migrate(game);
        // Waits until the top dialog shows its checkbox, the sign that the confirm screen is up.
        MainLoop.runUntil(() -> Screens.view(Screens.top(), "checkbox") != null);
        System.out.println("[MigrateExample] confirm: " + Screens.text("ks_actionbar_title"));
        ((CheckBox) Screens.view(Screens.top(), "checkbox")).setChecked(true);
        // Tapped only once the checkbox on the line above is checked.
        Screens.tap("bt_go_migrate");
        Screens.tap("bt_guest_login");
        MainLoop.runUntil(() -> Screens.view(Screens.top(), "dialog_content") != null);
        System.out.println("[MigrateExample] " + Screens.text("dialog_content"));
        Screens.tap("dialog_rightBtn");
        // awaitNew ends only on a callback newer than onInitSuccess, so this is the login that
        // follows the migration.
        GameActivity.awaitNew("onLoginSuccess");

        XGOverseaSDK.getInstance().logout(game);
        // One looper pass, so the logout dialog is showing before its right button is tapped.
        MainLoop.runUntil(() -> true);
        Screens.tap("dialog_rightBtn");
        GameActivity.awaitNew("onLogoutFinish");

        String marvelousUid = oversea.signInMarvelousUser();
        System.out.println("[MigrateExample] the Marvelous user's old account: " + marvelousUid);
        XGOverseaSDK.getInstance().transMarUser(game);
        // One looper pass, so the dialog opened by transMarUser is showing before bt_marLogin is
        // tapped.
        MainLoop.runUntil(() -> true);
        Screens.tap("bt_marLogin");
        // Follows the browser step the SDK started; the redirect opens the activity the manifest
        // has for it, which brings up the login layout awaited next.
        Screens.browse(game);
        MainLoop.runUntil(() -> Screens.view(Screens.top(), "login_ll_3") != null);
        Screens.tap("login_button0");
        // Hands the Google login screen's result to GameActivity, whose onActivityResult passes it
        // on to the SDK.
        Screens.finishStarted(game);
        MainLoop.runUntil(() -> Screens.view(Screens.top(), "dialog_content") != null);
        Screens.tap("dialog_rightBtn");
        GameActivity.awaitNew("onLoginSuccess");
        server.stop();
    }
}
