/*
 * Wraps a Volley request around a JSON payload: the body is the payload's text in UTF-8, the
 * headers come from addHeader, and caching is turned off. The reply body is trimmed and read as a
 * single JSON value. An empty body gives a response with no JSON, an object or array gives a
 * response of that kind, and any other value or a parse failure becomes a ParseError. The user
 * data set before sending is attached to the parsed response, so the listener can tell which
 * request it answers.
 */
package com.dordenix.aether.internal;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * A Volley request that sends a JSON payload with its headers and delivers an AetherResponse
 * carrying the request's user data.
 */
public class AetherRequest extends Request<AetherResponse> {

    private static final Charset UTF8 = Charset.forName("UTF-8");

    private final JSONObject mPayload;
    private final Response.Listener<AetherResponse> mListener;
    private final Map<String, String> mHeaders = new HashMap<>();
    private JSONObject mUserData;

    public AetherRequest(int method, String url, JSONObject payload,
                         Response.Listener<AetherResponse> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        mPayload = payload;
        mListener = listener;
        // Responses are kept out of Volley's cache, so each send goes to the network.
        setShouldCache(false);
    }

    /**
     * A later call with the same name replaces the earlier value.
     */
    public void addHeader(String name, String value) {
        mHeaders.put(name, value);
    }

    public void setUserData(JSONObject userData) {
        mUserData = userData;
    }

    @Override
    public Map<String, String> getHeaders() {
        return mHeaders;
    }

    @Override
    public String getBodyContentType() {
        return "application/json; charset=utf-8";
    }

    @Override
    public byte[] getBody() {
        // A null payload sends no body at all.
        return mPayload == null ? null : mPayload.toString().getBytes(UTF8);
    }

    @Override
    protected Response<AetherResponse> parseNetworkResponse(NetworkResponse response) {
        try {
            // A missing body counts as empty, and after the trim a body of only whitespace does
            // too.
            String text = response.data == null ? "" : new String(response.data, UTF8).trim();
            AetherResponse result;
            if (text.isEmpty()) {
                result = new AetherResponse(response.statusCode, response.headers, (JSONObject) null);
            } else {
                Object body = new JSONTokener(text).nextValue();
                if (body instanceof JSONArray) {
                    result = new AetherResponse(response.statusCode, response.headers, (JSONArray) body);
                } else if (body instanceof JSONObject) {
                    result = new AetherResponse(response.statusCode, response.headers, (JSONObject) body);
                } else {
                    // A bare value such as a number or a string is rejected, not wrapped.
                    return Response.error(new ParseError(response));
                }
            }
            // The user data is read here, when the reply is parsed, not when the request was
            // built.
            result.setUserData(mUserData);
            return Response.success(result, HttpHeaderParser.parseCacheHeaders(response));
        } catch (JSONException e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(AetherResponse response) {
        mListener.onResponse(response);
    }
}
