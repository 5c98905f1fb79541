/*
 * Tests the auth service against a StandInServer through the shared base class. Each test starts
 * the SDK and drives auth calls. It then checks the event strings the listener records, the
 * "aether" shared preferences, or private AuthServiceImpl fields read by reflection. The events
 * list lives across the steps of a test, so it is cleared before any phase whose first or last
 * entry is checked. Tests that need renewal set a six-second token lifetime so it happens while
 * the test runs.
 */
package com.dordenix.aether.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;

import com.dordenix.aether.AetherSDK;
import com.dordenix.aether.AetherTestBase;
import com.dordenix.aether.plugin.auth.AetherIdentity;
import com.dordenix.aether.plugin.auth.AuthServiceImpl;
import com.dordenix.aether.plugin.auth.UserPwIdentity;
import com.standin.server.AetherServer;
import com.standin.server.StandInServer;

import examples.MainLoop;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;

public class AuthServiceTest extends AetherTestBase {

    /**
     * Opens the preferences file the service keeps the account uid in, under "aether-uid", so
     * tests can read or seed it.
     */
    private SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("aether", Context.MODE_PRIVATE);
    }

    @Test
    public void firstLoginRegistersThenTheCachedTokenIsReused() throws Exception {
        startSdk();
        login();
        String uid = auth.getAccount().getUID();
        assertTrue(events.contains("authenticated " + uid));
        assertEquals(uid, prefs().getString("aether-uid", null));

        // Clearing first means the last entry comes from the second call alone: a null identity
        // with a stored account must come back as the same uid, not a new registration.
        events.clear();
        auth.authenticate("test-key", "test-secret", new String[]{"payment"}, (AetherIdentity) null);
        assertEquals("authenticated " + uid, events.get(events.size() - 1));
    }

    @Test
    public void cachedTokenAfterARestartIsStillRenewed() throws Exception {
        // A six-second token lets the three-second sleep below bring it to half its life.
        aether.setTokenSeconds(6);
        startSdk();
        login();
        String uid = auth.getAccount().getUID();

        // The process ends and starts again with the token in the preferences.
        Field instance = AetherSDK.class.getDeclaredField("_instance");
        instance.setAccessible(true);
        // Unregistering the old SDK from lifecycle callbacks, stopping its scheduler and nulling
        // the singleton leave only the preferences behind. startSdk then builds a fresh instance,
        // as after a process restart.
        RuntimeEnvironment.getApplication().unregisterActivityLifecycleCallbacks((AetherSDK) instance.get(null));
        ((ExecutorService) field("mScheduler")).shutdownNow();
        instance.set(null, null);
        events.clear();
        startSdk();
        auth.authenticate("test-key", "test-secret", new String[]{"payment"}, (AetherIdentity) null);
        assertTrue(events.contains("authenticated " + uid));

        // A reauth task must be scheduled even though the account came from the preferences and
        // not from a login.
        assertNotNull(field("mReauthTask"));
        // Calling refreshAuthentication directly after the sleep avoids waiting for the scheduled
        // task; the await then expects a renewal of the same uid.
        Thread.sleep(3000);
        Method refresh = AuthServiceImpl.class.getDeclaredMethod("refreshAuthentication");
        refresh.setAccessible(true);
        refresh.invoke(auth);
        await("renewed " + uid);
    }

    /**
     * Reads a private field of the current auth instance by name; it throws if AuthServiceImpl has
     * no such field.
     */
    private Object field(String name) throws Exception {
        Field field = AuthServiceImpl.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(auth);
    }

    @Test
    public void unknownStoredUidRegistersAgain() throws Exception {
        // A uid the server does not know must end in a new uid with no authFailed event, so the
        // stale value is replaced by registering again.
        prefs().edit().putString("aether-uid", "ghost").apply();
        startSdk();
        login();
        assertNotEquals("ghost", auth.getAccount().getUID());
        assertEquals(0, count("authFailed"));
    }

    @Test
    public void connectionFailureReportsCodeAndRetries() throws Exception {
        startSdk();
        String url = server.getUrl();
        // With the server stopped the request cannot connect. The expected event holds 0 where the
        // 401 tests hold a status, then the code 1000003.
        server.stop();
        auth.authenticate("test-key", "test-secret", new String[]{"payment"}, (AetherIdentity) null);
        await("authFailed 0 1000003");
        server = new StandInServer(Integer.parseInt(url.substring(url.lastIndexOf(':') + 1)));
        aether = new AetherServer(server);
        await("authenticated ");
    }

    @Test
    public void unreadable401IsReportedAndRetriedWithTheSameRequest() throws Exception {
        final List<String> bodies = new CopyOnWriteArrayList<>();
        // Records every request body and always answers 401 with plain text, so the event carries
        // no parsed error code (0).
        server.mount("/unreadable", exchange -> {
            bodies.add(StandInServer.readBody(exchange));
            StandInServer.send(exchange, 401, "Unauthorized");
        });
        startSdk();
        auth.overrideEndpoint(server.getUrl() + "/unreadable");
        auth.authenticate("test-key", "test-secret", new String[]{"payment"}, new UserPwIdentity("ann", "pw1"));
        await("authFailed 401 0");
        // Waiting until one more body arrives than were sent at failure captures the retry, which
        // must repeat the services and identity of the first request.
        final int sent = bodies.size();
        MainLoop.runUntil(() -> bodies.size() > sent);
        JSONObject retry = new JSONObject(bodies.get(sent));
        assertEquals("[\"payment\"]", retry.getJSONArray("svc").toString());
        assertEquals("ann", retry.getJSONObject("id").getString("id"));
    }

    @Test
    public void linkNeedsLoginThenLogsInWithTheLinkedIdentity() throws Exception {
        startSdk();
        auth.linkIdentity(new UserPwIdentity("ann", "pw1"));
        // No await: the failure before login is already the first event when linkIdentity returns.
        assertEquals("authFailed 0 200009", events.get(0));

        login();
        String uid = auth.getAccount().getUID();
        auth.linkIdentity(new UserPwIdentity("ann", "pw1"));
        await("linked");

        // With the preferences cleared, these logins rely on the identity JSON alone. The wrong
        // password fails with 401, and the right one returns the linked account's uid, reported as
        // "renewed".
        prefs().edit().clear().apply();
        ((AuthServiceImpl) auth).authenticate("test-key", "test-secret", new String[]{"payment"}, "{\"idType\": \"pw\", \"id\": \"ann\", \"pw\": \"wrong\"}");
        await("authFailed 401 200005");
        events.clear();
        ((AuthServiceImpl) auth).authenticate("test-key", "test-secret", new String[]{"payment"}, "{\"idType\": \"pw\", \"id\": \"ann\", \"pw\": \"pw1\"}");
        await("renewed " + uid);
    }

    @Test
    public void tokenPastHalfItsLifeIsRenewedByTheRetryTask() throws Exception {
        aether.setTokenSeconds(6);
        startSdk();
        login();
        String uid = auth.getAccount().getUID();
        String jwt = auth.getAccount().getToken().getJWT();
        // Clearing the preferences and then failing a login leaves the in-memory account in place;
        // its retry task must still renew the six-second token, so the JWT must differ from the
        // one saved before.
        prefs().edit().clear().apply();
        ((AuthServiceImpl) auth).authenticate("test-key", "test-secret", new String[]{"payment"}, "{\"idType\": \"pw\", \"id\": \"nobody\", \"pw\": \"x\"}");
        await("authFailed 401 200005");
        await("renewed " + uid);
        assertNotEquals(jwt, auth.getAccount().getToken().getJWT());
    }

    @Test
    public void friendlyUserIdIsGroupedAndCopied() throws Exception {
        startSdk();
        login();
        String friendly = auth.getFriendlyUserId();
        // Three groups of seven digits joined by '-'; the message argument prints the value if it
        // does not match. The copy must put that exact text as the first clip item.
        assertTrue(friendly, friendly.matches("\\d{7}-\\d{7}-\\d{7}"));
        auth.copyFriendlyUserId();
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(friendly, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }
}
