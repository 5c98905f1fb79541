/*
 * Hosts the oversea SDK the way a game would. onCreate initializes the singleton with fixed
 * settings, with both server URLs set to SERVER, and registers a UserCallback whose every call is
 * printed and appended to EVENTS. onActivityResult passes results back to the SDK, so screens
 * opened for a result can report. The static fields let other examples share these settings and
 * wait on callbacks through awaitNew.
 */
package examples;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.velberia.xgoversea.android.api.XGOverseaSDK;
import com.velberia.xgoversea.android.api.callback.UserCallback;
import com.velberia.xgoversea.android.api.entity.UserData;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A game's activity as the oversea SDK's host: it initializes the SDK with its settings, prints
 * every UserCallback call (also kept in EVENTS), and forwards activity results to the SDK.
 */
public class GameActivity extends Activity {

    public static final String APP_ID = "20001";
    public static final String APP_KEY = "example-app-key";
    public static final String SERVER = "http://127.0.0.1:18601";
    /**
     * A CopyOnWriteArrayList, so reading it in awaitNew while callbacks append never throws
     * ConcurrentModificationException.
     */
    public static final List<String> EVENTS = new CopyOnWriteArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        XGOverseaSDK.getInstance().init(this, APP_ID, APP_KEY, "example.apps.googleusercontent.com",
                "30001", "example-marvelous-key", "example-client", SERVER, SERVER);
        XGOverseaSDK.getInstance().setUserCallback(new UserCallback() {
            public void onInitSuccess() {
                print("onInitSuccess");
            }
            public void onInitFailed() {
                print("onInitFailed");
            }
            public void onLoginSuccess(UserData userData) {
                print("onLoginSuccess uid=" + userData.uid + " token=" + userData.token);
            }
            public void onLoginCancel() {
                print("onLoginCancel");
            }
            public void onLoginFailed(int code, String msg) {
                print("onLoginFailed " + code + " " + msg);
            }
            public void onLogoutFinish() {
                print("onLogoutFinish");
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        XGOverseaSDK.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Number of EVENTS lines already consumed by awaitNew; it is static, so it carries over across
     * every GameActivity built in one run.
     */
    private static int seen = 0;

    /** Runs the device until the game hears a new callback starting with event. */
    public static void awaitNew(String event) {
        MainLoop.runUntil(() -> EVENTS.size() > seen && EVENTS.get(EVENTS.size() - 1).startsWith(event));
        // Marks every line so far as consumed, so the next awaitNew needs a further callback even
        // when it has the same name.
        seen = EVENTS.size();
    }

    private static void print(String line) {
        System.out.println("[game] " + line);
        EVENTS.add(line);
    }
}
