package com.standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the XG recharge server, kept in memory: it creates orders (a new trade number,
 * the product as prepay id), cancels them, and records the Google purchases posted to
 * /pay-notify/google/<app id>/v1, marking their orders paid.
 */
public class XGServer implements HttpHandler {

    private final Map<String, JSONObject> mOrders = new LinkedHashMap<>();
    private final List<JSONObject> mNotifies = new ArrayList<>();

    public XGServer(StandInServer server) {
        server.mount("/order", this);
        server.mount("/pay-notify", this);
    }

    public synchronized List<JSONObject> getOrders() {
        return new ArrayList<>(mOrders.values());
    }

    public synchronized List<JSONObject> getNotifies() {
        return new ArrayList<>(mNotifies);
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            JSONObject body = new JSONObject(StandInServer.readBody(exchange));
            if (path.equals("/order/create")) {
                String tradeNo = "XG" + (100000 + mOrders.size() + 1);
                JSONObject order = new JSONObject(body.toString()).put("tradeNo", tradeNo).put("status", "created");
                mOrders.put(tradeNo, order);
                StandInServer.send(exchange, 200, new JSONObject().put("code", 200).put("tradeNo", tradeNo)
                        .put("data", new JSONObject().put("prepayId", body.getString("productId"))).toString());
            } else if (path.equals("/order/cancel")) {
                JSONObject order = mOrders.get(body.getString("tradeNo"));
                if (order == null) {
                    StandInServer.send(exchange, 404, new JSONObject().put("code", 404).put("msg", "No such order.").toString());
                } else {
                    order.put("status", "cancelled");
                    StandInServer.send(exchange, 200, new JSONObject().put("code", 200).put("tradeNo", order.get("tradeNo")).toString());
                }
            } else if (path.matches("/pay-notify/google/[^/]+/v1")) {
                JSONObject purchase = new JSONObject(body.getString("signData"));
                String tradeNo = new JSONObject(purchase.getString("developerPayload")).getString("xgTradeNo");
                mNotifies.add(body.put("appId", path.split("/")[3]));
                if (mOrders.containsKey(tradeNo)) mOrders.get(tradeNo).put("status", "paid");
                StandInServer.send(exchange, 200, new JSONObject().put("code", 200).put("tradeNo", tradeNo).toString());
            } else {
                StandInServer.send(exchange, 404, new JSONObject().put("code", 404).put("msg", "No such endpoint.").toString());
            }
        } catch (JSONException e) {
            StandInServer.send(exchange, 400, "{\"code\": 400, \"msg\": \"Bad request.\"}");
        }
    }
}
