package com.syverio.client.api.entity;

/**
 * Stand-in for the game SDK aggregator that channel plug-ins run in: what the game asks to pay for.
 */
public class PayInfo {

    private final String gameTradeNo;
    private final String productId;
    private final String productName;
    private final int amount;

    public PayInfo(String gameTradeNo, String productId, String productName, int amount) {
        this.gameTradeNo = gameTradeNo;
        this.productId = productId;
        this.productName = productName;
        this.amount = amount;
    }

    public String getGameTradeNo() {
        return gameTradeNo;
    }

    public String getProductId() {
        return productId;
    }

    public String getProductName() {
        return productName;
    }

    public int getAmount() {
        return amount;
    }
}
