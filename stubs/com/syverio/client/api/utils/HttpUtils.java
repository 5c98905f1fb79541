package com.syverio.client.api.utils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Stand-in for the game SDK aggregator that channel plug-ins run in: posts a body on a background thread and
 * calls back on that thread with the status and body (status 0 when nothing answered).
 */
public class HttpUtils {

    public static void executeHttpPost(final String url, final String body, final boolean json, final IHttpExecuteCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                int code = 0;
                String response = "";
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", json ? "application/json; charset=utf-8" : "application/x-www-form-urlencoded");
                    OutputStream out = connection.getOutputStream();
                    out.write(body.getBytes("UTF-8"));
                    out.close();
                    code = connection.getResponseCode();
                    InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
                    ByteArrayOutputStream text = new ByteArrayOutputStream();
                    byte[] chunk = new byte[4096];
                    for (int read; in != null && (read = in.read(chunk)) > 0; ) {
                        text.write(chunk, 0, read);
                    }
                    response = text.toString("UTF-8");
                } catch (Exception e) {
                    XGLog.w("POST " + url + " failed: " + e);
                }
                callback.callback(code, response);
            }
        }).start();
    }
}
