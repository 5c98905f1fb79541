package com.standin.server;

import com.standin.screens.StandInScreen;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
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
 * Stand-in for the XG oversea SDK server (/sdk/...) and the Marvelous server (/marvelous/...:
 * browser authorization and getBind), kept in memory. Accounts are keyed by uid,
 * each with a login token and its bound channel accounts ("type:account"; 9 is a guest device).
 * A channel token is checked with the provider that issued it. Requests must be signed
 * (HMAC-SHA1 of the sorted parameters) with the app key registered for their appId. Business
 * results carry code 0, or a failure code such as 22 (account deleted) or 106 (bound elsewhere).
 * Accounts of the game's old version are migrated with a code the server issued for them, with a
 * Marvelous authorization, or as the device's guest account.
 */
public class OverseaServer implements HttpHandler {

    /** The ConfigData the server answers with; runs may change its flags. */
    public final JSONObject config;

    private final Map<String, String> mAppKeys = new HashMap<>();
    private final Map<String, Account> mAccounts = new HashMap<>();
    private final Map<String, Account> mBound = new HashMap<>();
    private final Map<String, Account> mMigrateCodes = new HashMap<>();
    private final Map<String, Account> mMigrateIdTokens = new HashMap<>();
    private final Map<String, Account> mMarvelousTokens = new HashMap<>();
    private final Map<String, String[]> mGrants = new HashMap<>();
    private Account mBrowserUser;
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
        server.mount("/marvelous", this);
    }

    /** Registers another app (such as the Marvelous app) and its key. */
    public synchronized void addApp(String appId, String appKey) {
        mAppKeys.put(appId, appKey);
    }

    /** An account of the old version, and the migration code issued for it. */
    public synchronized String issueMigrateCode() {
        Account old = newAccount();
        String code = String.valueOf(1000000000L + mMigrateCodes.size() * 7919L + Long.parseLong(old.uid));
        mMigrateCodes.put(code, old);
        return code;
    }

    /** An account of the old version, whose Marvelous user is the one signed in on the browser. */
    public synchronized String signInMarvelousUser() {
        mBrowserUser = newAccount();
        return mBrowserUser.uid;
    }

    public synchronized Account account(String uid) {
        return mAccounts.get(uid);
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/marvelous/authorization")) {
            authorize(exchange);
            return;
        }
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
            } else if (path.equals("/sdk/checkMigrateCode") || path.equals("/sdk/verifyMigrateCode")) {
                answer = checkMigrateCode(body.optString("migrateCode"));
            } else if (path.equals("/sdk/migrateBind")) {
                answer = migrateBind(body);
            } else if (path.equals("/marvelous/getBind")) {
                answer = marvelousGetBind(body);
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
            account = newAccount();
            bind(account, key);
        }
        if (account.deleted) {
            return user(account).put("code", 22).put("msg", "The account was deleted.");
        }
        return user(account);
    }

    private Account newAccount() {
        Account account = new Account(String.valueOf(++mUids));
        mAccounts.put(account.uid, account);
        return account;
    }

    private JSONObject checkMigrateCode(String code) throws JSONException {
        Account old = mMigrateCodes.get(code);
        if (old == null) return failure(210, "Unknown migration code.");
        String migrateIdToken = UUID.randomUUID().toString();
        mMigrateIdTokens.put(migrateIdToken, old);
        return new JSONObject().put("code", 0).put("msg", "OK").put("migrateIdToken", migrateIdToken)
                .put("migrateTips", "Migrate account " + old.uid + " to this device?")
                .put("agreementUrl", "http://127.0.0.1/agreement");
    }

    /**
     * Moves the old account onto the new login: "uid" carries the channel's token, "type" its
     * login type (9 for this device's guest). The old account is the one of the migrate id token
     * in "ext", or of the Marvelous uid and token in "ext" and "migrateCode", or else this device's
     * guest account.
     */
    private JSONObject migrateBind(JSONObject body) throws JSONException {
        String ext = body.optString("ext");
        Account old = mMigrateIdTokens.remove(ext);
        if (old == null) {
            Account marvelous = mMarvelousTokens.get(body.optString("migrateCode"));
            old = marvelous != null && marvelous.uid.equals(ext) ? marvelous : mBound.get("9:" + body.optString("deviceId"));
        }
        if (old == null) return failure(210, "No account to migrate.");
        String type = body.optString("type");
        String channelAccount = type.equals("9") ? body.optString("deviceId") : StandInScreen.accountOf(body.optString("uid", null));
        if (channelAccount == null) return failure(102, "Invalid channel token.");
        mMarvelousTokens.remove(body.optString("migrateCode"));
        bind(old, type + ":" + channelAccount);
        return user(old).put("type", type).put("status", "0");
    }

    /** The browser's part: the signed-in Marvelous user authorizes, tokens go to the redirect. */
    private void authorize(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
            int eq = pair.indexOf('=');
            query.put(pair.substring(0, eq), pair.substring(eq + 1));
        }
        String fragment = "state=" + query.get("state");
        if (mBrowserUser == null) {
            fragment += "&error=login_required";
        } else {
            String accessToken = UUID.randomUUID().toString();
            String idToken = Base64.getUrlEncoder().withoutPadding().encodeToString(
                    ("{\"sub\":\"" + mBrowserUser.uid + "\",\"nonce\":\"" + query.get("nonce") + "\"}").getBytes(StandardCharsets.UTF_8));
            mGrants.put(query.get("nonce"), new String[]{accessToken, idToken, mBrowserUser.uid});
            fragment += "&token_type=Bearer&expires_in=7200&access_token=" + accessToken + "&id_token=" + idToken
                    + "&platform_id=" + mBrowserUser.uid;
        }
        exchange.getResponseHeaders().set("Location", query.get("redirect_uri") + "#" + fragment);
        exchange.sendResponseHeaders(302, -1);
        exchange.close();
    }

    /** The Marvelous user's old account for the tokens issued with the nonce in "userName". */
    private JSONObject marvelousGetBind(JSONObject body) throws JSONException {
        String[] grant = mGrants.get(body.optString("userName"));
        if (grant == null || !grant[0].equals(body.optString("accessToken")) || !grant[1].equals(body.optString("appIdToken"))) {
            return failure(401, "Invalid Marvelous authorization.");
        }
        mGrants.remove(body.optString("userName"));
        Account old = mAccounts.get(grant[2]);
        String marvelousToken = UUID.randomUUID().toString();
        mMarvelousTokens.put(marvelousToken, old);
        return new JSONObject().put("code", 0).put("msg", "OK").put("uid", old.uid).put("token", marvelousToken)
                .put("name", "Marvelous user " + old.uid).put("appAccessToken", grant[0]).put("appIdToken", grant[1]);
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
