/*
 * Covers the user center, binding Google and Facebook, switching to the account that owns a
 * conflicting bind, cancelling an account, the login dialog's fourth button, Facebook sharing,
 * purchase events and Google Play Games calls. loginWith opens the login dialog, taps a provider
 * button and finishes the provider screen; logout confirms the logout dialog. share records each
 * ShareCallback outcome in shares. The provider classes keep what the SDK handed them
 * (AppEventsLogger.LOGGED, Games.UNLOCKED, SCORES, STEPS), so tests compare these before and after
 * a call.
 */
package com.velberia.xgoversea.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;

import com.facebook.appevents.AppEventsLogger;
import com.facebook.share.Sharer;
import com.google.android.gms.games.Games;
import com.standin.screens.StandInScreen;
import com.velberia.xgoversea.android.api.XGOverseaSDK;
import com.velberia.xgoversea.android.api.callback.ShareCallback;
import com.velberia.xgoversea.android.api.entity.ShareDate;
import com.velberia.xgoversea.android.api.entity.ShareType;
import com.velberia.xgoversea.android.manager.SDKManager;
import com.velberia.xgoversea.android.manager.common.DataManager;

import examples.GameActivity;
import examples.MainLoop;
import examples.Screens;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

public class UserCenterAndChannelsTest extends OverseaTestBase {

    /**
     * Share outcomes in the order the callbacks fire, each as "success <postId>" or "fail <code>".
     */
    private final List<String> shares = new ArrayList<>();

    private void loginWith(Activity game, String button) throws Exception {
        // Clears EVENTS first so the await below matches this login and not an earlier one.
        GameActivity.EVENTS.clear();
        XGOverseaSDK.getInstance().login(game);
        // One turn of the main loop lets the dialog show before the button is tapped.
        MainLoop.runUntil(() -> true);
        Screens.tap(button);
        Screens.finishStarted(game);
        await("onLoginSuccess");
    }

    private void logout(Activity game) {
        XGOverseaSDK.getInstance().logout(game);
        MainLoop.runUntil(() -> true);
        // Logout takes effect only once its dialog is confirmed.
        Screens.tap("dialog_rightBtn");
    }

    private void share(Activity game, ShareDate data) {
        XGOverseaSDK.getInstance().share(game, 3, data, new ShareCallback() {
            public void onShareSuccess(Sharer.Result result) {
                shares.add("success " + result.getPostId());
            }
            public void onShareFail(int code, String msg) {
                shares.add("fail " + code);
            }
        });
    }

    @Test
    public void userCenterShowsTheAccountAndDisablesBoundChannels() throws Exception {
        Activity game = startGame();
        loginWith(game, "login_button0");
        XGOverseaSDK.getInstance().openUserCenter(game);
        // The account line is the text_account string, two spaces, then the uid.
        assertEquals(DataManager.getInstance().getString(game, "text_account") + "  " + DataManager.getInstance().getUid(),
                Screens.text("account_text"));
        assertFalse(Screens.view(Screens.top(), "login_button0").isEnabled());
        assertTrue(Screens.view(Screens.top(), "login_button1").isEnabled());
    }

    @Test
    public void bindingFacebookBindsAndStoresIt() throws Exception {
        Activity game = startGame();
        loginWith(game, "login_button0");
        XGOverseaSDK.getInstance().openUserCenter(game);
        Screens.tap("login_button1");
        Screens.finishStarted(game);
        String uid = DataManager.getInstance().getUid();
        // The Facebook bind finishes asynchronously, so the loop runs until the account data
        // reports it. The server then lists two bound entries, the second starting with "3:".
        MainLoop.runUntil(() -> DataManager.getInstance().getAccountData().hasBindFacebook());
        assertEquals(2, oversea.account(uid).bound.size());
        assertTrue(oversea.account(uid).bound.get(1).startsWith("3:"));
    }

    @Test
    public void bindConflictSwitchesToTheOwningAccount() throws Exception {
        Activity game = startGame();
        // Logging in with Facebook first makes that Facebook account belong to its own uid; after
        // logout, the guest login becomes uid 10002.
        loginWith(game, "login_button1");
        String facebookUid = DataManager.getInstance().getUid();
        logout(game);
        XGOverseaSDK.getInstance().guestLogin();
        await("onLoginSuccess uid=10002");
        GameActivity.EVENTS.clear();

        XGOverseaSDK.getInstance().openUserCenter(game);
        // Binding the same Facebook account to the guest conflicts. The dialog names the owning
        // uid, and confirming logs out and switches to that uid and its server token.
        Screens.tap("login_button1");
        Screens.finishStarted(game);
        MainLoop.runUntil(() -> Screens.view(Screens.top(), "dialog_content") != null
                && Screens.text("dialog_content").contains(facebookUid));
        Screens.tap("dialog_rightBtn");
        await("onLogoutFinish");
        assertEquals(facebookUid, DataManager.getInstance().getUid());
        assertEquals(oversea.account(facebookUid).token, DataManager.getInstance().getToken());
    }

    @Test
    public void cancelledAccountIsLoggedOutAndDeleted() {
        Activity game = startGame();
        XGOverseaSDK.getInstance().guestLogin();
        await("onLoginSuccess");
        String uid = DataManager.getInstance().getUid();
        XGOverseaSDK.getInstance().openUserCenter(game);
        Screens.tap("cancel_account_button");
        // The cancel takes effect only after this dialog is confirmed; then the token is gone and
        // the server marks the account deleted.
        Screens.tap("dialog_rightBtn");
        await("onLogoutFinish");
        assertFalse(DataManager.getInstance().haveToken());
        assertTrue(oversea.account(uid).deleted);
    }

    @Test
    public void appleSignInThroughTheLoginDialog() throws Exception {
        Activity game = startGame();
        loginWith(game, "login_button3");
        // The new account's first bound entry starts with "6:".
        assertTrue(oversea.account(DataManager.getInstance().getUid()).bound.get(0).startsWith("6:"));

        logout(game);
        // With FAIL set for the next provider screen, the same button ends in onLoginFailed 1100.
        StandInScreen.next = StandInScreen.Outcome.FAIL;
        XGOverseaSDK.getInstance().login(game);
        MainLoop.runUntil(() -> true);
        Screens.tap("login_button3");
        Screens.finishStarted(game);
        await("onLoginFailed 1100");
    }

    @Test
    public void shareALinkAndAPhotoWithoutBitmap() throws Exception {
        Activity game = startGame();
        ShareDate link = new ShareDate();
        link.shareType = ShareType.LINKURL;
        link.shareTitle = "#win";
        link.shareLinkUrl = "https://game.example/";
        share(game, link);
        // The screen started for the link share carries the URL, a space, then the title.
        assertTrue(Screens.text(Screens.finishStarted(game)).contains("https://game.example/ #win"));
        ShareDate photo = new ShareDate();
        photo.shareType = ShareType.PHOTO;
        // A photo without a bitmap fails with 1800 and starts no screen. With a bitmap but a
        // cancelled screen, the share fails with 1700.
        share(game, photo);
        StandInScreen.next = StandInScreen.Outcome.CANCEL;
        photo.shareBitmap = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
        share(game, photo);
        Screens.finishStarted(game);
        // "success post_" is 13 characters, so substring(13) copies the post id into the expected
        // value and only the prefix is really checked.
        assertEquals(List.of("success post_" + shares.get(0).substring(13), "fail 1800", "fail 1700"), shares);
    }

    @Test
    public void entryPointsBeforeInitDoNothing() {
        // A plain Activity, not GameActivity, so init never runs; each call below is expected to
        // leave shares empty and LOGGED unchanged.
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        ShareDate link = new ShareDate();
        link.shareType = ShareType.LINKURL;
        link.shareLinkUrl = "https://game.example/";
        share(game, link);
        int logged = AppEventsLogger.LOGGED.size();
        XGOverseaSDK.getInstance().purchased(3, 1, "gem", 7, "USD", 0.99);
        XGOverseaSDK.getInstance().guestLogin();
        XGOverseaSDK.getInstance().onActivityResult(1, Activity.RESULT_OK, null);
        SDKManager.getInstance().unlockAchievement(game, "first_win");
        SDKManager.getInstance().showLeaderboard(game, "high_score");
        MainLoop.runUntil(() -> true);
        assertTrue(shares.isEmpty());
        assertEquals(logged, AppEventsLogger.LOGGED.size());
    }

    @Test
    public void purchasedLogsAFacebookPurchaseEvent() {
        startGame();
        // After init, purchased logs fb_mobile_purchase with valueToSum 1.98, and its other
        // arguments become string parameters: 2 items, content id "7", type "gem", currency "USD".
        XGOverseaSDK.getInstance().purchased(3, 2, "gem", 7, "USD", 1.98);
        AppEventsLogger.Event event = AppEventsLogger.LOGGED.get(AppEventsLogger.LOGGED.size() - 1);
        assertEquals("fb_mobile_purchase", event.name);
        assertEquals(1.98, event.valueToSum, 0);
        assertEquals("2", event.parameters.getString("fb_num_items"));
        assertEquals("7", event.parameters.getString("fb_content_id"));
        assertEquals("gem", event.parameters.getString("fb_content_type"));
        assertEquals("USD", event.parameters.getString("fb_currency"));
    }

    @Test
    public void achievementsAndLeaderboardsNeedASignedInGoogleAccount() throws Exception {
        Activity game = startGame();
        // Before any Google login, unlockAchievement and updateLeaderboards add nothing to Games'
        // records.
        int unlocked = Games.UNLOCKED.size();
        SDKManager.getInstance().unlockAchievement(game, "first_win");
        SDKManager.getInstance().updateLeaderboards(game, "high_score", 10);
        assertEquals(unlocked, Games.UNLOCKED.size());
        assertFalse(Games.SCORES.containsValue(10L));

        loginWith(game, "login_button0");
        SDKManager.getInstance().unlockAchievement(game, "first_win");
        // After the Google login, the score and the step count 3 reach Games, and showLeaderboard
        // starts the SHOW_LEADERBOARD intent for result.
        SDKManager.getInstance().unlockAchievement(game, "ten_wins", 3);
        SDKManager.getInstance().updateLeaderboards(game, "high_score", 10);
        assertTrue(Games.SCORES.containsValue(10L));
        assertTrue(Games.STEPS.containsValue(3));
        SDKManager.getInstance().showLeaderboard(game, "high_score");
        MainLoop.runUntil(() -> true);
        assertEquals("com.google.android.gms.games.SHOW_LEADERBOARD",
                shadowOf(game).getNextStartedActivityForResult().intent.getAction());
    }
}
