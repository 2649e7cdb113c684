package com.android.vending.billing;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Play Store's in-app billing service, the one bound with the action
 * "com.android.vending.billing.InAppBillingService.BIND". It answers unpaid: it supports
 * subscriptions, lists the SKU details of a data file (stubs/billing/skus.json), owns no purchases,
 * and its purchase screen (BuyActivity) closes without a purchase. Only addPurchase, which a test
 * calls, gives it a purchase.
 */
public class InAppBillingService extends Service {
    /**
     * The SKU details file: the system property "billing.skus", else this path relative to the
     * working directory, which is the project root when Maven runs the code.
     */
    private static final String SKU_FILE = System.getProperty("billing.skus", "stubs/billing/skus.json");

    // item type -> owned purchases, each as {purchase data, signature}
    private final Map<String, List<String[]>> purchases = new HashMap<String, List<String[]>>();

    private final IInAppBillingService.Stub binder = new IInAppBillingService.Stub() {
        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            boolean supported = apiVersion >= 3 && ("inapp".equals(type) || "subs".equals(type));
            return supported ? 0 : 3;
        }

        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
            Bundle answer = new Bundle();
            ArrayList<String> skus = skusBundle.getStringArrayList("ITEM_ID_LIST");
            if (skus == null) {
                answer.putInt("RESPONSE_CODE", 5);
                return answer;
            }
            ArrayList<String> details = new ArrayList<String>();
            try {
                for (JSONObject sku : readSkus(type)) {
                    if (skus.contains(sku.getString("productId"))) {
                        details.add(sku.toString());
                    }
                }
            } catch (IOException | JSONException e) {
                answer.putInt("RESPONSE_CODE", 6);
                return answer;
            }
            answer.putInt("RESPONSE_CODE", 0);
            answer.putStringArrayList("DETAILS_LIST", details);
            return answer;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
            Bundle answer = new Bundle();
            boolean known = false;
            try {
                for (JSONObject item : readSkus(type)) {
                    known |= sku.equals(item.getString("productId"));
                }
            } catch (IOException | JSONException e) {
                answer.putInt("RESPONSE_CODE", 6);
                return answer;
            }
            if (!known) {
                answer.putInt("RESPONSE_CODE", 4);
                return answer;
            }
            // The purchase screen: the buyer leaves it without paying.
            Intent screen = new Intent(InAppBillingService.this, BuyActivity.class);
            answer.putInt("RESPONSE_CODE", 0);
            answer.putParcelable("BUY_INTENT", PendingIntent.getActivity(InAppBillingService.this, 0, screen,
                    PendingIntent.FLAG_IMMUTABLE));
            return answer;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            ArrayList<String> data = new ArrayList<String>();
            ArrayList<String> signatures = new ArrayList<String>();
            synchronized (purchases) {
                if (purchases.containsKey(type)) {
                    for (String[] purchase : purchases.get(type)) {
                        data.add(purchase[0]);
                        signatures.add(purchase[1]);
                    }
                }
            }
            Bundle answer = new Bundle();
            answer.putInt("RESPONSE_CODE", 0);
            answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
            answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
            return answer;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Makes the service own a purchase of the given item type. Only a test calls this.
     */
    public void addPurchase(String type, String purchaseData, String signature) {
        synchronized (purchases) {
            if (!purchases.containsKey(type)) {
                purchases.put(type, new ArrayList<String[]>());
            }
            purchases.get(type).add(new String[]{purchaseData, signature});
        }
    }

    /**
     * The entries of the SKU details file with the given item type.
     */
    private static List<JSONObject> readSkus(String type) throws IOException, JSONException {
        JSONArray all = new JSONArray(new String(Files.readAllBytes(Paths.get(SKU_FILE)), "UTF-8"));
        List<JSONObject> skus = new ArrayList<JSONObject>();
        for (int i = 0; i < all.length(); i++) {
            if (type.equals(all.getJSONObject(i).getString("type"))) {
                skus.add(all.getJSONObject(i));
            }
        }
        return skus;
    }
}
