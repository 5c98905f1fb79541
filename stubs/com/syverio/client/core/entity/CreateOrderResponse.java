package com.syverio.client.core.entity;

/**
 * Stand-in for the game SDK aggregator that channel plug-ins run in: the XG server's answer to an order.
 */
public class CreateOrderResponse {

    private final String tradeNo;
    private final Data data;

    public static class Data {
        private final String prepayId;

        public Data(String prepayId) {
            this.prepayId = prepayId;
        }

        public String getPrepayId() {
            return prepayId;
        }
    }

    public CreateOrderResponse(String tradeNo, Data data) {
        this.tradeNo = tradeNo;
        this.data = data;
    }

    public String getTradeNo() {
        return tradeNo;
    }

    public Data getData() {
        return data;
    }
}
