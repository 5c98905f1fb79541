/*
 * Drives the SDK's passport screens directly. After GameActivity's init, SdkManager is configured
 * with Passport among the login types. Each flow builds a fresh LoginActivity through
 * openPassportLogin, then fills fields and taps a button with Screens.fill. Screens started from
 * another screen are built with Screens.open, and each outcome is read from the newest
 * GameActivity.EVENTS line through last, or from a toast or dialog.
 */
package examples;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.TextView;

import com.standin.server.OverseaServer;
import com.standin.server.StandInServer;
import com.velberia.xgoversea.android.activity.oversea.LoginActivity;
import com.velberia.xgoversea.android.activity.oversea.UserCenterActivity;
import com.velberia.xgoversea.android.api.XGOverseaSDK;
import com.velberia.xgoversea.android.manager.common.DataManager;
import com.velberia.xgoversea.android.network.entity.ConfigData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import sdk.oversea.common.core.service.PassportBackend;
import sdk.oversea.core.lib.manager.SdkManager;

/**
 * The host's part for the screens of the other SDK version: the login screen with Passport among
 * the login types, a passport registered, logged in, failed until the captcha login opens and
 * logged in there, a forgotten password reset, and a passport bound in the user center.
 * Run: mvn -q test -Dtest=PassportScreensExample
 */
@RunWith(RobolectricTestRunner.class)
public class PassportScreensExample {

    private static final String ID = "player@example.com";

    @Test
    public void run() throws Exception {
        StandInServer server = new StandInServer(18601);
        new OverseaServer(server, GameActivity.APP_ID, GameActivity.APP_KEY);
        Activity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        // Uses contains rather than awaitNew, so GameActivity's seen counter stays as it was.
        MainLoop.runUntil(() -> GameActivity.EVENTS.contains("onInitSuccess"));
        ConfigData config = new ConfigData();
        config.loginType = new String[]{"Google", "Facebook", "Passport"};
        // Runs once GameActivity's init callback is in and before any LoginActivity is built.
        SdkManager.getInstance().init(game, config);

        Activity passportLogin = openPassportLogin();
        // bt_register starts the register screen, which Screens.open builds on the next line.
        Screens.find(passportLogin, "bt_register").performClick();
        Screens.fill(Screens.open(passportLogin), "et_passport_id", ID, "et_password", "secret-1", "bt_register");
        // last() reads the newest callback line, the one produced by the registration.
        print("registered: " + last());

        passportLogin = openPassportLogin();
        // The same ID and password as the ones just registered.
        Screens.fill(passportLogin, "et_passport_id", ID, "et_password", "secret-1", "bt_login");
        print("logged in: " + last());

        passportLogin = openPassportLogin();
        // Three wrong passwords on the same screen; the dialog read next is the latest one shown
        // after them.
        for (int i = 0; i < 3; i++) {
            Screens.fill(passportLogin, "et_passport_id", ID, "et_password", "wrong", "bt_login");
        }
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        print("offered: " + ((TextView) offer.findViewById(android.R.id.message)).getText());
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Accepting the offer started the captcha login screen, which is built here from the
        // passport screen.
        Activity captchaLogin = Screens.open(passportLogin);
        // The captcha comes from PassportBackend.shownCaptcha for this ID, together with the
        // registered password.
        Screens.fill(captchaLogin, "et_password", "secret-1", "et_captcha", PassportBackend.shownCaptcha(ID), "bt_login");
        print("captcha login: " + last());

        passportLogin = openPassportLogin();
        Screens.find(passportLogin, "tv_forget_pwd").performClick();
        Activity forgot = Screens.open(passportLogin);
        Screens.fill(forgot, "et_passport_id", ID, "et_captcha", PassportBackend.shownCaptcha(""), "bt_confirm");
        // Confirming on the forgot screen starts the change screen, whose tv view is read next.
        Activity change = Screens.open(forgot);
        print("change password: " + ((TextView) Screens.find(change, "tv")).getText());
        // The code comes from PassportBackend.sentCode for this ID, and secret-2 becomes the new
        // password used when binding below.
        Screens.fill(change, "et_captcha", PassportBackend.sentCode(ID), "et_password", "secret-2", "bt_confirm");
        Activity success = Screens.open(change);
        print(success.getClass().getSimpleName() + " shown, " + last());
        Screens.find(success, "bt_close").performClick();

        // A local count, so the wait ends on any new callback line, whatever its text.
        int seen = GameActivity.EVENTS.size();
        XGOverseaSDK.getInstance().guestLogin();
        MainLoop.runUntil(() -> GameActivity.EVENTS.size() > seen);
        print("guest: " + last());
        // Built directly while the guest is logged in, not through openUserCenter.
        Activity userCenter = Robolectric.buildActivity(UserCenterActivity.class).setup().get();
        print("user center: " + ((TextView) Screens.find(userCenter, "account_text")).getText());
        Screens.find(userCenter, "login_button2").performClick();
        Activity tips = Screens.open(userCenter);
        Screens.find(tips, "bt_connect").performClick();
        // The tips screen's connect button started a passport login, which is filled with
        // secret-2, the password set by the reset.
        Screens.fill(Screens.open(tips), "et_passport_id", ID, "et_password", "secret-2", "bt_login");
        print("bind: " + ShadowToast.getTextOfLatestToast() + ", bound types " + DataManager.getInstance().getAccountData().accountType
                + ", user center finished: " + userCenter.isFinishing());
        server.stop();
    }

    /**
     * Builds a new LoginActivity on each call, prints the last-login tip when tv_login_tips is
     * visible, taps login_button2 and returns the screen that tap started.
     */
    private static Activity openPassportLogin() throws Exception {
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        TextView tip = (TextView) Screens.find(login, "tv_login_tips");
        print("login screen: " + (tip.getVisibility() == TextView.VISIBLE ? tip.getText() : "no last login"));
        Screens.find(login, "login_button2").performClick();
        return Screens.open(login);
    }

    private static String last() {
        // The newest EVENTS line; throws IndexOutOfBoundsException if EVENTS is still empty.
        return GameActivity.EVENTS.get(GameActivity.EVENTS.size() - 1);
    }

    private static void print(String line) {
        // Only prints; unlike GameActivity.print it does not add to EVENTS, so last() never
        // returns these lines.
        System.out.println("[PassportScreensExample] " + line);
    }
}
