// Stand-in for the AdFresca SDK's purchase record: it keeps what the builder is handed, to be logged.
package com.adfresca.sdk.iap;

import java.util.Date;

public class AFPurchase {
    public enum Type { HARD_ITEM }

    private final String description;

    private AFPurchase(String description) { this.description = description; }

    @Override
    public String toString() { return description; }

    public static class Builder {
        private final StringBuilder text;

        public Builder(Type type) { text = new StringBuilder(type.name()); }

        private Builder add(String name, Object value) {
            text.append(' ').append(name).append('=').append(value);
            return this;
        }

        public Builder setItemName(String name) { return add("item", name); }

        public Builder setItemId(String id) { return add("id", id); }

        public Builder setCurrencyCode(String currency) { return add("currency", currency); }

        public Builder setPrice(double price) { return add("price", price); }

        public Builder setPurchaseDate(Date date) { return add("date", date.getTime()); }

        public Builder setReceipt(String orderId, String data, String signature) {
            return add("order", orderId).add("receipt", data).add("signature", signature);
        }

        public AFPurchase build() { return new AFPurchase(text.toString()); }
    }
}
