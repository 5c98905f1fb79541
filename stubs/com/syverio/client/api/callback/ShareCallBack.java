package com.syverio.client.api.callback;

/**
 * Stand-in for the game SDK aggregator that channel plug-ins run in: the game's share callback.
 */
public interface ShareCallBack {

    void onShareSuccess(String result);

    void onShareFail(String msg);
}
