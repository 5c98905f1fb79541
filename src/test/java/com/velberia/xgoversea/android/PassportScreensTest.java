/*
 * Exercises the passport screens (id and password), LoginActivity and UserCenterActivity, either
 * by building each activity directly or by following the activity a click starts. start
 * initializes the SDK and then SdkManager with a config listing Google, Facebook and Passport,
 * which decides which login buttons are shown. passportLogin, register and confirm chain the
 * screens the way a player taps through them. PassportBackend exposes the shown captcha and the
 * sent code, so tests can answer right or wrong on purpose.
 */
package com.velberia.xgoversea.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.velberia.xgoversea.android.activity.oversea.LoginActivity;
import com.velberia.xgoversea.android.activity.oversea.UserCenterActivity;
import com.velberia.xgoversea.android.activity.passport.PassportChangePwdActivity;
import com.velberia.xgoversea.android.activity.passport.PassportChangePwdSuccessActivity;
import com.velberia.xgoversea.android.activity.passport.PassportConnectActivity;
import com.velberia.xgoversea.android.activity.passport.PassportConnectTipsActivity;
import com.velberia.xgoversea.android.activity.passport.PassportForgotPwdActivity;
import com.velberia.xgoversea.android.activity.passport.PassportLoginByCaptchaActivity;
import com.velberia.xgoversea.android.activity.passport.PassportRegisterActivity;
import com.velberia.xgoversea.android.api.XGOverseaSDK;
import com.velberia.xgoversea.android.manager.common.DataManager;
import com.velberia.xgoversea.android.network.entity.ConfigData;

import examples.GameActivity;
import examples.MainLoop;
import examples.Screens;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.UUID;

import sdk.oversea.common.core.service.PassportBackend;
import sdk.oversea.core.lib.manager.SdkManager;

public class PassportScreensTest extends OverseaTestBase {

    /**
     * A random address, new for each test instance, used as the passport id in register and in
     * every later login of that test.
     */
    private final String id = UUID.randomUUID() + "@example.com";

    private Activity start() {
        Activity game = startGame();
        ConfigData config = new ConfigData();
        config.loginType = new String[]{"Google", "Facebook", "Passport"};
        // These login types decide the login screen: login_button2 (Passport) is visible and
        // login_button3 stays gone, as the first test checks.
        SdkManager.getInstance().init(game, config);
        return game;
    }

    private static <T extends Activity> T screen(Class<T> type, Intent intent) {
        // Builds, creates and resumes the activity; the runUntil that follows gives the main loop
        // a turn so work posted during setup has run before callers inspect views.
        T screen = Robolectric.buildActivity(type, intent).setup().get();
        MainLoop.runUntil(() -> true);
        return screen;
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** The passport login screen, opened from the login screen's Passport button as a player does. */
    private Activity passportLogin() throws Exception {
        LoginActivity login = screen(LoginActivity.class, null);
        // Clicking the Passport button starts the passport login screen; Screens.open returns the
        // activity that this click started.
        Screens.find(login, "login_button2").performClick();
        return Screens.open(login);
    }

    private void register(String password) throws Exception {
        Activity passportLogin = passportLogin();
        // Goes from the passport login screen to the register screen, then submits id and
        // password. Callers await the login success that registering triggers.
        Screens.find(passportLogin, "bt_register").performClick();
        Screens.fill(Screens.open(passportLogin), "et_passport_id", id, "et_password", password, "bt_register");
    }

    private static void confirm() {
        // Presses the positive button of the newest AlertDialog; if no alert dialog was shown,
        // getLatestAlertDialog gives nothing to press and the call throws.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        MainLoop.runUntil(() -> true);
    }

    @Test
    public void loginScreenOffersTheConfiguredTypesAndTheLastLogin() throws Exception {
        start();
        LoginActivity login = screen(LoginActivity.class, null);
        // Before any login, the last-login tip is hidden; after the Google login, a new
        // LoginActivity shows "Last login: Google".
        assertEquals(View.GONE, Screens.find(login, "tv_login_tips").getVisibility());
        assertEquals(View.VISIBLE, Screens.find(login, "login_button2").getVisibility());
        assertEquals(View.GONE, Screens.find(login, "login_button3").getVisibility());
        Screens.find(login, "login_button0").performClick();
        Screens.finishStarted(login);
        await("onLoginSuccess uid=10001");
        // A successful login finishes the login screen.
        assertTrue(login.isFinishing());

        login = screen(LoginActivity.class, null);
        assertEquals("Last login: Google", ((TextView) Screens.find(login, "tv_login_tips")).getText().toString());
    }

    @Test
    public void userCenterShowsBoundChannelsAndLogsOut() throws Exception {
        start();
        LoginActivity login = screen(LoginActivity.class, null);
        Screens.find(login, "login_button0").performClick();
        Screens.finishStarted(login);
        await("onLoginSuccess");
        UserCenterActivity userCenter = screen(UserCenterActivity.class, null);
        // The Google button is disabled because this account is bound to Google, while Facebook
        // stays available.
        assertFalse(Screens.find(userCenter, "login_button0").isEnabled());
        assertTrue(Screens.find(userCenter, "login_button1").isEnabled());
        assertEquals("Account ID:  10001", ((TextView) Screens.find(userCenter, "account_text")).getText().toString());
        Screens.find(userCenter, "logout_button").performClick();
        await("onLogoutFinish");
        // Logging out from the user center also drops the saved token.
        assertFalse(DataManager.getInstance().haveToken());
    }

    @Test
    public void userCenterCancelsTheAccount() {
        start();
        XGOverseaSDK.getInstance().guestLogin();
        await("onLoginSuccess uid=10001");
        UserCenterActivity userCenter = screen(UserCenterActivity.class, null);
        Screens.find(userCenter, "cancel_account_button").performClick();
        // Cancelling asks for confirmation first; after it, the game gets onLogoutFinish and the
        // server marks account 10001 deleted.
        confirm();
        await("onLogoutFinish");
        assertTrue(oversea.account("10001").deleted);
    }

    @Test
    public void registeredPassportLogsInWithItsPassword() throws Exception {
        start();
        register("pw-1");
        await("onLoginSuccess uid=");
        String uid = DataManager.getInstance().getUid();
        // Registering logs in at once, with accountType "6".
        assertEquals("6", DataManager.getInstance().getAccountData().accountType);

        GameActivity.EVENTS.clear();
        Activity login = passportLogin();
        // A wrong password shows "Wrong password." as a toast and gives no login; the right one
        // logs back into the same uid.
        Screens.fill(login, "et_passport_id", id, "et_password", "nope", "bt_login");
        assertEquals("Wrong password.", toast());
        Screens.fill(login, "et_passport_id", id, "et_password", "pw-1", "bt_login");
        await("onLoginSuccess uid=" + uid);
    }


    @Test
    public void repeatedFailuresLeadToTheCaptchaLogin() throws Exception {
        start();
        register("pw-1");
        await("onLoginSuccess");
        GameActivity.EVENTS.clear();
        Activity login = passportLogin();
        // Three wrong passwords in a row bring up a dialog. Confirming it opens
        // PassportLoginByCaptchaActivity with the id already filled in.
        for (int i = 0; i < 3; i++) {
            Screens.fill(login, "et_passport_id", id, "et_password", "nope", "bt_login");
        }
        confirm();
        Activity captchaLogin = Screens.open(login);
        assertEquals(PassportLoginByCaptchaActivity.class, captchaLogin.getClass());
        assertEquals(id, ((TextView) Screens.find(captchaLogin, "et_passport_id")).getText().toString());
        // A wrong captcha gives a toast mentioning the captcha and no callback at all, which shows
        // as EVENTS still being empty after the clear.
        Screens.fill(captchaLogin, "et_password", "pw-1", "et_captcha", "0000", "bt_login");
        assertTrue(toast().contains("captcha"));
        assertTrue(GameActivity.EVENTS.isEmpty());
        // shownCaptcha(id) gives the captcha currently shown for this id, so this attempt logs in.
        Screens.fill(captchaLogin, "et_password", "pw-1", "et_captcha", PassportBackend.shownCaptcha(id), "bt_login");
        await("onLoginSuccess");
    }

    @Test
    public void forgotPasswordNeedsTheCaptchaThenOpensTheChange() throws Exception {
        start();
        register("pw-1");
        PassportForgotPwdActivity forgot = screen(PassportForgotPwdActivity.class, null);
        String shown = PassportBackend.shownCaptcha("");
        // A wrong captcha shows "Wrong captcha." and replaces the captcha, so the value read
        // before differs from the new one, which the next attempt reads afresh.
        Screens.fill(forgot, "et_passport_id", id, "et_captcha", "0000", "bt_confirm");
        assertEquals("Wrong captcha.", toast());
        assertNotEquals(shown, PassportBackend.shownCaptcha(""));
        Screens.fill(forgot, "et_passport_id", id, "et_captcha", PassportBackend.shownCaptcha(""), "bt_confirm");
        // The correct captcha opens PassportChangePwdActivity, which names the address the code
        // was sent to.
        Activity change = Screens.open(forgot);
        assertEquals(PassportChangePwdActivity.class, change.getClass());
        assertEquals("A code was sent to " + id + ".", ((TextView) Screens.find(change, "tv")).getText().toString());
    }

    @Test
    public void changePasswordUnlocksResendOnAWrongCodeAndLogsInOnTheRightOne() throws Exception {
        start();
        register("pw-1");
        await("onLoginSuccess");
        GameActivity.EVENTS.clear();
        Activity passportLogin = passportLogin();
        Screens.find(passportLogin, "tv_forget_pwd").performClick();
        Activity forgot = Screens.open(passportLogin);
        Screens.fill(forgot, "et_passport_id", id, "et_captcha", PassportBackend.shownCaptcha(""), "bt_confirm");
        Activity change = Screens.open(forgot);
        TextView resend = (TextView) Screens.find(change, "tv_get_captcha");
        // The resend link starts unclickable; a wrong code ("000000") shows "Wrong code." and
        // unlocks it.
        assertFalse(resend.isClickable());
        Screens.fill(change, "et_captcha", "000000", "et_password", "pw-2", "bt_confirm");
        assertEquals("Wrong code.", toast());
        assertTrue(resend.isClickable());
        String firstCode = PassportBackend.sentCode(id);
        // Two quick clicks on resend lock the link again, and a new code replaces the first one.
        resend.performClick();
        resend.performClick();
        MainLoop.runUntil(() -> !resend.isClickable());
        assertNotEquals(firstCode, PassportBackend.sentCode(id));
        // Two answers restart one countdown, which unlocks the link again after it runs out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(330));
        assertEquals(change.getString(change.getResources().getIdentifier("get_captcha_again", "string", change.getPackageName())),
                resend.getText().toString());

        // The latest sent code with a new password opens the success screen and logs in. The new
        // password then works on the passport login screen.
        Screens.fill(change, "et_captcha", PassportBackend.sentCode(id), "et_password", "pw-2", "bt_confirm");
        assertEquals(PassportChangePwdSuccessActivity.class, Screens.open(change).getClass());
        await("onLoginSuccess");
        GameActivity.EVENTS.clear();
        Activity login = passportLogin();
        Screens.fill(login, "et_passport_id", id, "et_password", "pw-2", "bt_login");
        await("onLoginSuccess");
    }

    @Test
    public void connectBindsAnExistingPassportToTheAccount() throws Exception {
        start();
        register("pw-1");
        await("onLoginSuccess");
        XGOverseaSDK.getInstance().guestLogin();
        await("onLoginSuccess uid=10001");
        PassportConnectActivity connect = screen(PassportConnectActivity.class, null);
        // Connecting an existing passport while logged in as guest 10001 keeps uid 10001 and adds
        // type 6, so accountType becomes "9,6"; the connect screen finishes.
        Screens.fill(connect, "et_passport_id", id, "et_password", "pw-1", "bt_login");
        assertTrue(connect.isFinishing());
        assertEquals("10001", DataManager.getInstance().getUid());
        assertEquals("9,6", DataManager.getInstance().getAccountData().accountType);
    }

    @Test
    public void connectTipsLeadToConnectOrToRegisterAndBind() throws Exception {
        start();
        XGOverseaSDK.getInstance().guestLogin();
        await("onLoginSuccess uid=10001");
        PassportConnectTipsActivity tips = screen(PassportConnectTipsActivity.class, null);
        Screens.find(tips, "bt_register_connect").performClick();
        // bt_register_connect starts PassportRegisterActivity with isBind true.
        // getNextStartedActivity takes that intent off Robolectric's started queue before
        // bt_connect starts the next screen.
        Intent registerAndConnect = shadowOf(tips).getNextStartedActivity();
        assertEquals(PassportRegisterActivity.class.getName(), registerAndConnect.getComponent().getClassName());
        assertTrue(registerAndConnect.getBooleanExtra("isBind", false));
        Screens.find(tips, "bt_connect").performClick();
        Activity connect = Screens.open(tips);
        assertEquals(PassportConnectActivity.class, connect.getClass());
        Screens.find(connect, "bt_register").performClick();
        Activity register = Screens.open(connect);
        // Registering from the connect screen binds the new passport to guest 10001, leaving the
        // uid unchanged, instead of logging in as a new user.
        Screens.fill(register, "et_passport_id", id, "et_password", "pw-1", "bt_register");
        assertEquals("9,6", DataManager.getInstance().getAccountData().accountType);
        assertEquals("10001", DataManager.getInstance().getUid());
    }
}
