package com.syverio.client.api.entity;

/**
 * Stand-in for the game SDK aggregator that channel plug-ins run in: the result of a payment as the game
 * receives it.
 */
public class PayResult {

    private int code;
    private String msg;
    private final String gameTradeNo;
    private final String xgTradeNo;
    private final String channelTradeNo;
    private final String extra;

    public PayResult(int code, String msg, String gameTradeNo) {
        this(code, msg, gameTradeNo, "", "", "");
    }

    public PayResult(int code, String msg, String gameTradeNo, String xgTradeNo, String channelTradeNo, String extra) {
        this.code = code;
        this.msg = msg;
        this.gameTradeNo = gameTradeNo;
        this.xgTradeNo = xgTradeNo;
        this.channelTradeNo = channelTradeNo;
        this.extra = extra;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getGameTradeNo() {
        return gameTradeNo;
    }

    public String getXgTradeNo() {
        return xgTradeNo;
    }

    @Override
    public String toString() {
        return code + " " + msg + " game:" + gameTradeNo + " xg:" + xgTradeNo + channelTradeNo + extra;
    }
}
