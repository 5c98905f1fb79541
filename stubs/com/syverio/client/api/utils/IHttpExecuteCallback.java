package com.syverio.client.api.utils;

/**
 * Stand-in for the game SDK aggregator that channel plug-ins run in: an HTTP answer, status and body.
 */
public interface IHttpExecuteCallback {

    void callback(int code, String response);
}
