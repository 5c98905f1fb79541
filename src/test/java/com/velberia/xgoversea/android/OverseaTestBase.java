/*
 * Base for the SDK's Robolectric tests. Before each test it clears the SDK singletons' static
 * fields by reflection, resets shared flags and the Facebook token, and creates an OverseaServer
 * on port 18601 for the game's app id and key; after each test it stops that server. Subclasses
 * call startGame to bring up GameActivity and wait for init. They then await event prefixes in
 * GameActivity.EVENTS, the list that the game's callbacks append to.
 */
package com.velberia.xgoversea.android;

import android.app.Activity;

import com.facebook.AccessToken;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.standin.screens.StandInScreen;
import com.standin.server.OverseaServer;
import com.standin.server.StandInServer;
import com.velberia.xgoversea.android.api.XGOverseaSDK;
import com.velberia.xgoversea.android.manager.SDKManager;
import com.velberia.xgoversea.android.manager.common.CallbackManager;
import com.velberia.xgoversea.android.manager.common.ChannelManager;
import com.velberia.xgoversea.android.manager.common.DataManager;
import com.velberia.xgoversea.android.network.RetrofitManager;
import com.velberia.xgoversea.android.utils.ClipboardUtils;

import examples.GameActivity;
import examples.MainLoop;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

/**
 * Each test is a fresh process: the SDK's singletons are dropped, the stand-in server runs on the
 * manifest's port and no provider account is signed in.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class OverseaTestBase {

    protected StandInServer server;
    protected OverseaServer oversea;

    @Before
    public void freshProcess() throws Exception {
        // Nulling each static field listed here means state cached by one test does not reach the
        // next; a singleton left out of this list would carry over between tests.
        for (Class<?> singleton : new Class<?>[]{XGOverseaSDK.class, SDKManager.class, DataManager.class,
                CallbackManager.class, ChannelManager.class, RetrofitManager.class}) {
            reset(singleton, "instance");
        }
        // The clipboard helper and EventBus hold their instances in differently named static
        // fields, so each is reset separately.
        reset(ClipboardUtils.class, "clipboardUtils");
        reset(EventBus.class, "defaultInstance");
        GameActivity.EVENTS.clear();
        // Provider screens complete by default; tests that want a failure or a cancel set FAIL or
        // CANCEL just before the step concerned.
        StandInScreen.next = StandInScreen.Outcome.COMPLETE;
        AccessToken.setCurrentAccessToken(null);
        server = new StandInServer(18601);
        // oversea is replaced along with the server, so any config a test puts must come after
        // this method runs.
        oversea = new OverseaServer(server, GameActivity.APP_ID, GameActivity.APP_KEY);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Clears one private static field by name. getDeclaredField throws if the name is missing, so
     * setup fails loudly instead of leaving the old value.
     */
    private static void reset(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    /** Starts the game, whose activity initializes the SDK, and waits for init. */
    protected Activity startGame() {
        Activity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        // Signs Google out once the activity is set up, so an earlier test's sign-in does not
        // count as a signed-in account.
        GoogleSignIn.getClient(game, GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN).signOut();
        await("onInitSuccess");
        return game;
    }

    protected static void await(String event) {
        // Runs the main loop until any recorded event starts with the given text. "onLoginSuccess"
        // therefore matches any uid, while "onLoginSuccess uid=10001" pins one uid. Older matching
        // entries also satisfy it, which is why tests clear EVENTS before a second login.
        MainLoop.runUntil(() -> GameActivity.EVENTS.stream().anyMatch(e -> e.startsWith(event)));
    }

    protected static String last() {
        // Returns the newest event; throws when EVENTS is empty.
        return GameActivity.EVENTS.get(GameActivity.EVENTS.size() - 1);
    }
}
