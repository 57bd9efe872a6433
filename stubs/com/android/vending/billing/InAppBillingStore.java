// Stand-in for the store app's billing service: in memory, with only the items and purchases a caller adds.
// Its buy screen answers at once: "cancelled", or after markPaid the purchase's data, which it cannot sign.
package com.android.vending.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class InAppBillingStore extends IInAppBillingService.Stub {
    private final Context context;
    private final Map<String, String> items = new LinkedHashMap<>(), owned = new LinkedHashMap<>();
    private final Set<String> paid = new HashSet<>();
    public int answerCode;
    public Intent answer;

    public InAppBillingStore(Context context) { this.context = context; }

    private static String json(Object... pairs) {
        try {
            JSONObject o = new JSONObject();
            for (int i = 0; i < pairs.length; i += 2) o.put((String) pairs[i], pairs[i + 1]);
            return o.toString();
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public synchronized void addItem(String sku, String price, String currency) {
        items.put(sku, json("productId", sku, "price", price, "price_currency_code", currency));
    }

    public synchronized String addOwned(String sku, String developerPayload) {
        String token = UUID.randomUUID().toString();
        owned.put(token, json("orderId", "order-" + token.substring(0, 8), "packageName", context.getPackageName(), "productId", sku,
                "purchaseTime", System.currentTimeMillis(), "purchaseState", 0, "developerPayload", developerPayload, "purchaseToken", token));
        return owned.get(token);
    }

    public synchronized void markPaid(String sku) { paid.add(sku); }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) { return 0; }

    @Override
    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            if (items.containsKey(sku)) details.add(items.get(sku));
        }
        // The result has no RESPONSE_CODE entry, which Google Play puts beside DETAILS_LIST.
        Bundle result = new Bundle();
        result.putStringArrayList("DETAILS_LIST", details);
        return result;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Intent screen = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending").putExtra("sku", sku);
        answerCode = paid.remove(sku) ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
        // The outcome is fixed when the intent is asked for, and the signature is empty where
        // Google Play signs the purchase data.
        answer = answerCode == Activity.RESULT_OK
                ? new Intent().putExtra("INAPP_PURCHASE_DATA", addOwned(sku, developerPayload)).putExtra("INAPP_DATA_SIGNATURE", "")
                : new Intent().putExtra("RESPONSE_CODE", 1);
        // Only BUY_INTENT is set; Google Play also returns RESPONSE_CODE.
        Bundle result = new Bundle();
        result.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen, PendingIntent.FLAG_IMMUTABLE));
        return result;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        // Type and continuation token are ignored, signatures are empty, and there is no
        // RESPONSE_CODE or item list.
        ArrayList<String> data = new ArrayList<>(owned.values()), signatures = new ArrayList<>();
        for (String purchase : data) signatures.add("");
        Bundle result = new Bundle();
        result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return result;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return owned.remove(purchaseToken) != null ? 0 : 8;
    }
}
