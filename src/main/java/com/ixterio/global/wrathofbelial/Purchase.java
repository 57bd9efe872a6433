package com.ixterio.global.wrathofbelial;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One in-app purchase as the store reports it: its JSON data and the store's signature of that data.
 */
public class Purchase {
    String mOriginalJson, mSignature, mSku, mOrderId, mToken;
    long mPurchaseTime;

    public Purchase(String json, String signature) throws JSONException {
        JSONObject o = new JSONObject(json);
        mOriginalJson = json;
        mSignature = signature;
        mSku = o.optString("productId");
        mOrderId = o.optString("orderId");
        mToken = o.optString("purchaseToken");
        mPurchaseTime = o.optLong("purchaseTime");
    }

    public String getSku() { return mSku; }

    public long getPurchaseTime() { return mPurchaseTime; }

    public String getOrderId() { return mOrderId; }

    public String getOriginalJson() { return mOriginalJson; }

    public String getSignature() { return mSignature; }
}
