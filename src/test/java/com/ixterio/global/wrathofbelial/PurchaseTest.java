/*
 * Tests the game's in-app billing through IabHelper against InAppBillingStore, a billing service
 * bound through Robolectric's shadows. installStore registers that service for the store's bind
 * action, so startSetup finds and binds it. initWith adds two items, starts setup through
 * InitIabHelper and waits until the activity's purchases are set. Some tests call the activity's
 * listeners directly with hand-built results, so no signature check runs, and then read the
 * outcome from the logs.
 */
package com.ixterio.global.wrathofbelial;

import static com.ixterio.global.wrathofbelial.Host.await;
import static com.ixterio.global.wrathofbelial.Host.log;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import com.android.vending.billing.InAppBillingStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
    private static final String KEY = "the store's public key for the app";
    private final UnityPlayerNativeActivity activity = Host.launch();

    /** The device's part: the store app's billing service, bound through Robolectric. */
    private InAppBillingStore installStore() {
        Application app = RuntimeEnvironment.getApplication();
        InAppBillingStore store = new InAppBillingStore(app);
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        ComponentName service = new ComponentName("com.android.vending", "InAppBillingService");
        // The package manager must resolve the bind intent, which startSetup checks first, and
        // bindService must hand the store back as the binder.
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(service);
        shadowOf(app.getPackageManager()).addIntentFilterForService(service, new IntentFilter(bind.getAction()));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, service, store);
        return store;
    }

    private static List<String> owned(InAppBillingStore store) {
        // Asks the store itself, not the helper, which purchases are still owned, so consumes can
        // be checked.
        return store.getPurchases(3, "", "inapp", null).getStringArrayList("INAPP_PURCHASE_DATA_LIST");
    }

    private void initWith(InAppBillingStore store) throws Exception {
        store.addItem("crystal_01", "$4.99", "USD");
        store.addItem("crystal_02", "₩1,100", "KRW");
        activity.InitIabHelper(KEY);
        // Setup and the inventory query finish asynchronously; purchases being set marks the end.
        await(() -> activity.purchases != null);
    }

    @Test
    public void setupCachesStorePricesAndConsumesOwnedPurchases() throws Exception {
        InAppBillingStore store = installStore();
        store.addOwned("crystal_03", "unsigned");
        initWith(store);
        // Store price strings become floats: "$4.99" becomes 4.99 and "₩1,100" becomes 1100, with
        // the currency kept per SKU. crystal_03 is owned but was never added as an item, so it
        // gets no price.
        assertEquals(4.99f, activity.PriceMap.get("crystal_01"), 0);
        assertEquals(1100f, activity.PriceMap.get("crystal_02"), 0);
        assertEquals("KRW", activity.CurrencyMap.get("crystal_02"));
        assertFalse(activity.PriceMap.containsKey("crystal_03"));
        assertTrue(activity.purchases.isEmpty());

        Inventory owned = new Inventory();
        String json = store.addOwned("crystal_04", "payload");
        owned.mPurchaseMap.put("crystal_04", new Purchase(json, "sig"));
        // The hand-built inventory goes straight to the listener, so no signature check applies.
        // The wait ends when the store still owns exactly that one purchase.
        activity.mGotInventoryListener.onQueryInventoryFinished(new IabResult(0, "ok"), owned);
        await(() -> owned(store).size() == 1);
        activity.TryConsumeAsync();
        assertTrue(log("Unity").contains("InAppBillingHandler_IAB.OnConsumeFinished(" + json + ")"));
    }

    @Test
    public void withNoStoreSetupFailsQuietly() {
        // With no store installed, setup must log its failure twice under UnityIAB, and
        // TryConsumeAsync must still send an empty OnConsumeFinished.
        activity.InitIabHelper(KEY);
        assertTrue(log("UnityIAB").contains("Failed onIabSetupFinished\nFailed onIabSetupFinished Exception"));
        activity.TryConsumeAsync();
        assertTrue(log("Unity").contains("InAppBillingHandler_IAB.OnConsumeFinished()"));
    }

    @Test
    public void unpaidAndUnsignedPurchasesFail() throws Exception {
        InAppBillingStore store = installStore();
        initWith(store);
        activity.RequestPurchase("crystal_01", "1001", "payload");
        assertEquals(1001, shadowOf(activity).getLastIntentSenderRequest().requestCode);
        // A result with another request code must not be taken as the purchase. The matching
        // result, carrying the store's cancel answer, reports "User canceled." and cancels the
        // promotion purchase.
        activity.onActivityResult(1002, store.answerCode, store.answer);
        assertFalse(log("Unity").contains("OnFailedPurchase"));
        activity.onActivityResult(1001, store.answerCode, store.answer);
        assertTrue(log("Unity").contains("InAppBillingHandler_IAB.OnFailedPurchase(User canceled.)"));
        assertTrue(log("AdFresca").contains("cancelPromotionPurchase"));

        ShadowLog.clear();
        // After markPaid the store answers with a paid result whose signature doesn't check out
        // with KEY. The purchase must fail verification and must not be consumed.
        store.markPaid("crystal_02");
        activity.RequestPurchase("crystal_02", "1001", "payload");
        activity.onActivityResult(1001, store.answerCode, store.answer);
        assertTrue(log("Unity").contains("OnFailedPurchase(Signature verification failed for sku crystal_02)"));
        assertTrue(log("AdFresca").contains("cancelPromotionPurchase"));
        assertFalse(log("Unity").contains("OnConsumeFinished"));
    }

    /**
     * Hands a purchase signed "sig" to the purchase listener, then checks that it is consumed and
     * reported to each tracker. The price is printed as a double for AdFresca and MAT but as a
     * float for PartyTrack; for example, 9.99f prints as 9.989999771118164 as a double and as 9.99
     * as a float.
     */
    private void pay(InAppBillingStore store, String sku, String iosId, float price, String currency) throws Exception {
        ShadowLog.clear();
        String json = store.addOwned(sku, "payload");
        Purchase purchase = new Purchase(json, "sig");
        activity.mPurchaseFinishedListener.onIabPurchaseFinished(new IabResult(0, "Success"), purchase);
        await(() -> log("Unity").contains("OnConsumeFinished"));
        assertTrue(log("Unity").contains("InAppBillingHandler_IAB.OnConsumeFinished(" + json + ")"));
        assertTrue(log("AdFresca").contains("logPurchase HARD_ITEM item=" + sku + " id=com.ixterio.global.wrathofbelial." + iosId
                + " currency=" + currency + " price=" + (double) price + " date=" + purchase.getPurchaseTime()
                + " order=" + purchase.getOrderId() + " receipt=" + json + " signature=sig"));
        assertTrue(log("MAT").contains("revenue " + (double) price + " " + currency + " order=" + purchase.getOrderId()));
        assertEquals("payment " + sku + " " + price + " " + currency + " x1\n", log("PartyTrack"));
    }

    @Test
    public void paidPurchaseIsConsumedAndReportedWithTheStoreOrTablePrice() throws Exception {
        InAppBillingStore store = installStore();
        initWith(store);
        // crystal_02 was listed in the store at ₩1,100. package_02 was never added as a store
        // item, yet it is expected to be reported at 9.99 USD.
        pay(store, "crystal_02", "crystal02", 1100f, "KRW");
        pay(store, "package_02", "package_02", 9.99f, "USD");
        // Both purchases were consumed, so the store owns nothing.
        assertTrue(owned(store).isEmpty());
    }
}
