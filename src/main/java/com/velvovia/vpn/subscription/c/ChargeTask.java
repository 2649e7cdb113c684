/*
 * Drives in-app billing for VIP subscriptions and credits bought items to the VPN user through the
 * app's server. setup, queryInventory and launchPurchase each hand work to IabHelper, whose
 * answers come back to the inner IabListener and are forwarded to the ChargeCallback, with
 * statistics events sent along the way. chargePurchase and chargePurchases hand a ChargeThread to
 * AccountListenerRegistry; that thread activates a user if none exists, verifies each purchase not
 * yet credited with the server, and posts the outcome back through the Handler. Subscription
 * orders already credited are kept in the consumed map and saved to consumed.json, so later passes
 * skip them. consuming.json is loaded at construction and also checked before charging.
 */
package com.velvovia.vpn.subscription.c;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import co.mellevel.lib.stat.StatAgent;
import co.mellevel.lib.utils.VpnData;
import co.mellevel.lib.utils.VpnSharePref;
import co.mellevel.lib.utils.VpnUtils;

import com.velvovia.vpn.api.ApiClient;
import com.velvovia.vpn.app.AppContext;
import com.velvovia.vpn.subscription.IabHelper;
import com.velvovia.vpn.subscription.IabResult;
import com.velvovia.vpn.subscription.Inventory;
import com.velvovia.vpn.subscription.Purchase;
import com.velvovia.vpn.subscription.UserActivator;
import com.velvovia.vpn.subscription.a.SkuList;
import com.velvovia.vpn.util.AppUtils;
import com.velvovia.vpn.util.FileUtils;
import com.velvovia.vpn.util.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ChargeTask {
    private Context context;
    private Handler handler;
    private ChargeCallback callback;
    private IabHelper iabHelper;
    private IabListener listener;
    /**
     * Maps an order id to the millisecond time it was credited. Only subscription purchases are
     * added, and each addition is written to consumed.json at once.
     */
    private JSONObject consumed;
    /**
     * Only read in this class: any SKU present as a key blocks charging of every purchase with
     * that SKU.
     */
    private JSONObject consuming;

    public ChargeTask(Context context, ChargeCallback callback) {
        this.context = context;
        this.callback = callback;
        // The no-argument Handler binds to the Looper of the constructing thread, so every
        // runnable posted through it later runs on that thread.
        handler = new Handler();
        listener = new IabListener();

        // A missing file, unreadable text or invalid JSON each end in an empty map, so the task
        // starts with nothing recorded instead of failing.
        try {
            String consumedPath = AppContext.getFilePath("consumed.json");
            String consumedJson = FileUtils.readString(consumedPath, "UTF-8");
            JSONObject json = new JSONObject(consumedJson);
            this.consumed = json;
        } catch (Throwable e) {
            this.consumed = new JSONObject();
        }

        try {
            String consumingPath = AppContext.getFilePath("consuming.json");
            String consumingJson = FileUtils.readString(consumingPath, "UTF-8");
            JSONObject json = new JSONObject(consumingJson);
            this.consuming = json;
        } catch (Throwable e) {
            this.consuming = new JSONObject();
        }

        String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
        iabHelper = new IabHelper(context, base64EncodedPublicKey);
        iabHelper.enableDebugLogging(true);
    }

    public void setup() {
        // A missing or disposed helper cannot start setup, so the caller is told through
        // onNotReady, which is posted to the handler rather than called directly.
        if (iabHelper == null || iabHelper.isDisposed()) {
            notifyFinished();
        } else {
            iabHelper.startSetup(listener);
        }
    }

    public void queryInventory() {
        try {
            // The true flag asks for item details along with owned purchases; the outcome arrives
            // in IabListener.onInventoryQueried.
            iabHelper.queryInventoryAsync(true, null, SkuList.getSubscriptionSkus(), listener);
            // This stat records that the query was issued, not that it succeeded.
            sendStat("vip_purchase_get");
        } catch (IabHelper.IabAsyncInProgressException e) {
            logError("Error querying inventory. Another async operation in progress.");
            sendStatWithExtra("vip_purchase_get_fail", "reson", "IabAsyncInProgressException");
        }
    }

    /**
     * Sent as the developer payload with each purchase and compared by isValidPayload when the
     * purchase returns. Changing it makes purchases started under the old value fail that check.
     */
    private static final String PAYLOAD = "bGoa+V7g/yqDXvKRqq+JTFn4uQZbPiQJo4pf9RzJ";

    public void launchPurchase(Activity activity, String sku) {
        if (LogUtils.isEnabled()) LogUtils.logDebug("ChargeTask", "Launching purchase flow for gas subscription.");
        try {
            // 10019 is the request code the purchase result is delivered with; the result reaches
            // IabListener.onPurchaseFinished.
            iabHelper.launchPurchaseFlow(activity, sku, 10019, listener, PAYLOAD);
            // Counted when the flow launches, before the user completes or cancels it.
            sendPaidStat(sku);
        } catch (IabHelper.IabAsyncInProgressException e) {
            logError("Error launching purchase flow. Another async operation in progress.");
        }
    }

    /**
     * The static stat helpers use the application context from AppContext. All three report under
     * the one event name subs_vip and are told apart by their attribute key.
     */
    public static void sendActionStat(String action) {
        Map<String, String> attr = new HashMap<String, String>();
        attr.put("action", action);
        StatAgent.onEvent(AppContext.getInstance(), "subs_vip", attr);
        Log.w("TEST", "sendActionStat:" + action);
    }

    private static void sendPaidStat(String paidSku) {
        Map<String, String> attr = new HashMap<String, String>();
        attr.put("paid_item", paidSku != null ? paidSku : "null");
        attr.put("paid_country", AppUtils.getCountryCodeOrUnknown(AppContext.getInstance()));
        StatAgent.onEvent(AppContext.getInstance(), "subs_vip", attr);
        Log.w("TEST", "sendPaidStat:" + paidSku);
    }

    private static void sendChargeStat(String reason) {
        Map<String, String> attr = new HashMap<String, String>();
        attr.put("charge_error", reason);
        StatAgent.onEvent(AppContext.getInstance(), "subs_vip", attr);
        Log.w("TEST", "sendChargeStat:" + reason);
    }

    public void sendStat(String stat) {
        sendStatWithExtra(stat, null, null);
    }

    /**
     * country is always added, and the extra pair only when both key and val are non-null, so
     * sendStat("vip_purchase_get") sends just {country}.
     */
    public void sendStatWithExtra(String stat, String key, String val) {
        Map<String, String> attr = new HashMap();
        attr.put("country", AppUtils.getCountryCodeOrUnknown(context));
        if (key != null && val != null) {
            attr.put(key, val);
        }
        StatAgent.onEvent(context, stat, attr);
    }

    /**
     * Like sendStatWithExtra, but it also adds the purchase's SKU when a purchase is given.
     */
    public void sendSkuStat(String stat, Purchase p, String key, String val) {
        Map<String, String> attr = new HashMap<String, String>();
        if (p != null) {
            attr.put("sku", p.getSku());
        }
        attr.put("country", AppUtils.getCountryCodeOrUnknown(context));
        if (key != null && val != null) {
            attr.put(key, val);
        }
        StatAgent.onEvent(context, stat, attr);
    }

    /**
     * Posts onNotReady to the handler's thread; with a null callback the posted runnable does
     * nothing.
     */
    private void notifyFinished() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onNotReady();
                }
            }
        });
    }

    /**
     * Overwrites consumed.json with the whole map. A write failure is only printed, so the
     * in-memory map can be ahead of the file.
     */
    private void saveConsumed() {
        try {
            String path = AppContext.getFilePath("consumed.json");
            FileUtils.writeString(path, consumed.toString(), "UTF-8");
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * needSetup is stored as the thread's autoRenew flag and handed back unchanged to
     * onChargeResult or onChargeDone.
     */
    public void chargePurchases(List<Purchase> items, boolean needSetup) {
        AccountListenerRegistry.getInstance().execute(new ChargeThread(items, needSetup));
    }

    public void chargePurchase(Purchase item) {
        // Single-item charging keeps the default autoRenew value of true.
        AccountListenerRegistry.getInstance().execute(new ChargeThread(item));
    }

    private class ChargeThread extends Thread {
        private List<Purchase> items;
        private ProgressDialog progressDialog;
        private boolean autoRenew = true;

        private ChargeThread(Purchase item) {
            this.items = new ArrayList<Purchase>();
            items.add(item);
        }

        private ChargeThread(List<Purchase> items, boolean autoRenew) {
            this.items = items;
            this.autoRenew = autoRenew;
        }

        @Override
        public synchronized void start() {
            // A null or empty list neither starts the thread nor shows the dialog.
            if (items == null || items.size() <= 0) return;

            super.start();

            // If showing the dialog throws, charging still runs without it, and notifyResult skips
            // the dismissal because progressDialog stays null.
            try {
                String title = context.getString(free.vpn.unblock.proxy.hinduvpn.R.string.app_name);
                String message = context.getString(free.vpn.unblock.proxy.hinduvpn.R.string.purchase_charging);
                progressDialog = ProgressDialog.show(context, title, message);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        @Override
        public void run() {
            int ret = chargeAll();
            notifyResult(ret);
        }

        /**
         * Returns -1 when no user exists and activation fails; otherwise it returns the number of
         * purchases credited in this pass, which may be 0.
         */
        private int chargeAll() {
            //Need to check valid user existence.
            if (VpnData.user == null) {
                // Activation runs without a Google account. The new user is saved, so later passes
                // find VpnData.user set and skip this step.
                VpnData.user = UserActivator.activateUser(context, null);
                if (VpnData.user != null) {
                    VpnUtils.saveUser(context, VpnData.user);
                } else {
                    sendActionStat("charge_error");
                    sendChargeStat("user_not_activated");
                    return -1;
                }
            }

            int numCharged = 0;
            for (Purchase item : items) {
                // A purchase whose chargeOne fails is not marked, so a later pass tries it again.
                if (shouldCharge(item)) {
                    boolean ret = chargeOne(item);
                    if (ret) {
                        markCharged(item);
                        numCharged++;
                        sendStatWithExtra("vip_purchase_change_ok", "type", item.getSku());
                        Log.w("TEST", "Charge item ok:" + item.getSku());
                    } else {
                        Log.w("TEST", "Charge item error:" + item.getSku());
                    }
                }
            }

            // The user is saved once after the loop, and only when at least one credit succeeded.
            if (numCharged > 0) {
                VpnUtils.saveUser(context, VpnData.user);
            }

            return numCharged;
        }

        /**
         * Skips a purchase when its order id is in consumed, when its SKU is in consuming, or when
         * the current user is already a subscription user and the item is a subscription. For
         * example, a subscription purchase for a subscribed user returns false even if it was
         * never credited.
         */
        private boolean shouldCharge(Purchase item) {
            if (consumed.has(item.orderId)) return false;
            if (consuming.has(item.getSku())) return false;
            return !(VpnData.user != null && VpnData.user.isSubUser() && isSubscription(item));
        }

        private boolean chargeOne(Purchase item) {
            if (VpnData.user == null) return false;

            if (LogUtils.isEnabled()) LogUtils.logError("TEST", "Charging item:" + item.toString());

            boolean result = false;
            try {
                String iapSku = item.getSku();
                // A SKU starting with promo is granted as a timed trial by its SKU alone; every
                // other item is sent whole for server verification.
                if (iapSku.startsWith("promo")) {
                    result = ApiClient.grantTimedTrial(iapSku);
                } else {
                    result = ApiClient.verifyPurchase(item);
                }
                if (!result) {
                    sendStatWithExtra("vip_purchase_change_fail", "type", item.getSku());
                }
            } catch (Throwable e) {
                String reason = e.toString();
                if (LogUtils.isEnabled()) LogUtils.logError("viphttp", "exception:" + reason);
                if (reason.length() > 60) {
                    reason = reason.substring(0, 60);
                }
                sendStatWithExtra("vip_purchase_change_fail", "reason", reason);
                sendChargeStat(reason);
            }
            return result;
        }

        /**
         * Only subscriptions are recorded, by order id with the current time. Other item types are
         * not stored, so shouldCharge does not skip them on a later pass.
         */
        private void markCharged(Purchase item) {
            try {
                if (isSubscription(item)) {
                    consumed.put(item.orderId, System.currentTimeMillis());
                    saveConsumed();
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        /**
         * Runs on the handler's thread: it first dismisses and clears the dialog, then acts on the
         * count returned by chargeAll.
         */
        private void notifyResult(final int result) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (progressDialog != null) {
                        try {
                            progressDialog.dismiss();
                        } catch (Throwable e) {
                            e.printStackTrace();
                        } finally {
                            progressDialog = null;
                        }
                    }

                    // A positive count clears the retry flag and calls onChargeResult. -1 sets the
                    // retry flag and returns the items through onChargeDone. 0 means nothing was
                    // credited: no callback is called and the flag is left as it was.
                    if (result > 0) {
                        LastCheckStore.getInstance().setNeedRetry(false);
                        if (callback != null) {
                            callback.onChargeResult(autoRenew);
                        }
                    } else if (result < 0) {
                        LastCheckStore.getInstance().setNeedRetry(true);
                        if (callback != null) {
                            callback.onChargeDone(items, autoRenew);
                        }
                    }

                    // This runs for every outcome, including 0.
                    VpnSharePref.getInstance().setPingServerTime(0);
                }
            });
        }
    }

    /**
     * Returns true only when the item type equals "subs"; any other type returns false.
     */
    private boolean isSubscription(Purchase purchase) {
        return purchase.getItemType().equals("subs");
    }

    private void logError(String reason) {
        if (LogUtils.isEnabled()) {
            LogUtils.logError("ChargeTask", "complain msg : " + reason);
        }
    }

    /**
     * A failure ends here with a stat. The two codes logged as user cancellation return before any
     * callback. Code 7, logged as item_already_owned, sends only a stat. Every other failure code
     * also passes its message to onInProgress.
     */
    private void handlePurchaseResult(IabResult result, Purchase purchase) {
        if (result.isFailure()) {
            if (result.getResponse() == -1005 || result.getResponse() == 1) {
                sendStat("vip_purchase_cancel");
                sendSkuStat("vip_purchase_fail", purchase, "reason", "user_canceled ");
                return;
            }

            if (result.getResponse() != 7 && callback != null) {
                callback.onInProgress(result.getMessage());
            }

            if (result.getResponse() == 7) {
                sendSkuStat("vip_purchase_fail", purchase, "reason", "item_already_owned");
            } else if (result.getResponse() == 4) {
                sendSkuStat("vip_purchase_fail", purchase, "reason", "item_unavailable ");
            } else if (result.getResponse() == 5) {
                sendSkuStat("vip_purchase_fail", purchase, "reason", "developer_error ");
            } else if (result.getResponse() == 6) {
                sendSkuStat("vip_purchase_fail", purchase, "reason", "result_error ");
            } else {
                sendSkuStat("vip_purchase_fail", purchase, "reason", String.valueOf(result.getResponse()));
            }
            return;
        }
        // A successful result is accepted only if its developer payload equals PAYLOAD; otherwise
        // the purchase never reaches onPurchased.
        if (!isValidPayload(purchase)) {
            sendStat("vip_invalid_payload");
            if (callback != null) {
                callback.onInProgress("invalid payload");
            }
            return;
        }
        // The purchase is only handed over here. It is credited only when it is passed to
        // chargePurchase or chargePurchases.
        if (callback != null) {
            callback.onPurchased(purchase);
        }

        if (purchase != null) {
            sendStatWithExtra("vip_purchase_success", "type", purchase.getSku());
        } else {
            sendStat("vip_purchase_success");
        }
    }


    private boolean isValidPayload(Purchase purchase) {
        return PAYLOAD.equals(purchase.getDeveloperPayload());
    }

    /**
     * One listener object serves the setup, inventory and purchase results for the single
     * IabHelper, and routes each into stats and the matching ChargeCallback method.
     */
    private class IabListener implements IabHelper.OnSetupFinishedListener,
            IabHelper.OnQueryInventoryListener,
            IabHelper.OnPurchaseFinishedListener {
        @Override
        public void onSetupFinished(IabResult result) {
            Log.w("TEST", "Setup IAB:" + result.getMessage());
            if (result.isFailure()) {
                // For response 3, the installed Google Play services version name is also reported
                // before the general failure stat.
                if (result.getResponse() == 3) {
                    sendStatWithExtra("vip_purchase_gservice_version", "gms_verion",
                            AppUtils.getPackageVersionName(context, "com.google.android.gms"));
                }
                sendStatWithExtra("vip_iap_unsupport", "reason", String.valueOf(result.getResponse()));
                if (callback != null) {
                    callback.onNotReady();
                }
            } else {
                sendActionStat("iab_setup_ok");
                if (callback != null) {
                    callback.onSetupReady(iabHelper);
                }
            }
        }

        @Override
        public void onInventoryQueried(IabResult result, Inventory inventory) {
            Log.w("TEST", "Query INV:" + result.getMessage() + ", inv:" + inventory);
            // The inventory is only forwarded and counted; owned purchases are not charged here.
            if (result.isSuccess() && inventory != null) {
                if (callback != null) {
                    callback.onInventory(inventory);
                }
                List<Purchase> items = inventory.getPurchases();
                if (items != null && items.size() > 0) {
                    sendActionStat("iab_inv_charging");
                } else {
                    sendActionStat("iab_inv_empty");
                }
            } else {
                // Both a failed result and a successful one with a null inventory end up here.
                if (callback != null) {
                    callback.onQueryFailed();
                }
                sendStatWithExtra("vip_purchase_get_fail", "reason", String.valueOf(result.getResponse()));
            }
        }

        @Override
        public void onPurchaseFinished(IabResult result, Purchase purchase) {
            Log.w("TEST", "Purchase result:" + result.getMessage() + ", item:" + (purchase == null ? "null" : purchase.getSku()));
            handlePurchaseResult(result, purchase);
        }

        @Override
        public void onPurchaseInProgress(String sku) {
            sendStatWithExtra("vip_purchase_in_progress", "sku", sku);
        }
    }

    /**
     * onChargeResult, onChargeDone and the onNotReady sent from setup are posted through the
     * Handler; the other methods are called directly from the IabListener callbacks.
     */
    public interface ChargeCallback {
        void onChargeResult(boolean autoRenew);

        void onChargeDone(List<Purchase> items, boolean autoRenew);

        void onPurchased(Purchase purchase);

        void onInProgress(String message);

        void onInventory(Inventory inventory);

        void onNotReady();

        void onSetupReady(IabHelper iabHelper);

        void onQueryFailed();
    }
}
