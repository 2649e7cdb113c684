/*
 * Puts callbacks around the Play billing service binder. startSetup must come first: it binds and
 * sets service and setupDone, and queryInventoryAsync and launchPurchaseFlow both call through
 * service. Those two share one asyncOperation slot through startAsync and endAsync, so a second
 * operation started before the first one's listener runs throws IabAsyncInProgressException. A
 * purchase is split in two: launchPurchaseFlow records purchaseRequestCode and purchaseListener,
 * and the host activity must pass its activity results to handleActivityResult, which verifies the
 * signature and builds the Purchase. dispose ends everything and silences later callbacks through
 * the disposed flag.
 */
package com.velvovia.vpn.subscription;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Talks to the Play Store's in-app billing service (billing API version 3): binds it, queries the
 * owned purchases with the store details of given SKUs, runs the purchase flow, and checks every
 * purchase's signature with the app's public key. Everything this app sells is a subscription, so
 * setup asks for subscription support and the purchase flow buys the "subs" type.
 *
 * Every listener runs on the main thread, posted after the call that started the work has
 * returned. Only one inventory query or purchase runs at a time.
 */
public class IabHelper {
    private static final String TAG = "IabHelper";
    /**
     * Sent as the API version with every service call, so the bundle keys read below
     * (RESPONSE_CODE, INAPP_PURCHASE_DATA_LIST and the rest) are those of version 3.
     */
    private static final int API_VERSION = 3;

    private static final String ITEM_TYPE_INAPP = "inapp";
    private static final String ITEM_TYPE_SUBS = "subs";

    // Play's own response code for a missing billing service; the negative codes are the helper's
    private static final int BILLING_UNAVAILABLE = 3;
    /**
     * Negative, so they cannot clash with the store's codes, which are 0 or above;
     * IabResult.isSuccess tests only for 0, so each of these counts as a failure.
     */
    private static final int REMOTE_EXCEPTION = -1001;
    private static final int BAD_RESPONSE = -1002;
    private static final int VERIFICATION_FAILED = -1003;
    private static final int SEND_INTENT_FAILED = -1004;
    private static final int USER_CANCELLED = -1005;
    private static final int UNKNOWN_PURCHASE_RESPONSE = -1006;

    private Context context;
    private String publicKey;
    /**
     * Tied to the main looper, so each listener runs there whether the work ran in the binder
     * callback, on a worker thread or on the caller's thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private boolean debugLogging = false;

    private ServiceConnection connection;
    private IInAppBillingService service;
    /**
     * True only after the service answered 0 to isBillingSupported for subscriptions; a disconnect
     * or dispose clears it.
     */
    private boolean setupDone = false;
    /**
     * Nothing sets it back to false, and every posted callback checks it, so a disposed helper
     * cannot be set up again.
     */
    private boolean disposed = false;

    // the async operation running now, or null
    private String asyncOperation;

    // the purchase whose result handleActivityResult waits for
    private int purchaseRequestCode;
    /**
     * Set just before the purchase screen starts and cleared when its result is handled, when
     * sending fails, or on dispose; while it is null, handleActivityResult claims no result.
     */
    private OnPurchaseFinishedListener purchaseListener;

    public IabHelper(Context ctx, String base64PublicKey) {
        // The application context is kept so that the binding and the package name outlive the
        // activity that created the helper.
        context = ctx.getApplicationContext();
        publicKey = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        debugLogging = enable;
    }

    public boolean isSetupDone() {
        return setupDone;
    }

    public boolean isDisposed() {
        return disposed;
    }

    /**
     * Binds the billing service and checks that it supports subscriptions. A service that cannot
     * be bound gives the result BILLING_UNAVAILABLE (3).
     */
    public void startSetup(final OnSetupFinishedListener listener) {
        connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // If dispose ran while the bind was pending, the listener is never called and
                // setupDone stays false.
                if (disposed) {
                    return;
                }
                service = IInAppBillingService.Stub.asInterface(binder);
                IabResult result;
                if (service == null) {
                    result = new IabResult(BILLING_UNAVAILABLE, "Billing service unavailable on device.");
                } else {
                    try {
                        int response = service.isBillingSupported(API_VERSION, context.getPackageName(), ITEM_TYPE_SUBS);
                        // Any nonzero answer, such as 3 for billing unavailable, leaves setupDone
                        // false and becomes the result code unchanged.
                        setupDone = response == 0;
                        result = new IabResult(response, setupDone ? "Setup successful." : "Subscriptions are not supported.");
                    } catch (RemoteException e) {
                        result = new IabResult(REMOTE_EXCEPTION, "RemoteException while setting up in-app billing.");
                    }
                }
                finishSetup(listener, result);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // If the system binds again later, onServiceConnected runs again with the same
                // listener, repeats the support check and reports setup a second time.
                service = null;
                setupDone = false;
            }
        };

        // The explicit package makes the bind intent resolve only to the Play Store app; Android
        // 5.0 and later reject implicit service intents.
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        boolean bound;
        try {
            bound = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        } catch (SecurityException e) {
            bound = false;
        }
        if (!bound) {
            // Cleared so that dispose does not unbind a connection that was never bound.
            connection = null;
            finishSetup(listener, new IabResult(BILLING_UNAVAILABLE, "Billing service unavailable on device."));
        }
    }

    private void finishSetup(final OnSetupFinishedListener listener, final IabResult result) {
        logDebug("Setup finished: " + result);
        // Posted even when the bind failed at once, so the listener never runs inside startSetup
        // itself.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!disposed && listener != null) {
                    listener.onSetupFinished(result);
                }
            }
        });
    }

    /**
     * Unbinds the service. A disposed helper reports nothing more to its listeners.
     */
    public void dispose() {
        // Set first, so callbacks already posted to the handler find it and stay silent.
        disposed = true;
        setupDone = false;
        if (connection != null) {
            context.unbindService(connection);
            connection = null;
        }
        service = null;
        purchaseListener = null;
    }

    /**
     * Queries the owned purchases of both item types on a worker thread and, when querySkuDetails
     * is set, the store details of the given SKUs. A purchase whose signature does not verify
     * fails the whole query with VERIFICATION_FAILED (-1003), so it never reaches the caller.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreItemSkus,
                                    final List<String> moreSubsSkus, final OnQueryInventoryListener listener)
            throws IabAsyncInProgressException {
        // Throws before any thread starts when another query or purchase holds the slot; only the
        // posted callback below releases it.
        startAsync("refresh inventory");
        new Thread(new Runnable() {
            @Override
            public void run() {
                Inventory inventory = new Inventory();
                IabResult result;
                // Four steps in order, each run only if all earlier ones returned 0: owned
                // one-time items, their SKU details, owned subscriptions, their SKU details. The
                // first nonzero code stops the chain and becomes the result.
                try {
                    int response = queryPurchases(inventory, ITEM_TYPE_INAPP);
                    if (response == 0 && querySkuDetails) {
                        response = querySkuDetails(inventory, ITEM_TYPE_INAPP, moreItemSkus);
                    }
                    if (response == 0) {
                        response = queryPurchases(inventory, ITEM_TYPE_SUBS);
                    }
                    if (response == 0 && querySkuDetails) {
                        response = querySkuDetails(inventory, ITEM_TYPE_SUBS, moreSubsSkus);
                    }
                    result = new IabResult(response, response == 0 ? "Inventory refresh successful." : "Error refreshing inventory.");
                } catch (RemoteException e) {
                    result = new IabResult(REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
                } catch (JSONException e) {
                    result = new IabResult(BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
                }
                final IabResult finalResult = result;
                // On failure the listener gets null, not a partly filled inventory, so purchases
                // found by steps that succeeded before the failure are dropped.
                final Inventory finalInventory = result.isSuccess() ? inventory : null;
                logDebug("Inventory query finished: " + result);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The slot is freed before the listener runs, so the listener may start
                        // another operation at once.
                        endAsync();
                        if (!disposed && listener != null) {
                            listener.onInventoryQueried(finalResult, finalInventory);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Pages through getPurchases: each bundle may carry a continuation token, which is sent back
     * to fetch the next page until the store returns none. A nonzero page code, a missing data
     * list or a missing signature list, or a failed signature ends the query with that code.
     */
    private int queryPurchases(Inventory inventory, String itemType) throws RemoteException, JSONException {
        String continuationToken = null;
        do {
            Bundle owned = service.getPurchases(API_VERSION, context.getPackageName(), itemType, continuationToken);
            int response = getResponseCode(owned);
            if (response != 0) {
                return response;
            }
            ArrayList<String> dataList = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatureList = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            if (dataList == null || signatureList == null) {
                return BAD_RESPONSE;
            }
            for (int i = 0; i < dataList.size(); i++) {
                if (!verifyPurchase(dataList.get(i), signatureList.get(i))) {
                    logDebug("Purchase signature verification failed: " + dataList.get(i));
                    return VERIFICATION_FAILED;
                }
                // Inventory keys purchases by SKU, so a later purchase with the same SKU replaces
                // an earlier one. Data and signature are paired by list index.
                inventory.addPurchase(new Purchase(itemType, dataList.get(i), signatureList.get(i)));
            }
            continuationToken = owned.getString("INAPP_CONTINUATION_TOKEN");
        } while (!TextUtils.isEmpty(continuationToken));
        return 0;
    }

    private int querySkuDetails(Inventory inventory, String itemType, List<String> skus)
            throws RemoteException, JSONException {
        // When no SKUs are asked for there is nothing to fetch, and that counts as success, not an
        // error.
        if (skus == null || skus.isEmpty()) {
            return 0;
        }
        Bundle query = new Bundle();
        query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(skus));
        Bundle details = service.getSkuDetails(API_VERSION, context.getPackageName(), itemType, query);
        int response = getResponseCode(details);
        if (response != 0) {
            return response;
        }
        ArrayList<String> detailsList = details.getStringArrayList("DETAILS_LIST");
        if (detailsList == null) {
            return BAD_RESPONSE;
        }
        for (String json : detailsList) {
            inventory.addSkuInfo(new SkuInfo(json));
        }
        return 0;
    }

    /**
     * Opens the store's purchase screen for a subscription. Its result comes back through
     * handleActivityResult with the same request code; a store that refuses at once (for example
     * an already owned item, 7) reports straight to the listener.
     */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
                                   OnPurchaseFinishedListener listener, String extraData)
            throws IabAsyncInProgressException {
        startAsync("launchPurchaseFlow");
        try {
            // extraData goes to the store as the developer payload and comes back inside the
            // purchase JSON.
            Bundle buyIntentBundle = service.getBuyIntent(API_VERSION, context.getPackageName(), sku, ITEM_TYPE_SUBS, extraData);
            int response = getResponseCode(buyIntentBundle);
            if (response != 0) {
                // finishPurchase also frees the async slot, so a refused purchase does not block
                // later operations.
                finishPurchase(listener, new IabResult(response, "Unable to buy item."), null);
                return;
            }
            PendingIntent buyIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            // Recorded before the screen starts, so handleActivityResult can match the result that
            // reaches the activity later.
            purchaseRequestCode = requestCode;
            purchaseListener = listener;
            activity.startIntentSenderForResult(buyIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
            // Posted only after startIntentSenderForResult returned without throwing, so
            // onPurchaseInProgress never runs for a screen that failed to open.
            postInProgress(listener, sku);
        } catch (IntentSender.SendIntentException e) {
            purchaseListener = null;
            finishPurchase(listener, new IabResult(SEND_INTENT_FAILED, "Failed to send intent."), null);
        } catch (RemoteException e) {
            finishPurchase(listener, new IabResult(REMOTE_EXCEPTION, "Remote exception while starting purchase flow."), null);
        }
    }

    private void postInProgress(final OnPurchaseFinishedListener listener, final String sku) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!disposed && listener != null) {
                    listener.onPurchaseInProgress(sku);
                }
            }
        });
    }

    /**
     * Takes the result of the purchase screen. It answers false, and leaves the result alone, for
     * any request code but the pending purchase's: other screens' results (the VPN consent among
     * them) pass through the same activity.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Example: with a purchase pending on request code 10001, a result for code 1 returns
        // false and the purchase stays pending; a second result for 10001 after the first was
        // handled also returns false, because the listener is already cleared.
        if (purchaseListener == null || requestCode != purchaseRequestCode) {
            return false;
        }
        OnPurchaseFinishedListener listener = purchaseListener;
        // Cleared before the outcome is worked out, so each pending purchase is reported exactly
        // once.
        purchaseListener = null;

        if (resultCode == Activity.RESULT_CANCELED) {
            finishPurchase(listener, new IabResult(USER_CANCELLED, "User canceled."), null);
        } else if (resultCode != Activity.RESULT_OK || data == null) {
            finishPurchase(listener, new IabResult(UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response."), null);
        } else if (getResponseCode(data.getExtras()) != 0) {
            finishPurchase(listener, new IabResult(getResponseCode(data.getExtras()), "Problem purchasing item."), null);
        } else {
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
            // A missing data or signature extra fails here, because verifyPurchase rejects empty
            // strings.
            if (!verifyPurchase(purchaseData, signature)) {
                finishPurchase(listener, new IabResult(VERIFICATION_FAILED, "Signature verification failed."), null);
            } else {
                try {
                    Purchase purchase = new Purchase(ITEM_TYPE_SUBS, purchaseData, signature);
                    finishPurchase(listener, new IabResult(0, "Success"), purchase);
                } catch (JSONException e) {
                    finishPurchase(listener, new IabResult(BAD_RESPONSE, "Failed to parse purchase data."), null);
                }
            }
        }
        return true;
    }

    private void finishPurchase(final OnPurchaseFinishedListener listener, final IabResult result,
                                final Purchase purchase) {
        logDebug("Purchase finished: " + result);
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Every reporting path out of launchPurchaseFlow and handleActivityResult ends
                // here and frees the slot. Until then the slot stays held, so no inventory query
                // can start while the purchase screen is open.
                endAsync();
                if (!disposed && listener != null) {
                    listener.onPurchaseFinished(result, purchase);
                }
            }
        });
    }

    /**
     * True only when the signature is the store's RSA signature (SHA1withRSA) of the data under
     * the app's public key. Empty data or signature, or a key that is not a valid key, fails.
     */
    private boolean verifyPurchase(String data, String signature) {
        if (TextUtils.isEmpty(data) || TextUtils.isEmpty(signature)) {
            return false;
        }
        try {
            // The key is decoded and parsed on every call; a malformed key throws, the exception
            // is caught below, and every verification fails.
            byte[] keyBytes = Base64.decode(publicKey, Base64.DEFAULT);
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            // The signature covers the UTF-8 bytes of the exact JSON text the store sent, so the
            // text must reach this point unaltered.
            verifier.update(data.getBytes("UTF-8"));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            logDebug("Signature check failed: " + e);
            return false;
        }
    }

    /**
     * The bundle's RESPONSE_CODE; the store leaves it out on success, and sends it as an int or
     * a long.
     */
    private int getResponseCode(Bundle bundle) {
        // A null bundle also reads as 0, so a result intent without extras gets past this check
        // and then fails signature verification because its purchase data is missing.
        Object code = bundle == null ? null : bundle.get("RESPONSE_CODE");
        if (code == null) {
            return 0;
        }
        // Any type other than a number, such as a String, gives BAD_RESPONSE (-1002).
        return code instanceof Number ? ((Number) code).intValue() : BAD_RESPONSE;
    }

    /**
     * Synchronized because the check-and-set runs on the caller's thread while endAsync runs on
     * the main thread.
     */
    private synchronized void startAsync(String operation) throws IabAsyncInProgressException {
        if (asyncOperation != null) {
            throw new IabAsyncInProgressException("Can't start " + operation + " because "
                    + asyncOperation + " is in progress.");
        }
        asyncOperation = operation;
    }

    private synchronized void endAsync() {
        asyncOperation = null;
    }

    private void logDebug(String message) {
        if (debugLogging) {
            Log.d(TAG, message);
        }
    }

    /**
     * Thrown at once by queryInventoryAsync and launchPurchaseFlow when the slot is taken; the
     * message names both operations.
     */
    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    public interface OnSetupFinishedListener {
        void onSetupFinished(IabResult result);
    }

    public interface OnQueryInventoryListener {
        void onInventoryQueried(IabResult result, Inventory inventory);
    }

    public interface OnPurchaseFinishedListener {
        /**
         * A successful result always comes with a non-null purchase; every failure passes null.
         */
        void onPurchaseFinished(IabResult result, Purchase purchase);

        /**
         * Called once the store's purchase screen has been opened.
         */
        void onPurchaseInProgress(String sku);
    }
}
