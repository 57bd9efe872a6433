package com.ixterio.global.wrathofbelial;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A store item's details: its price as the store shows it (e.g. "$4.99") and its currency code.
 */
public class SkuDetails {
    String mSku, mPrice, mCurrency;

    public SkuDetails(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        mSku = o.optString("productId");
        mPrice = o.optString("price");
        mCurrency = o.optString("price_currency_code");
    }

    public String getPrice() { return mPrice; }

    public String getCurrency() { return mCurrency; }
}
