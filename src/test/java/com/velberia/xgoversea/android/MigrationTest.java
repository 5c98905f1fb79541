/*
 * Drives the SDK's account-migration flows under Robolectric: a code copied to the clipboard, a
 * code typed into a dialog, and moving an existing guest or transMarUser account onto a Google
 * sign-in. Each test starts the game through OverseaTestBase and has the OverseaServer issue codes
 * or accounts. It then calls an XGOverseaSDK entry point, steps the dialogs by view id name with
 * Screens, and waits for the callback text recorded in GameActivity.EVENTS. The clipboard is read
 * back through the activity's ClipboardManager, so assertions see what the SDK left there.
 */
package com.velberia.xgoversea.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.util.TypedValue;
import android.widget.CheckBox;
import android.widget.EditText;

import com.velberia.xgoversea.android.api.XGOverseaSDK;
import com.velberia.xgoversea.android.manager.common.DataManager;

import examples.GameActivity;
import examples.MainLoop;
import examples.Screens;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class MigrationTest extends OverseaTestBase {

    /**
     * Returns the system clipboard that migrate reads the code from; tests place the prefixed code
     * there before calling migrate.
     */
    private ClipboardManager clipboard(Activity game) {
        return (ClipboardManager) game.getSystemService(Context.CLIPBOARD_SERVICE);
    }

    private void showing(String idName) {
        // Pumps the main loop until the topmost dialog holds a view with this id name, so the taps
        // that follow land on the newly shown screen rather than the previous one.
        MainLoop.runUntil(() -> Screens.view(Screens.top(), idName) != null);
    }

    /** The SDK's dialogs take its overseaDialog style, whose window has no frame. */
    private static void styled(Dialog dialog) {
        // With resolveRefs false, background.data holds the referenced resource id itself, which
        // is then compared with the id of the transparent color.
        TypedValue background = new TypedValue();
        dialog.getContext().getTheme().resolveAttribute(android.R.attr.windowBackground, background, false);
        assertEquals(android.R.color.transparent, background.data);
    }

    private void confirmSuccess() {
        // The login callbacks the tests await arrive only after this right-button tap on the
        // result dialog.
        showing("dialog_content");
        Screens.tap("dialog_rightBtn");
    }

    @Test
    public void copiedCodeMigratesTheOldAccountOntoAGuestLogin() {
        Activity game = startGame();
        // The clip text is the fixed prefix followed by a freshly issued code; migrate reads and
        // checks the whole clip.
        clipboard(game).setPrimaryClip(ClipData.newPlainText("code", "com.marvelous:" + oversea.issueMigrateCode()));
        XGOverseaSDK.getInstance().migrate(game);
        showing("bt_cancel_migrate");
        // Cancelling the migration prompt is expected to end in onLoginFailed with code 1200.
        Screens.tap("bt_cancel_migrate");
        await("onLoginFailed 1200");

        // A second code is confirmed with its own account.
        String code = oversea.issueMigrateCode();
        clipboard(game).setPrimaryClip(ClipData.newPlainText("code", "com.marvelous:" + code));
        XGOverseaSDK.getInstance().migrate(game);
        showing("checkbox");
        ((CheckBox) Screens.view(Screens.top(), "checkbox")).setChecked(true);
        Screens.tap("bt_go_migrate");
        // After the confirmation, the account has loginType 9 and the clipboard holds an empty
        // string, so the code no longer sits on it.
        Screens.tap("bt_guest_login");
        confirmSuccess();
        await("onLoginSuccess uid=10002");
        assertEquals(9, DataManager.getInstance().getAccountData().loginType);
        assertEquals("", clipboard(game).getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void unknownCodeFailsAndClearsTheClipboard() {
        Activity game = startGame();
        // This code was never issued by the server. The failure dialog appears with the clipboard
        // already emptied and with only onInitSuccess recorded (EVENTS has one entry), so the
        // failure callback waits for the dialog.
        clipboard(game).setPrimaryClip(ClipData.newPlainText("code", "com.marvelous:1234567890"));
        XGOverseaSDK.getInstance().migrate(game);
        showing("dialog_content");
        assertEquals("", clipboard(game).getPrimaryClip().getItemAt(0).getText().toString());
        assertTrue(GameActivity.EVENTS.size() == 1);
        Screens.tap("dialog_rightBtn");
        // onLoginFailed 210 is recorded only after the dialog's right button is tapped.
        await("onLoginFailed 210");

        // A copied prefix with no code after it is checked as an empty code.
        GameActivity.EVENTS.clear();
        // EVENTS was cleared above, so the await below cannot match the first failure.
        clipboard(game).setPrimaryClip(ClipData.newPlainText("code", "com.marvelous:"));
        XGOverseaSDK.getInstance().migrate(game);
        showing("dialog_content");
        Screens.tap("dialog_rightBtn");
        await("onLoginFailed 210");
    }

    @Test
    public void withoutACodeTheConfigDecides() throws Exception {
        // With no code on the clipboard, showChoiceOldNewUser set to true makes migrate fail
        // straight away with 1100, while false opens the guest-login choice instead.
        oversea.config.put("showChoiceOldNewUser", true);
        Activity game = startGame();
        XGOverseaSDK.getInstance().migrate(game);
        await("onLoginFailed 1100");

        stopServer();
        // freshProcess replaces oversea with a new OverseaServer, so the config value has to be
        // put after it and before startGame. stopServer runs first so the old server is stopped
        // before a new one is made.
        freshProcess();
        oversea.config.put("showChoiceOldNewUser", false);
        game = startGame();
        XGOverseaSDK.getInstance().migrate(game);
        showing("bt_guest_login");
    }

    @Test
    public void confirmStaysOpenUntilTheAgreementIsChecked() {
        Activity game = startGame();
        clipboard(game).setPrimaryClip(ClipData.newPlainText("code", "com.marvelous:" + oversea.issueMigrateCode()));
        XGOverseaSDK.getInstance().migrate(game);
        showing("checkbox");
        Screens.tap("bt_go_migrate");
        // The tap without the tick leaves the same dialog on top and shows the
        // have_not_agreed_to_the_agreement string as a toast.
        assertNotNull(Screens.view(Screens.top(), "bt_go_migrate"));
        assertEquals(DataManager.getInstance().getString(game, "have_not_agreed_to_the_agreement"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void oldUserOfThisDeviceMovesOntoGoogle() throws Exception {
        Activity game = startGame();
        XGOverseaSDK.getInstance().guestLogin();
        await("onLoginSuccess uid=10001");
        GameActivity.EVENTS.clear();
        // The guest login created uid 10001, and transOldUser binds Google to that same account.
        // The uid stays the same, loginType becomes 1, and the server's second bound entry starts
        // with "1:".
        XGOverseaSDK.getInstance().transOldUser(game);
        showing("bt_bind");
        Screens.tap("bt_bind");
        Screens.tap("login_button0");
        // Finishes the provider screen the SDK launched for result; before this, no sign-in result
        // exists for the SDK to use.
        Screens.finishStarted(game);
        confirmSuccess();
        await("onLoginSuccess uid=10001");
        assertEquals(1, DataManager.getInstance().getAccountData().loginType);
        assertTrue(oversea.account("10001").bound.get(1).startsWith("1:"));
    }

    @Test
    public void marvelousUserMovesOntoGoogleThroughTheRedirect() throws Exception {
        // Registers app 30001 and its key with the server before the transMarUser redirect flow
        // signs in against it.
        oversea.addApp("30001", "example-marvelous-key");
        Activity game = startGame();
        String old = oversea.signInMarvelousUser();
        XGOverseaSDK.getInstance().transMarUser(game);
        showing("bt_marLogin");
        Screens.tap("bt_marLogin");
        // Completing the browser redirect brings up the provider choice (login_ll_3). The final
        // Google login keeps the old user's uid.
        Screens.browse(game);
        showing("login_ll_3");
        Screens.tap("login_button0");
        Screens.finishStarted(game);
        confirmSuccess();
        await("onLoginSuccess uid=" + old);
    }

    @Test
    public void enteredCodeMustBeCompleteAndIsVerified() {
        Activity game = startGame();
        String code = oversea.issueMigrateCode();
        XGOverseaSDK.getInstance().transMarUser(game);
        showing("bt_inputCode");
        // The choice dialog and, after the tap, the code-entry dialog are both checked for the
        // frameless style.
        styled(Screens.top());
        Screens.tap("bt_inputCode");
        styled(Screens.top());
        EditText input = (EditText) Screens.view(Screens.top(), "et_identifier");
        // With only the first nine characters entered, bt_bind never reaches the provider choice,
        // so login_ll_3 is absent.
        input.setText(code.substring(0, 9));
        Screens.tap("bt_bind");
        assertNull(Screens.view(Screens.top(), "login_ll_3"));
        // With the full code entered, the bind goes through, and the guest choice then logs into
        // uid 10001.
        input.setText(code);
        Screens.tap("bt_bind");
        showing("login_ll_3");
        Screens.tap("bt_guest_login");
        confirmSuccess();
        await("onLoginSuccess uid=10001");
    }
}
