/*
 * Gson fills this from an order creation reply: result and message strings, an Order with an id,
 * amount and currency, and a Plan object.
 */
package com.galnenex.education.models;

import com.google.gson.annotations.SerializedName;

public class OrderResponse {

    @SerializedName("result")
    private String result;

    @SerializedName("message")
    private String message;

    @SerializedName("order")
    private Order order;

    @SerializedName("plan")
    private Plan plan;

    /**
     * result and message have getters here, unlike the parsed-only status fields in sibling
     * responses.
     */
    public String getResult() { return result; }
    public String getMessage() { return message; }
    public Order getOrder() { return order; }
    public Plan getPlan() { return plan; }

    public static class Order {
        @SerializedName("id")
        private String id;

        /**
         * amount is an int with no unit conversion here; its currency is stored separately as a
         * string.
         */
        @SerializedName("amount")
        private int amount;

        @SerializedName("currency")
        private String currency;

        public String getId() { return id; }
        public int getAmount() { return amount; }
        public String getCurrency() { return currency; }
    }
}
