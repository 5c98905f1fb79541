package com.standin.server;

import com.standin.screens.StandInScreen;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the XG oversea SDK server (/sdk/...), kept in memory. Accounts are keyed by uid,
 * each with a login token and its bound channel accounts ("type:account"; 9 is a guest device).
 * A channel token is checked with the provider that issued it. Requests must be signed
 * (HMAC-SHA1 of the sorted parameters) with the app key registered for their appId. Business
 * results carry code 0, or a failure code such as 22 (account deleted) or 106 (bound elsewhere).
 */
public class OverseaServer implements HttpHandler {

    /** The ConfigData the server answers with; runs may change its flags. */
    public final JSONObject config;

    private final Map<String, String> mAppKeys = new HashMap<>();
    private final Map<String, Account> mAccounts = new HashMap<>();
    private final Map<String, Account> mBound = new HashMap<>();
    private int mUids = 10000;

    public static class Account {
        public final String uid;
        public String token = UUID.randomUUID().toString();
        public final List<String> bound = new ArrayList<>();
        public boolean deleted;

        Account(String uid) {
            this.uid = uid;
        }
    }

    public OverseaServer(StandInServer server, String appId, String appKey) throws JSONException {
        mAppKeys.put(appId, appKey);
        config = new JSONObject().put("langSetting", "en").put("disableLogout", false)
                .put("enableCancelAccount", true).put("enableMigrateAsGuest", true).put("showChoiceOldNewUser", false)
                .put("enableGoogleLogin", true).put("enableFacebookLogin", true).put("enableGuest", true)
                .put("loginType", new JSONArray().put("Google").put("Facebook").put("Twitter").put("appleid"));
        server.mount("/sdk", this);
    }

    public synchronized Account account(String uid) {
        return mAccounts.get(uid);
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            JSONObject body = new JSONObject(StandInServer.readBody(exchange));
            JSONObject answer;
            if (!signed(body, mAppKeys.get(body.optString("appId")))) {
                answer = failure(1003, "Sign mismatch.");
            } else if (path.equals("/sdk/config")) {
                answer = new JSONObject().put("code", 0).put("config", config);
            } else if (path.equals("/sdk/verify") || path.equals("/sdk/getBind")) {
                String channelAccount = StandInScreen.accountOf(body.optString("accessToken", null));
                String key = body.optString("loginType") + ":" + channelAccount;
                answer = channelAccount == null ? failure(102, "Invalid channel token.")
                        : login(key, path.equals("/sdk/verify"));
            } else if (path.equals("/sdk/guest") || path.equals("/sdk/getBindGuest")) {
                answer = login("9:" + body.optString("deviceId"), path.equals("/sdk/guest"));
            } else {
                answer = withAccount(path, body);
            }
            StandInServer.send(exchange, 200, answer.toString());
        } catch (JSONException e) {
            StandInServer.send(exchange, 400, "{\"code\": 400, \"msg\": \"Bad request.\"}");
        }
    }

    /** The requests made for an account, with its uid and token. */
    private JSONObject withAccount(String path, JSONObject body) throws JSONException {
        Account account = mAccounts.get(body.optString("uid"));
        if (account == null || !account.token.equals(body.optString("token"))) {
            return failure(105, "Login expired, please log in again.");
        }
        if (path.equals("/sdk/restore")) {
            if (!account.deleted) return failure(107, "The account is not deleted.");
            account.deleted = false;
            return user(account);
        }
        if (account.deleted) {
            return user(account).put("code", 22).put("msg", "The account was deleted.");
        }
        switch (path) {
            case "/sdk/loginByToken":
                return user(account);
            case "/sdk/cancel":
                account.deleted = true;
                return new JSONObject().put("code", 0).put("msg", "Account deleted.");
            case "/sdk/bind":
                return bind(account, body);
            default:
                return failure(404, "No such request: " + path);
        }
    }

    private JSONObject login(String key, boolean create) throws JSONException {
        Account account = mBound.get(key);
        if (account == null && !create) {
            return failure(203, "No account is bound to this login.");
        }
        if (account == null) {
            account = new Account(String.valueOf(++mUids));
            mAccounts.put(account.uid, account);
            bind(account, key);
        }
        if (account.deleted) {
            return user(account).put("code", 22).put("msg", "The account was deleted.");
        }
        return user(account);
    }

    private JSONObject bind(Account account, JSONObject body) throws JSONException {
        String channelAccount = StandInScreen.accountOf(body.optString("ext", null));
        if (channelAccount == null) return failure(102, "Invalid channel token.");
        String key = body.optString("type") + ":" + channelAccount;
        Account owner = mBound.get(key);
        if (owner != null && owner != account) {
            return failure(106, "This account is already bound to account " + owner.uid + ". Switch to it?")
                    .put("toUid", owner.uid).put("toToken", owner.token);
        }
        bind(account, key);
        return user(account);
    }

    private void bind(Account account, String key) {
        if (!account.bound.contains(key)) account.bound.add(key);
        mBound.put(key, account);
    }

    private static JSONObject user(Account account) throws JSONException {
        StringBuilder types = new StringBuilder();
        for (String key : account.bound) {
            types.append(types.length() == 0 ? "" : ",").append(key.substring(0, key.indexOf(':')));
        }
        return new JSONObject().put("code", 0).put("msg", "OK").put("uid", account.uid).put("token", account.token)
                .put("type", types.toString()).put("status", account.deleted ? 1 : 0);
    }

    private static JSONObject failure(int code, String msg) throws JSONException {
        return new JSONObject().put("code", code).put("msg", msg);
    }

    /** Checks "sign" against the HMAC-SHA1 of the other parameters, sorted, as "k=v&...". */
    static boolean signed(JSONObject body, String key) {
        if (key == null) return false;
        Map<String, String> sorted = new TreeMap<>();
        for (Iterator<String> it = body.keys(); it.hasNext(); ) {
            String name = it.next();
            if (!name.equals("sign")) sorted.put(name, body.optString(name));
        }
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> param : sorted.entrySet()) {
            text.append(text.length() == 0 ? "" : "&").append(param.getKey()).append("=").append(param.getValue());
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(text.toString().getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString().equals(body.optString("sign"));
        } catch (Exception e) {
            return false;
        }
    }
}
