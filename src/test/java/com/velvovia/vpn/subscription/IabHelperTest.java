/*
 * Drives IabHelper against an InAppBillingService bound in Robolectric through setup, the
 * inventory query and the purchase flow. It covers results for request codes the helper did not
 * start and purchases that fail verification. Before each test, the service is created and its
 * binder registered with the shadow application for the billing bind intent, so the helper's bind
 * resolves to it when setup starts. Results come back through the main looper, and the inventory
 * query also uses a worker thread. The helpers therefore idle the looper, and poll where needed,
 * until a listener has filled an AtomicReference.
 */
package com.velvovia.vpn.subscription;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.BuyActivity;
import com.android.vending.billing.InAppBillingService;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

/**
 * IabHelper against the Play billing stand-in, which answers unpaid, with the placeholder key
 * ChargeTask passes.
 */
@RunWith(RobolectricTestRunner.class)
public class IabHelperTest {
    /**
     * The intent registered below is built from this action and the vending package; the shadow
     * hands the binder only to bindService calls with an equal intent.
     */
    private static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    private static final String KEY = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

    private Application app;
    private InAppBillingService store;
    private IabHelper helper;

    @Before
    public void bindStandIn() {
        app = RuntimeEnvironment.getApplication();
        // setupService creates the service so that onBind can return the binder registered below.
        store = Robolectric.setupService(InAppBillingService.class);
        Intent bind = new Intent(BIND_ACTION).setPackage("com.android.vending");
        ShadowApplication shadowApp = shadowOf(app);
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", InAppBillingService.class.getName()), store.onBind(bind));
        helper = new IabHelper(app, KEY);
    }

    @Test
    public void setupSucceedsWhenTheServiceBinds() {
        // 0 is the billing OK response. setup() idles the main looper first, so the listener has
        // run before the result is read.
        assertEquals(0, setup(helper).getResponse());
        assertTrue(helper.isSetupDone());
    }

    @Test
    public void setupFailsCleanlyWhenTheServiceCannotBind() {
        shadowOf(app).declareActionUnbindable(BIND_ACTION);
        IabHelper unbound = new IabHelper(app, KEY);
        // 3 is the billing-unavailable response, and the helper does not count as set up.
        assertEquals(3, setup(unbound).getResponse());
        assertFalse(unbound.isSetupDone());
    }

    @Test
    public void inventoryListsSkuDetailsAndNoPurchase() throws Exception {
        setup(helper);
        // queryInventory returns {result, inventory} and waits up to about five seconds for them.
        Object[] answer = queryInventory();
        IabResult result = (IabResult) answer[0];
        Inventory inventory = (Inventory) answer[1];
        assertTrue(result.getMessage(), result.isSuccess());
        // The formatted price and its micros both come from the service's SKU details: 35.99 ×
        // 1,000,000 = 35,990,000 micros.
        assertEquals("$35.99", inventory.getSkuInfo("vip_12_months").getPrice());
        assertEquals(35990000L, inventory.getSkuInfo("vip_12_months").getPriceAmountMicros());
        assertEquals("P1M", inventory.getSkuInfo("vip_1_month").getSubscriptionPeriod());
        // A SKU that the service does not list gives null rather than an empty entry.
        assertNull(inventory.getSkuInfo("not_listed"));
        assertTrue(inventory.getPurchases().isEmpty());
    }

    @Test
    public void purchaseFlowEndsUnpaid() throws Exception {
        setup(helper);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PurchaseAnswer answer = new PurchaseAnswer();
        // 10019 is the request code that handleActivityResult must later see for the helper to
        // claim the result.
        helper.launchPurchaseFlow(activity, "vip_1_month", 10019, answer, "payload");

        // The buy intent opens the stand-in's purchase screen, which the buyer leaves unpaid.
        Intent screenIntent = shadowOf(app).getNextStartedActivity();
        // Only create() runs on the purchase screen. The result code and intent it sets there are
        // then read from its shadow and fed back as the system would deliver them.
        BuyActivity screen = Robolectric.buildActivity(BuyActivity.class, screenIntent).create().get();
        assertTrue(helper.handleActivityResult(10019, shadowOf(screen).getResultCode(),
                shadowOf(screen).getResultIntent()));
        // Idling lets any callback that the result handling posted to the main looper run before
        // the listener's fields are checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("vip_1_month", answer.inProgressSku);
        // -1005 is how the helper reports the unpaid ending, and no Purchase comes with it.
        assertEquals(-1005, answer.result.getResponse());
        assertNull(answer.purchase);
        // The flow is over: the next purchase may start.
        helper.launchPurchaseFlow(activity, "vip_12_months", 10019, answer, "payload");
    }

    @Test
    public void foreignRequestCodesAreLeftToTheCaller() throws Exception {
        setup(helper);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PurchaseAnswer answer = new PurchaseAnswer();
        helper.launchPurchaseFlow(activity, "vip_1_month", 10019, answer, "payload");

        // A fragment's 10019 (the VPN consent) reaches the activity with the fragment's index on top.
        assertFalse(helper.handleActivityResult((1 << 16) + 10019, Activity.RESULT_OK, new Intent()));
        // A plain code of a different value is refused as well.
        assertFalse(helper.handleActivityResult(10020, Activity.RESULT_OK, new Intent()));
        shadowOf(Looper.getMainLooper()).idle();
        // Neither foreign result reached the purchase listener.
        assertNull(answer.result);
        // The purchase's own result is still awaited.
        assertTrue(helper.handleActivityResult(10019, Activity.RESULT_CANCELED, null));
    }

    @Test
    public void purchaseGivenByTheTestFailsTheSignatureCheck() throws Exception {
        // The purchase JSON carries this app's package, the SKU and the same developer payload
        // given to launchPurchaseFlow, so none of those fields is what fails it.
        String data = "{\"orderId\":\"GPA.1\",\"packageName\":\"" + app.getPackageName()
                + "\",\"productId\":\"vip_1_month\",\"purchaseTime\":1,\"purchaseState\":0,"
                + "\"developerPayload\":\"payload\",\"purchaseToken\":\"t\"}";
        String signature = "c2lnbmF0dXJl";
        setup(helper);

        // Owned by the store: the inventory query fails verification instead of listing it.
        store.addPurchase("subs", data, signature);
        IabResult queried = (IabResult) queryInventory()[0];
        // -1003 is the verification failure: the whole query fails rather than leaving the
        // purchase out.
        assertEquals(-1003, queried.getResponse());

        // Returned by the purchase screen: the purchase fails verification too.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PurchaseAnswer answer = new PurchaseAnswer();
        helper.launchPurchaseFlow(activity, "vip_1_month", 10019, answer, "payload");
        // These are the extras the helper reads a purchase result from. RESPONSE_CODE 0 with
        // RESULT_OK is a completed buy that still has to pass verification.
        Intent result = new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", data).putExtra("INAPP_DATA_SIGNATURE", signature);
        assertTrue(helper.handleActivityResult(10019, Activity.RESULT_OK, result));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(-1003, answer.result.getResponse());
        assertNull(answer.purchase);
    }

    /**
     * Starts setup and idles the main looper once so the finished listener runs. The method
     * returns null if the listener has not run by then.
     */
    private static IabResult setup(IabHelper iabHelper) {
        final AtomicReference<IabResult> result = new AtomicReference<IabResult>();
        iabHelper.startSetup(new IabHelper.OnSetupFinishedListener() {
            @Override
            public void onSetupFinished(IabResult r) {
                result.set(r);
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        return result.get();
    }

    /**
     * Runs the query ChargeTask makes and waits for its worker thread's answer: {result, inventory}.
     */
    private Object[] queryInventory() throws Exception {
        final AtomicReference<Object[]> answer = new AtomicReference<Object[]>();
        helper.queryInventoryAsync(true, null, Arrays.asList("vip_1_month", "vip_12_months"),
                new IabHelper.OnQueryInventoryListener() {
                    @Override
                    public void onInventoryQueried(IabResult result, Inventory inventory) {
                        answer.set(new Object[]{result, inventory});
                    }
                });
        // Polls up to 500 × 10 ms, about five seconds, and idles the main looper each round so
        // that a result the worker thread posts there is delivered. On timeout it returns null,
        // and callers then fail with a NullPointerException.
        for (int i = 0; i < 500 && answer.get() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return answer.get();
    }

    /**
     * Keeps the last finished result and purchase, and the SKU reported as in progress. Each field
     * stays null until the helper calls back.
     */
    private static class PurchaseAnswer implements IabHelper.OnPurchaseFinishedListener {
        IabResult result;
        Purchase purchase;
        String inProgressSku;

        @Override
        public void onPurchaseFinished(IabResult r, Purchase p) {
            result = r;
            purchase = p;
        }

        @Override
        public void onPurchaseInProgress(String sku) {
            inProgressSku = sku;
        }
    }
}
