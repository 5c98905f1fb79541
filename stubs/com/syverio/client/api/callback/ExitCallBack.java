package com.syverio.client.api.callback;

/**
 * Stand-in for the game SDK aggregator that channel plug-ins run in: the game's exit callback.
 */
public interface ExitCallBack {

    void onNoChannelExiter();
}
