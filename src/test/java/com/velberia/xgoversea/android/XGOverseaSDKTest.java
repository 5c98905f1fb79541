/*
 * Tests the login lifecycle of XGOverseaSDK: Google login through the dialog, and init failure
 * replayed to a callback set later. It also covers login called from onInitSuccess, answers that
 * arrive after onDestroy, reuse and clearing of a saved token, restoring a deleted account,
 * getBind, closing the dialog and logout. Most tests start GameActivity and read
 * GameActivity.EVENTS. Tests that need their own UserCallback build a plain Activity, call init
 * themselves and record through recorder.
 */
package com.velberia.xgoversea.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.standin.screens.StandInScreen;
import com.velberia.xgoversea.android.api.XGOverseaSDK;
import com.velberia.xgoversea.android.api.callback.UserCallback;
import com.velberia.xgoversea.android.api.entity.UserData;
import com.velberia.xgoversea.android.manager.common.DataManager;

import examples.GameActivity;
import examples.MainLoop;
import examples.Screens;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

public class XGOverseaSDKTest extends OverseaTestBase {

    /**
     * Opens the login dialog, taps the Google button, finishes the sign-in screen and waits for
     * any login success.
     */
    private void googleLoginThroughTheDialog(Activity game) throws Exception {
        XGOverseaSDK.getInstance().login(game);
        MainLoop.runUntil(() -> true);
        Screens.tap("login_button0");
        Screens.finishStarted(game);
        await("onLoginSuccess");
    }

    /**
     * Records only the init results and login failure codes; the other callbacks do nothing. The
     * hook runs after "success" is added, so an action it starts sees that entry first.
     */
    private static UserCallback recorder(final List<String> events, final Runnable onInitSuccess) {
        return new UserCallback() {
            public void onInitSuccess() {
                events.add("success");
                if (onInitSuccess != null) onInitSuccess.run();
            }
            public void onInitFailed() {
                events.add("failed");
            }
            public void onLoginSuccess(UserData userData) {
            }
            public void onLoginCancel() {
            }
            public void onLoginFailed(int code, String msg) {
                events.add("login " + code);
            }
            public void onLogoutFinish() {
            }
        };
    }

    @Test
    public void googleLoginThroughTheDialogIsVerifiedAndStored() throws Exception {
        Activity game = startGame();
        // A sign-in result the game forwards before any login is ignored.
        game.startActivityForResult(GoogleSignIn.getClient(game, GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN).getSignInIntent(), 1);
        Screens.finishStarted(game);
        // The forwarded result adds no event. Signing out again leaves Google with no signed-in
        // account before the dialog login.
        assertEquals("onInitSuccess", last());
        GoogleSignIn.getClient(game, GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN).signOut();
        googleLoginThroughTheDialog(game);
        String uid = DataManager.getInstance().getUid();
        // The callback carries the uid and the server's token for it. The server's bound list
        // holds exactly one entry: "1:" followed by the Google account behind the stored access
        // token.
        assertEquals("onLoginSuccess uid=" + uid + " token=" + oversea.account(uid).token, last());
        assertEquals(List.of("1:" + StandInScreen.accountOf(DataManager.getInstance().getAccountData().accessToken)),
                oversea.account(uid).bound);
    }

    @Test
    public void initFailureIsReplayedToACallbackSetLater() {
        // With the server stopped, init fails. The callback set afterwards still receives
        // onInitFailed, and login then fails at once with 1500, in that order.
        server.stop();
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        XGOverseaSDK.getInstance().init(game, GameActivity.APP_ID, GameActivity.APP_KEY, "", "", "", "", "", "");
        MainLoop.runUntil(() -> true);
        final List<String> events = new ArrayList<>();
        XGOverseaSDK.getInstance().setUserCallback(recorder(events, null));
        MainLoop.runUntil(() -> events.contains("failed"));
        XGOverseaSDK.getInstance().login(game);
        assertEquals(List.of("failed", "login 1500"), events);
    }

    @Test
    public void loginFromTheInitCallbackShowsTheDialog() {
        final Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        final List<String> events = new ArrayList<>();
        // login is called from inside onInitSuccess and still shows the login dialog, and events
        // holds only the init success.
        XGOverseaSDK.getInstance().setUserCallback(recorder(events, () -> XGOverseaSDK.getInstance().login(game)));
        XGOverseaSDK.getInstance().init(game, GameActivity.APP_ID, GameActivity.APP_KEY, "example.apps.googleusercontent.com",
                "30001", "example-marvelous-key", "example-client", GameActivity.SERVER, GameActivity.SERVER);
        MainLoop.runUntil(() -> Screens.view(ShadowDialog.getLatestDialog(), "login_button0") != null);
        assertEquals(List.of("success"), events);
    }

    @Test
    public void loginAnsweredAfterTheGameIsDestroyedIsDropped() throws Exception {
        startGame();
        XGOverseaSDK.getInstance().guestLogin();
        // onDestroy follows the guestLogin call at once. The sleep gives the login request time to
        // be answered, and last() staying onInitSuccess shows that the answer was dropped.
        XGOverseaSDK.getInstance().onDestroy();
        Thread.sleep(1000);
        MainLoop.runUntil(() -> true);
        assertEquals("onInitSuccess", last());
    }

    @Test
    public void savedTokenLogsInWithoutTheDialog() throws Exception {
        Activity game = startGame();
        googleLoginThroughTheDialog(game);
        XGOverseaSDK.getInstance().logout(game);
        MainLoop.runUntil(() -> true);
        Screens.tap("dialog_rightBtn");
        GameActivity.EVENTS.clear();
        // After logout, guestLogin saves a token. login then reuses it: the same success text, the
        // latest dialog still the guest dialog's object, and no activity started for result.
        XGOverseaSDK.getInstance().guestLogin();
        await("onLoginSuccess");
        String first = last();
        GameActivity.EVENTS.clear();
        Dialog guestDialog = ShadowDialog.getLatestDialog();
        XGOverseaSDK.getInstance().login(game);
        await("onLoginSuccess");
        assertEquals(first, last());
        assertTrue(ShadowDialog.getLatestDialog() == guestDialog);
        assertNull(shadowOf(game).getNextStartedActivityForResult());
    }

    @Test
    public void staleSavedTokenIsClearedAndTheDialogShown() {
        Activity game = startGame();
        XGOverseaSDK.getInstance().guestLogin();
        await("onLoginSuccess");
        // A token the server does not know makes login clear it and show the dialog with the guest
        // button.
        DataManager.getInstance().setToken("stale");
        XGOverseaSDK.getInstance().login(game);
        MainLoop.runUntil(() -> ShadowDialog.getLatestDialog().isShowing()
                && Screens.view(ShadowDialog.getLatestDialog(), "bt_guest_login") != null);
        assertFalse(DataManager.getInstance().haveToken());
    }

    @Test
    public void deletedAccountIsRestoredFromTheDialog() {
        Activity game = startGame();
        XGOverseaSDK.getInstance().guestLogin();
        await("onLoginSuccess");
        String uid = DataManager.getInstance().getUid();
        // The account is marked deleted on the server only. login then asks to restore it, and
        // confirming restores it and logs into the same uid.
        oversea.account(uid).deleted = true;
        GameActivity.EVENTS.clear();
        XGOverseaSDK.getInstance().login(game);
        MainLoop.runUntil(() -> Screens.view(Screens.top(), "dialog_content") != null && Screens.top().isShowing());
        Screens.tap("dialog_rightBtn");
        await("onLoginSuccess uid=" + uid);
        assertFalse(oversea.account(uid).deleted);
    }

    @Test
    public void failedOrDeclinedRestoreIsReported() {
        Activity game = startGame();
        XGOverseaSDK.getInstance().guestLogin();
        await("onLoginSuccess");
        String uid = DataManager.getInstance().getUid();
        oversea.account(uid).deleted = true;
        XGOverseaSDK.getInstance().login(game);
        MainLoop.runUntil(() -> Screens.view(Screens.top(), "dialog_content") != null && Screens.top().isShowing());
        // Restored elsewhere in the meantime, so this restore fails.
        oversea.account(uid).deleted = false;
        Screens.tap("dialog_rightBtn");
        // The restore request fails with 107 because the account is no longer deleted.
        await("onLoginFailed 107");

        oversea.account(uid).deleted = true;
        XGOverseaSDK.getInstance().guestLogin();
        MainLoop.runUntil(() -> Screens.view(Screens.top(), "dialog_content") != null && Screens.top().isShowing());
        // Declining the restore with the left button reports onLoginFailed 1100.
        Screens.tap("dialog_leftBtn");
        await("onLoginFailed 1100");
    }

    @Test
    public void getBindFindsOnlyBoundAccounts() throws Exception {
        Activity game = startGame();
        // With no guest account yet, getBind fails with 203 and the server still has no account
        // 10001, so the lookup created none. After a guest login, the same steps find uid 10001.
        XGOverseaSDK.getInstance().getBind(game);
        Screens.tap("bt_guest_login");
        await("onLoginFailed 203");
        assertNull(oversea.account("10001"));

        XGOverseaSDK.getInstance().guestLogin();
        await("onLoginSuccess uid=10001");
        GameActivity.EVENTS.clear();
        XGOverseaSDK.getInstance().getBind(game);
        Screens.tap("bt_guest_login");
        await("onLoginSuccess uid=10001");
    }

    @Test
    public void closingTheDialogCancels() {
        Activity game = startGame();
        XGOverseaSDK.getInstance().login(game);
        MainLoop.runUntil(() -> true);
        // Closing the dialog with actionbar_right reports onLoginCancel, checked straight after
        // the tap without waiting.
        Screens.tap("actionbar_right");
        assertEquals("onLoginCancel", last());
    }

    @Test
    public void logoutDialogClearsTheAccount() throws Exception {
        Activity game = startGame();
        googleLoginThroughTheDialog(game);
        XGOverseaSDK.getInstance().logout(game);
        MainLoop.runUntil(() -> true);
        Screens.tap("dialog_rightBtn");
        // Confirming the logout dialog records onLogoutFinish and removes the saved token.
        assertEquals("onLogoutFinish", last());
        assertFalse(DataManager.getInstance().haveToken());
    }
}
