/*
 * Static helpers that build JSON bodies from the shared VpnData.user and post them through
 * HttpsClient to URLs from ApiUrls. The purchase and bonus calls write the server's answer back
 * into that shared user (VIP info, real id, remaining bytes and time), and verifyPurchase also
 * saves it. The app list reply is parsed into VpnConfig.builtinApps by importAppList. fetchAppList
 * and both requestBonus overloads catch every error and return null, while verifyPurchase and
 * importAppList let their exceptions reach the caller.
 */
package com.velvovia.vpn.api;

import android.content.Context;
import android.util.Log;

import co.mellevel.lib.VpnAgent;
import co.mellevel.lib.ad.util.LogUtil;
import co.mellevel.lib.model.VipInfo;
import co.mellevel.lib.model.VpnServer;
import co.mellevel.lib.model.VpnUser;
import co.mellevel.lib.net.HttpsClient;
import co.mellevel.lib.utils.VpnData;
import co.mellevel.lib.utils.VpnUtils;

import com.google.gson.Gson;
import com.velvovia.vpn.app.AppContext;
import com.velvovia.vpn.apps.AppItem;
import com.velvovia.vpn.apps.VpnBonus;
import com.velvovia.vpn.apps.VpnConfig;
import com.velvovia.vpn.subscription.Purchase;
import com.velvovia.vpn.util.AppUtils;
import com.velvovia.vpn.util.LogUtils;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiClient {
    public static final String TAG = ApiClient.class.getSimpleName();

    /**
     * Sends the purchase, the device state and the VPN state to the BUY endpoint, parses the reply
     * as VipInfo and stores it on the current user, then saves the user. It returns true once that
     * is done; a failed post or parse throws instead.
     */
    public static boolean verifyPurchase(Purchase itemPurchased) throws JSONException, IOException, URISyntaxException {
        String sku = itemPurchased.getProductId();
        JSONObject obj = new JSONObject();
        VpnUser user = VpnData.user;
        Context c = AppContext.getInstance();
        // With no loaded user the request still goes out, only without the identity fields.
        if (user != null) {
            obj.put("uid", user.mVpnId);
            obj.put("token", user.userToken);
            obj.put("user_id", user.mRealId);
            obj.put("google_account", VpnUtils.getGoogleAccount(c));
        }

        // Maps the product id to the server's service type; any id not listed here is sent as type
        // 2.
        switch (sku) {
            case "vip_1_month":
                obj.put("service_type", 1);
                break;
            case "vip_12_months":
                obj.put("service_type", 3);
                break;
            case "vpn_sub_1month_trial":
                obj.put("service_type", 100007);
                break;
            case "vpn_sub_1month_trial_3":
                obj.put("service_type", 100003);
                break;
            default:
                obj.put("service_type", 2);
        }

        obj.put("itemType", itemPurchased.getItemType());
        obj.put("orderId", itemPurchased.getOrderId());
        obj.put("packageName", itemPurchased.getPackageName());
        obj.put("productId", sku);
        obj.put("purchaseTime", itemPurchased.getPurchaseTime());
        obj.put("purchaseState", itemPurchased.getPurchaseState());
        obj.put("developerPayload", itemPurchased.getDeveloperPayload());
        obj.put("purchaseToken", itemPurchased.getPurchaseToken());
        obj.put("data_signature", itemPurchased.getDataSignature());
        obj.put("app_version", AppUtils.getAppVersionName(c));
        obj.put("gms_version", AppUtils.getPackageVersionName(c, "com.google.android.gms"));
        obj.put("sys_version", AppUtils.getOsVersion());
        // The root state, like the VPN flag below, is sent as the string "true" or "false", not as
        // a JSON boolean.
        obj.put("isRoot", String.valueOf(AppUtils.isDeviceRooted()));
        obj.put("country", AppUtils.getCountryCodeOrUnknown(c));

        VpnAgent agent = VpnAgent.getInstance();
        boolean vpnConnected = agent.isConnected();
        obj.put("vpn_connected", String.valueOf(vpnConnected));
        // vpn_country is sent only while connected and when a current server is known.
        if (vpnConnected) {
            VpnServer server = agent.getCurrentServer();
            if (server != null) {
                obj.put("vpn_country", server.country);
            }
        }

        if (LogUtils.isEnabled()) {
            LogUtils.logDebug("viphttp", "product_id =" + sku);
            LogUtils.logDebug("viphttp", "url = " + ApiUrls.getUrl(ApiUrls.Endpoint.BUY));
        }

        boolean success = false;
        String vipInfoJson = HttpsClient.getInstance().post(ApiUrls.getUrl(ApiUrls.Endpoint.BUY), obj);

        if (LogUtil.isDebug()) {
            Log.d("vipinfo", "buy response: " + vipInfoJson);
        }

        Gson gson = new Gson();
        VipInfo vipInfo = gson.fromJson(vipInfoJson, VipInfo.class);
        // The server's user id is adopted only when the local real id is still 0, so an existing
        // id is never overwritten.
        if (vipInfo != null && VpnData.user.mRealId == 0 && vipInfo.getUserId() > 0) {
            VpnData.user.mRealId = vipInfo.getUserId();
        }
        if (VpnData.user != null) {
            VpnData.user.setVipInfo(vipInfo);
        }
        VpnUtils.saveUser(c, VpnData.user);

        success = true;
        if (LogUtil.isDebug()) {
            Log.d("vipinfo", "vipInfo: " + vipInfo.toString());
        }

        return success;
    }

    // The sku is expected as "<prefix>_<amount>_day...", the amount is granted as trial
    public static boolean grantTimedTrial(String sku) throws IOException, JSONException, URISyntaxException {
        boolean success = false;
        // For "trial_3_days" the split gives ["trial", "3", "days"]; the third part starts with
        // "day", so 3 is sent as the amount. A sku with fewer than three parts, or a third part
        // not starting with "day", grants nothing and returns false.
        String[] params = sku.split("_");
        if (params.length >= 3 && params[2].startsWith("day")) {
            VpnBonus result = requestBonus("trial_vip",
                    AppContext.getInstance().getPackageName(), null, Integer.valueOf(params[1]));
            if (result != null) {
                success = true;
            }
        }

        return success;
    }

    /**
     * Posts the user's credentials to APP_LIST and returns the raw reply as JSON; user_id is sent
     * only once a real id above 0 exists. It returns null with no user or on any failure,
     * including a reply that is not a JSON object.
     */
    public static JSONObject fetchAppList() {
        if (VpnData.user == null) {
            return null;
        }

        JSONObject ret = null;
        try {
            JSONObject obj = new JSONObject();
            obj.put("uid", VpnData.user.mVpnId);
            obj.put("token", VpnData.user.userToken);
            if (VpnData.user.mRealId > 0) {
                obj.put("user_id", VpnData.user.mRealId);
            }
            String res = HttpsClient.getInstance().post(ApiUrls.getUrl(ApiUrls.Endpoint.APP_LIST), obj);
            ret = new JSONObject(res);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * Turns each entry of "apps" into an AppItem, checks whether that package is installed on this
     * device, then replaces the whole of VpnConfig.builtinApps and returns the new count. A
     * missing required field throws before the list is cleared, so the old list stays as it was.
     */
    public static int importAppList(Context ctx, JSONObject json) throws JSONException {
        JSONArray list = json.getJSONArray("apps");
        List<AppItem> appList = new ArrayList<>();
        for (int i = 0; i < list.length(); i++) {
            JSONObject obj = list.getJSONObject(i);
            AppItem item = new AppItem();
            item.packageName = obj.getString("package_name");
            item.appName = obj.getString("app_name");
            item.iconUrl = obj.getString("icon");
            item.downloadUrl = obj.getString("url");
            item.installed = AppUtils.isPackageInstalled(ctx, item.packageName);
            // An entry without sort_rank gets rank 0.
            if (obj.has("sort_rank")) {
                item.sortRank = obj.getInt("sort_rank");
            } else {
                item.sortRank = 0;
            }
            appList.add(item);
        }

        VpnConfig.builtinApps.clear();
        VpnConfig.builtinApps.addAll(appList);

        return appList.size();
    }

    /**
     * Posts credentials, the action and the source package to BONUS, then copies every params
     * entry over the body, so a key such as "action" in params replaces the value set above. The
     * reply's remaining bytes and time are written into the shared user before the bonus is built;
     * null means no user or any failure.
     */
    static VpnBonus requestBonus(String action, String from, Map<String, Object> params) {
        if (VpnData.user == null) {
            return null;
        }

        VpnBonus ret = null;
        try {
            JSONObject obj = new JSONObject();
            obj.put("uid", VpnData.user.mVpnId);
            obj.put("token", VpnData.user.userToken);
            obj.put("user_id", VpnData.user.mRealId);
            obj.put("action", action);
            obj.put("package_name", from);
            if (params != null) {
                for (String key : params.keySet()) {
                    obj.put(key, params.get(key));
                }
            }

            String res = HttpsClient.getInstance().post(ApiUrls.getUrl(ApiUrls.Endpoint.BONUS), obj);
            JSONObject json = new JSONObject(res);
            VpnData.user.updateRemain(json.getLong("remain_bytes"), json.getLong("remain_time"));
            ret = new VpnBonus(json.getLong("bonus_bytes"), json.getLong("bonus_time"));
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * Same as the overload above but also sends amount; params are still applied last and can
     * replace it.
     */
    static VpnBonus requestBonus (String action, String from, Map<String, Object> params, int amount) {
        if (VpnData.user == null) {
            return null;
        }

        VpnBonus ret = null;
        try {
            JSONObject obj = new JSONObject();
            obj.put("uid", VpnData.user.mVpnId);
            obj.put("token", VpnData.user.userToken);
            obj.put("user_id", VpnData.user.mRealId);
            obj.put("amount", amount);
            obj.put("action", action);
            obj.put("package_name", from);
            if (params != null) {
                for (String key : params.keySet()) {
                    obj.put(key, params.get(key));
                }
            }

            String res = HttpsClient.getInstance().post(ApiUrls.getUrl(ApiUrls.Endpoint.BONUS), obj);
            JSONObject json = new JSONObject(res);
            VpnData.user.updateRemain(json.getLong("remain_bytes"), json.getLong("remain_time"));
            ret = new VpnBonus(json.getLong("bonus_bytes"), json.getLong("bonus_time"));
        } catch (Throwable e) {
            e.printStackTrace();

        }

        return ret;
    }
}
