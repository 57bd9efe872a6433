/*
 * Binds to the store app's billing service, checks that in-app billing version 3 is supported, and
 * then runs inventory queries, consumes and purchases through it. Setup keeps the bound service
 * only when the support check returns 0, and each other operation calls checkSetupDone first, so
 * startSetup must have succeeded before anything else is called. Queries and consumes run on a new
 * thread and post their listener back to the main looper. A purchase starts the store's intent
 * sender and ends in handleActivityResult, which the host activity must call with its results.
 * Purchases from both the inventory and the purchase paths pass an RSA signature check against the
 * app's key before a listener gets them.
 */
package com.ixterio.global.wrathofbelial;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender.SendIntentException;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * In-app billing (version 3) through the store's billing service. A purchase whose signature fails the
 * check with the app's public key is not handed on.
 */
public class IabHelper {
    /**
     * Codes carried in IabResult, where 0 means success. BILLING_UNAVAILABLE is reported when no
     * service answers the bind action. The negative codes mark failures on this side: a remote
     * call failed, data could not be used, a signature failed, the intent was not sent, or the
     * user canceled.
     */
    static final int BILLING_UNAVAILABLE = 3, REMOTE_EXCEPTION = -1001, BAD_RESPONSE = -1002,
            VERIFICATION_FAILED = -1003, SEND_INTENT_FAILED = -1004, USER_CANCELED = -1005;
    private static final String TAG = "IabHelper";

    public interface OnIabSetupFinishedListener { void onIabSetupFinished(IabResult result); }
    public interface QueryInventoryFinishedListener { void onQueryInventoryFinished(IabResult result, Inventory inv); }
    public interface OnConsumeFinishedListener { void onConsumeFinished(Purchase purchase, IabResult result); }
    public interface OnConsumeMultiFinishedListener { void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results); }
    public interface OnIabPurchaseFinishedListener { void onIabPurchaseFinished(IabResult result, Purchase info); }

    private final Context mContext;
    private final String mSignatureBase64;
    /**
     * Main-looper handler: the worker threads of queryInventoryAsync and consumeAsync post their
     * listener calls through it, so those listeners run on the main thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mDebugLog;
    /**
     * Set only when setup's support check returns 0 and cleared on disconnect; checkSetupDone
     * treats null as not set up.
     */
    private IInAppBillingService mService;
    /**
     * The request code and listener of the pending purchase. handleActivityResult matches on the
     * code and clears the listener, so a second result for the same purchase is ignored.
     */
    private int mRequestCode;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public IabHelper(Context ctx, String base64PublicKey) {
        // Keeps the application context rather than ctx itself for binding and package lookups.
        mContext = ctx.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) { mDebugLog = enable; }

    private void logDebug(String msg) {
        if (mDebugLog) Log.d(TAG, msg);
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        // If nothing resolves the store's bind intent, the listener gets BILLING_UNAVAILABLE at
        // once, on the calling thread, and nothing is bound.
        if (mContext.getPackageManager().queryIntentServices(intent, 0).isEmpty()) {
            listener.onIabSetupFinished(new IabResult(BILLING_UNAVAILABLE, "Billing service unavailable on device."));
            return;
        }
        mContext.bindService(intent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // Once bound, asks whether version 3 "inapp" billing is supported for this
                // package. A RemoteException becomes REMOTE_EXCEPTION, so the listener still gets
                // a result.
                IInAppBillingService service = IInAppBillingService.Stub.asInterface(binder);
                int response;
                try {
                    response = service.isBillingSupported(3, mContext.getPackageName(), "inapp");
                } catch (RemoteException e) {
                    response = REMOTE_EXCEPTION;
                }
                // Only a 0 response stores the service. With any other code, mService keeps its
                // earlier value and the listener sees the failure code.
                if (response == 0) mService = service;
                logDebug("Setup response: " + response);
                listener.onIabSetupFinished(new IabResult(response, response == 0 ? "Setup successful." : "Billing v3 not supported."));
            }

            // Dropping the service makes later operations throw IllegalStateException until a new
            // setup succeeds.
            @Override
            public void onServiceDisconnected(ComponentName name) { mService = null; }
        }, Context.BIND_AUTO_CREATE);
    }

    /**
     * Runs at the start of each public operation, so the exception is thrown on the caller's
     * thread and not later on a worker.
     */
    private void checkSetupDone() {
        if (mService == null) throw new IllegalStateException("IAB helper is not set up.");
    }

    public void queryInventoryAsync(final boolean querySkuDetails, List<String> moreSkus, final QueryInventoryFinishedListener listener) {
        checkSetupDone();
        // Copies the SKU list on the calling thread, so later changes by the caller don't reach
        // the worker.
        final ArrayList<String> skus = new ArrayList<String>(moreSkus);
        new Thread(() -> {
            Inventory inv = new Inventory();
            IabResult result = new IabResult(0, "Inventory refresh successful.");
            try {
                // Owned purchases come back as two parallel lists, where data entry i is signed by
                // signature entry i. Purchases that fail verify are left out. The map holds one
                // purchase per SKU, so a later entry with the same SKU replaces an earlier one.
                Bundle owned = mService.getPurchases(3, mContext.getPackageName(), "inapp", null);
                List<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                List<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                for (int i = 0; i < data.size(); i++) {
                    Purchase purchase = new Purchase(data.get(i), signatures.get(i));
                    if (verify(purchase)) inv.mPurchaseMap.put(purchase.mSku, purchase);
                }
                // Details are fetched only when asked, for the given SKUs. Each DETAILS_LIST entry
                // is parsed and keyed by its productId.
                if (querySkuDetails) {
                    Bundle query = new Bundle();
                    query.putStringArrayList("ITEM_ID_LIST", skus);
                    for (String json : mService.getSkuDetails(3, mContext.getPackageName(), "inapp", query).getStringArrayList("DETAILS_LIST")) {
                        SkuDetails details = new SkuDetails(json);
                        inv.mSkuMap.put(details.mSku, details);
                    }
                }
            } catch (RemoteException | JSONException e) {
                // Remote failures map to REMOTE_EXCEPTION and unparsable JSON maps to
                // BAD_RESPONSE. The listener still gets the inventory as filled up to the failing
                // step.
                result = new IabResult(e instanceof RemoteException ? REMOTE_EXCEPTION : BAD_RESPONSE, "Error refreshing inventory: " + e);
            }
            // The posted lambda needs an effectively final copy of result.
            IabResult finalResult = result;
            mHandler.post(() -> listener.onQueryInventoryFinished(finalResult, inv));
        }).start();
    }

    public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
        // A single purchase goes through the list path with only the single-purchase listener set.
        consumeAsync(Collections.singletonList(purchase), listener, null);
    }

    public void consumeAsync(List<Purchase> purchases, OnConsumeMultiFinishedListener listener) {
        consumeAsync(purchases, null, listener);
    }

    /**
     * Consumes each purchase by its token, in order, on one worker thread. A failure on one
     * purchase doesn't stop the rest, so results holds one entry per purchase in the same order.
     * The single listener gets the first purchase and its result; the multi listener gets both
     * lists.
     */
    private void consumeAsync(List<Purchase> purchases, final OnConsumeFinishedListener single, final OnConsumeMultiFinishedListener multi) {
        checkSetupDone();
        final List<Purchase> list = new ArrayList<Purchase>(purchases);
        new Thread(() -> {
            List<IabResult> results = new ArrayList<IabResult>();
            for (Purchase purchase : list) {
                try {
                    int response = mService.consumePurchase(3, mContext.getPackageName(), purchase.mToken);
                    results.add(new IabResult(response, (response == 0 ? "Successful consume of sku " : "Error consuming sku ") + purchase.mSku));
                } catch (RemoteException e) {
                    results.add(new IabResult(REMOTE_EXCEPTION, "Remote exception while consuming sku " + purchase.mSku));
                }
            }
            mHandler.post(() -> {
                if (single != null) single.onConsumeFinished(list.get(0), results.get(0));
                if (multi != null) multi.onConsumeMultiFinished(list, results);
            });
        }).start();
    }

    /**
     * Asks the store for a buy intent. A non-zero RESPONSE_CODE goes straight to the listener with
     * a null purchase. Otherwise the request code and listener are stored before the store's
     * screen starts, so handleActivityResult can match the result.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
        checkSetupDone();
        try {
            Bundle buy = mService.getBuyIntent(3, mContext.getPackageName(), sku, "inapp", extraData);
            int response = buy.getInt("RESPONSE_CODE");
            if (response != 0) {
                listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item " + sku), null);
                return;
            }
            mRequestCode = requestCode;
            mPurchaseListener = listener;
            PendingIntent pendingIntent = buy.getParcelable("BUY_INTENT");
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (SendIntentException | RemoteException e) {
            mPurchaseListener = null;
            listener.onIabPurchaseFinished(new IabResult(SEND_INTENT_FAILED, "Failed to send intent."), null);
        }
    }

    /**
     * Returns false for results other than the pending purchase, so the caller can handle them
     * itself. The listener is cleared before it is called, so each purchase is reported once.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != mRequestCode || mPurchaseListener == null) return false;
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        mPurchaseListener = null;
        String json = data == null ? null : data.getStringExtra("INAPP_PURCHASE_DATA");
        // With no data, the response is BAD_RESPONSE. Example: RESULT_OK with RESPONSE_CODE 0 but
        // no INAPP_PURCHASE_DATA leaves json null, so the second branch reports BAD_RESPONSE.
        int response = data == null ? BAD_RESPONSE : data.getIntExtra("RESPONSE_CODE", 0);
        Purchase purchase = null;
        IabResult result;
        // Cancel is checked first, so a canceled result reports USER_CANCELED whatever response
        // code it carries.
        if (resultCode == Activity.RESULT_CANCELED) {
            result = new IabResult(USER_CANCELED, "User canceled.");
        } else if (resultCode != Activity.RESULT_OK || response != 0 || json == null) {
            result = new IabResult(response != 0 ? response : BAD_RESPONSE, "Problem purchasing item.");
        } else {
            try {
                purchase = new Purchase(json, data.getStringExtra("INAPP_DATA_SIGNATURE"));
                result = verify(purchase) ? new IabResult(0, "Success")
                        : new IabResult(VERIFICATION_FAILED, "Signature verification failed for sku " + purchase.mSku);
            } catch (JSONException e) {
                result = new IabResult(BAD_RESPONSE, "Failed to parse purchase data.");
            }
        }
        logDebug("Purchase result: " + result.mMessage);
        // A purchase is passed on only with a success result. A parsed purchase that fails
        // verification reaches the listener as null.
        listener.onIabPurchaseFinished(result, result.isSuccess() ? purchase : null);
        return true;
    }

    /**
     * Checks the store's signature over the exact original JSON with SHA1withRSA, using the app's
     * X.509 public key decoded from Base64. Any exception, such as an undecodable key or a missing
     * or malformed signature, counts as not verified.
     */
    private boolean verify(Purchase purchase) {
        try {
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT)));
            Signature signature = Signature.getInstance("SHA1withRSA");
            signature.initVerify(key);
            signature.update(purchase.mOriginalJson.getBytes());
            return signature.verify(Base64.decode(purchase.mSignature, Base64.DEFAULT));
        } catch (Exception e) {
            Log.w(TAG, "Purchase signature check failed for sku " + purchase.mSku + ": " + e);
            return false;
        }
    }
}
