package com.syverio.client.api.callback;

/**
 * Stand-in for the game SDK aggregator that channel plug-ins run in: the callback a game passes with a
 * channel's extra methods (such as "purchased"); no channel here calls it back.
 */
public interface XGGenericCallBack {
}
