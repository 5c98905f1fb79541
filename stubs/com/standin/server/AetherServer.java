package com.standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Aether server (auth, mediation, payment and telemetry), kept in memory. The
 * tokens it issues are HS256 JWTs whose "svc" claim points the services back at this server.
 */
public class AetherServer implements HttpHandler {

    private final StandInServer mServer;
    private final byte[] mSecret = new byte[32];
    private final SecureRandom mRandom = new SecureRandom();
    private final Map<String, Account> mAccounts = new HashMap<>();
    private final Map<String, Deque<Account>> mRegistered = new HashMap<>();
    private final Map<String, String> mLinks = new HashMap<>();
    private final Map<String, String> mLinkTokens = new HashMap<>();
    private final List<JSONObject> mTelemetry = new ArrayList<>();
    private JSONArray mDirectives = new JSONArray();
    private JSONArray mStores = new JSONArray();
    private int mTokenSeconds = 3600;
    private int mTxnCount = 0;

    private static class Account {
        final String uid;
        final String uid2;
        final List<JSONObject> purchases = new ArrayList<>();

        Account(String uid, String uid2) {
            this.uid = uid;
            this.uid2 = uid2;
        }
    }

    public AetherServer(StandInServer server) {
        mServer = server;
        mRandom.nextBytes(mSecret);
        for (String path : new String[]{"/auth", "/mediation", "/pay", "/telemetry"}) {
            server.mount(path, this);
        }
    }

    public synchronized void setDirectives(JSONArray directives) {
        mDirectives = directives;
    }

    public synchronized void setStores(JSONArray stores) {
        mStores = stores;
    }

    public synchronized void setTokenSeconds(int seconds) {
        mTokenSeconds = seconds;
    }

    /**
     * Records a purchase of item for the account uid, as a store would after a payment.
     */
    public synchronized String grantPurchase(String uid, String item) throws JSONException {
        String txid = "txn-" + (++mTxnCount);
        mAccounts.get(uid).purchases.add(new JSONObject().put("txid", txid).put("item", item).put("consumed", false));
        return txid;
    }

    public synchronized List<JSONObject> getTelemetry() {
        return new ArrayList<>(mTelemetry);
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        try {
            String text = StandInServer.readBody(exchange);
            JSONObject body = text.isEmpty() ? new JSONObject() : new JSONObject(text);
            Account account = bearer(exchange);
            if (path.equals("/auth/reg") && method.equals("POST")) {
                register(exchange, body);
            } else if (path.equals("/auth") && method.equals("POST")) {
                authenticate(exchange, body);
            } else if (account == null) {
                error(exchange, 401, 200003, "Invalid or expired token.");
            } else if (path.equals("/auth") && method.equals("PUT")) {
                StandInServer.send(exchange, 200, new JSONObject().put("tk", token(account)).toString());
            } else if (path.equals("/auth/link") && method.equals("PUT")) {
                link(exchange, account, body);
            } else if (path.equals("/mediation")) {
                mediation(exchange, body.optString("key"));
            } else if (path.equals("/pay/stores")) {
                StandInServer.send(exchange, 200, mStores.toString());
            } else if (path.equals("/pay/purchases") && method.equals("GET")) {
                purchases(exchange, account, "history=true".equals(exchange.getRequestURI().getQuery()));
            } else if (path.equals("/pay/purchases")) {
                consume(exchange, account, body.optString("txid"));
            } else if (path.equals("/telemetry")) {
                mTelemetry.add(body.put("uid", account.uid));
                StandInServer.send(exchange, 200, new JSONObject().put("recorded", mTelemetry.size()).toString());
            } else {
                error(exchange, 404, 100404, "No such endpoint: " + method + " " + path);
            }
        } catch (JSONException e) {
            error(exchange, 400, 100001, "Bad request: " + e.getMessage());
        }
    }

    private void register(HttpExchange exchange, JSONObject body) throws IOException, JSONException {
        String apiKey = body.getString("apiKey");
        StringBuilder uid2 = new StringBuilder();
        while (uid2.length() < 21) uid2.append(mRandom.nextInt(10));
        Account account = new Account(UUID.randomUUID().toString(), uid2.toString());
        mAccounts.put(account.uid, account);
        if (!mRegistered.containsKey(apiKey)) mRegistered.put(apiKey, new ArrayDeque<Account>());
        mRegistered.get(apiKey).add(account);
        StandInServer.send(exchange, 201, new JSONObject().put("uid", account.uid).toString());
    }

    private void authenticate(HttpExchange exchange, JSONObject body) throws IOException, JSONException {
        JSONObject id = body.optJSONObject("id");
        Account account;
        if (id == null) {
            Deque<Account> registered = mRegistered.get(body.getJSONObject("ci").getString("apiKey"));
            account = registered == null ? null : registered.poll();
            if (account == null) {
                error(exchange, 401, 200004, "Client is not registered.");
                return;
            }
        } else if (id.getString("type").equals("uid")) {
            account = mAccounts.get(id.getString("id"));
            if (account == null) {
                error(exchange, 401, 200007, "Unknown user.");
                return;
            }
        } else {
            String key = id.getString("type") + ":" + id.getString("id");
            String secret = id.optString("pw", id.optString("token", null));
            account = mAccounts.get(mLinks.get(key));
            if (account == null || (secret != null && !secret.equals(mLinkTokens.get(key)))) {
                error(exchange, 401, 200005, "Unknown identity or wrong credentials.");
                return;
            }
        }
        StandInServer.send(exchange, 200, new JSONObject().put("tk", token(account)).toString());
    }

    private void link(HttpExchange exchange, Account account, JSONObject body) throws IOException, JSONException {
        JSONObject data = body.getJSONObject("data");
        String key = body.getString("type") + ":" + data.getString("id");
        String owner = mLinks.get(key);
        if (owner != null && !owner.equals(account.uid)) {
            error(exchange, 409, 200010, "Identity is linked to another account.");
            return;
        }
        mLinks.put(key, account.uid);
        mLinkTokens.put(key, data.optString("token", null));
        JSONArray linked = new JSONArray();
        for (Map.Entry<String, String> link : mLinks.entrySet()) {
            if (link.getValue().equals(account.uid)) linked.put(link.getKey());
        }
        StandInServer.send(exchange, 200, new JSONObject().put("uid", account.uid).put("linked", linked).toString());
    }

    private void mediation(HttpExchange exchange, String key) throws IOException, JSONException {
        JSONArray result = new JSONArray();
        for (int i = 0; i < mDirectives.length(); i++) {
            JSONObject entry = mDirectives.getJSONObject(i);
            for (Iterator<String> it = entry.keys(); it.hasNext(); ) {
                if (key.equals(entry.getJSONObject(it.next()).optString("k"))) {
                    result.put(entry);
                    break;
                }
            }
        }
        if (result.length() == 0) {
            error(exchange, 404, 300001, "No directives for " + key + ".");
        } else {
            StandInServer.send(exchange, 200, result.toString());
        }
    }

    private void purchases(HttpExchange exchange, Account account, boolean history) throws IOException {
        JSONArray result = new JSONArray();
        for (JSONObject txn : account.purchases) {
            if (history || !txn.optBoolean("consumed")) result.put(txn);
        }
        StandInServer.send(exchange, 200, result.toString());
    }

    private void consume(HttpExchange exchange, Account account, String txid) throws IOException, JSONException {
        for (JSONObject txn : account.purchases) {
            if (txn.getString("txid").equals(txid)) {
                if (txn.getBoolean("consumed")) {
                    error(exchange, 409, 400002, "Transaction " + txid + " is already consumed.");
                } else {
                    StandInServer.send(exchange, 200, txn.put("consumed", true).toString());
                }
                return;
            }
        }
        error(exchange, 404, 400001, "Unknown transaction " + txid + ".");
    }

    private String token(Account account) throws JSONException {
        long now = System.currentTimeMillis() / 1000;
        String url = mServer.getUrl();
        JSONArray svc = new JSONArray()
                .put(new JSONObject().put("name", "mediation").put("url", url + "/"))
                .put(new JSONObject().put("name", "payment").put("url", url))
                .put(new JSONObject().put("name", "telemetry").put("url", url + "/telemetry"));
        JSONObject claims = new JSONObject().put("uid", account.uid).put("uid2", account.uid2)
                .put("iat", now).put("exp", now + mTokenSeconds).put("svc", svc);
        String unsigned = base64("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8))
                + "." + base64(claims.toString().getBytes(StandardCharsets.UTF_8));
        return unsigned + "." + base64(sign(unsigned));
    }

    private Account bearer(HttpExchange exchange) throws JSONException {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.toLowerCase().startsWith("bearer ")) return null;
        String[] parts = header.substring(7).split("\\.");
        if (parts.length != 3 || !parts[2].equals(base64(sign(parts[0] + "." + parts[1])))) return null;
        JSONObject claims = new JSONObject(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
        if (claims.getLong("exp") * 1000 <= System.currentTimeMillis()) return null;
        return mAccounts.get(claims.getString("uid"));
    }

    private byte[] sign(String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(mSecret, "HmacSHA256"));
            return mac.doFinal(text.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String base64(byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static void error(HttpExchange exchange, int status, long code, String msg) throws IOException {
        try {
            StandInServer.send(exchange, status, new JSONObject().put("code", code).put("msg", msg)
                    .put("refId", UUID.randomUUID().toString()).toString());
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }
}
