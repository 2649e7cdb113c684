/*
 * Builds and keeps, for the whole process, a map from ad placement name to an ordered list of ad
 * objects, read from remote config JSON. The first getInstance call sets up the ad SDKs named in
 * manifest metadata, records the first launch time, sets analytics user properties and then parses
 * the config; each remote config callback parses it again. Parsing layers three sources: a country
 * or general ad_config JSON, a version-specific override, and a per-country id override. It then
 * picks one id per item by mix ratio and fresh-user status. Ad objects are cached by that id
 * across parses, so a refresh reuses them and only updates their settings.
 */
package co.mellevel.lib.ad.config;

import android.content.Context;
import android.os.Looper;
import android.text.TextUtils;

import co.mellevel.lib.ad.base.BaseAd;
import co.mellevel.lib.ad.interstitial.AdmobFullAd;
import co.mellevel.lib.ad.interstitial.ApplovinFullAd;
import co.mellevel.lib.ad.interstitial.FbFullAd;
import co.mellevel.lib.ad.interstitial.HomeFullAd;
import co.mellevel.lib.ad.native_ad.AdmobAdvancedNativeAd;
import co.mellevel.lib.ad.native_ad.AdmobNativeAd;
import co.mellevel.lib.ad.native_ad.CTNativeAd;
import co.mellevel.lib.ad.native_ad.DuNativeAd;
import co.mellevel.lib.ad.native_ad.FbNativeAd;
import co.mellevel.lib.ad.native_ad.HomeNativeAd;
import co.mellevel.lib.ad.native_ad.MopubNativeAd;
import co.mellevel.lib.ad.util.LogUtil;
import co.mellevel.lib.ad.util.Util;
import co.mellevel.lib.stat.ProductTypeManager;
import co.mellevel.lib.stat.StatAgent;
import co.mellevel.lib.stat.config.FirebaseConfigManager;
import co.mellevel.lib.stat.util.StatCommonUtil;

import com.cloudtech.ads.core.CTService;
import com.duapps.ad.base.DuAdNetwork;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.mobvista.msdk.MobVistaSDK;
import com.mobvista.msdk.out.MobVistaSDKFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdConfigManager implements FirebaseConfigManager.OnFirebaseConfigLoadListener {
    private static final String TAG = "AdConfigManager";
    /**
     * Four days in milliseconds: 4 × 24 × 60 × 60 × 1000 = 345,600,000. A user whose first launch
     * is more recent than this counts as fresh.
     */
    private static final long AD_USER_MIN_DAYS_INTERVAL = 4 * 24 * 60 * 60 * 1000L;
    private Context mContext;
    /**
     * Maps placement name to its parsed attributes. Each parse builds a new map and assigns it
     * here whole, so a reference taken earlier from getAdConfigMap keeps the older snapshot after
     * a refresh.
     */
    private HashMap<String, AdPlacementAttr> mAdConfigMap;
    /**
     * Ad objects keyed by the chosen id and kept for the life of the singleton, so a reparse
     * reuses an existing object instead of building a new one; no entry is removed here. The key
     * ignores the ad type, so two items with the same id share one object.
     */
    private HashMap<String, BaseAd> mExistAdMap;
    private static volatile AdConfigManager sInstance;
    private static AtomicBoolean sLock = new AtomicBoolean();
    /**
     * Value from the first getInstance caller. Only a positive value is written to preferences; -1
     * or 0 leaves the stored time in charge.
     */
    private long mFirstLaunchTimeMills = -1;
    private int mDefaultXMLResource;
    /**
     * Drawn once per process in the range 0 to 99, then compared against each item's mix_ratio.
     */
    private int mRandomRatio = 0;
    /**
     * Set to "newUser" or "oldUser" at the start of every parse from isFreshUser. It is public and
     * static, so other code reads it directly.
     */
    public static String newOrOldUser = "newUser";

    private AdConfigManager(Context context, long firstLaunchTimeMills, int defaultXMLResource) {
        mExistAdMap = new HashMap<>();
        mAdConfigMap = new HashMap<>();
        // Only the application context is held, so the singleton keeps no Activity alive.
        mContext = context.getApplicationContext();
        mDefaultXMLResource = defaultXMLResource;
        mFirstLaunchTimeMills = firstLaunchTimeMills;
        init();
    }

    /**
     * Uses double-checked locking on the volatile sInstance. The arguments only count on the call
     * that creates the instance; later calls return that instance and ignore them.
     */
    public static AdConfigManager getInstance(Context context, long firstLaunchTime, int defaultXMLResource) {
        if (sInstance == null) {
            synchronized (sLock) {
                if (sInstance == null) {
                    sInstance = new AdConfigManager(context, firstLaunchTime, defaultXMLResource);
                }
            }
        }
        return sInstance;
    }

    /**
     * Order matters here. The first launch time must be stored before setFirebaseProperty and the
     * config parse, because both work out fresh-user status from the stored value.
     */
    private void init() {
        if (LogUtil.isDebug()) LogUtil.d(TAG, "init()");
        initMobVistaSDK();
        initSlotCTService();
        initFirstLaunchTime();
        setFirebaseProperty();
        initAdDefaultConfig();
    }

    private void initMobVistaSDK() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Looper.prepare gives this worker thread a message queue, so Handlers can be
                // created on it, and Looper.loop below blocks, keeping the thread alive after
                // init. Both metadata values must be non-empty, or the SDK is not initialized.
                Looper.prepare();
                String appId = Util.getMetaData(mContext, "mob_vista_app_id");
                String appKey = Util.getMetaData(mContext, "mob_vista_api_key");
                if (!TextUtils.isEmpty(appId) && !TextUtils.isEmpty(appKey)) {
                    MobVistaSDK sdk = MobVistaSDKFactory.getMobVistaSDK();
                    sdk.init(sdk.getMVConfigurationMap(appId, appKey), AdConfigManager.this.mContext);
                }
                Looper.loop();
            }
        }).start();
    }

    private void initSlotCTService() {
        // Initialized only when the manifest metadata holds a non-empty slot id.
        final String slot = Util.getMetaData(mContext, "ct_native_slot_id");
        if (!TextUtils.isEmpty(slot)) {
            CTService.init(mContext, slot);
        }
    }

    private void initFirstLaunchTime() {
        //first launch time
        AdPreferenceManager preferenceManager = AdPreferenceManager.getInstance(mContext);
        // A positive caller value always overwrites the stored first launch time. Otherwise the
        // current time is stored only when nothing (0) is stored yet, so later launches keep the
        // first one.
        if (mFirstLaunchTimeMills > 0) {
            preferenceManager.putLong(AdPreferenceManager.PREF_FIRST_LAUNCH_TIME, mFirstLaunchTimeMills);
        } else if (preferenceManager.getLong(AdPreferenceManager.PREF_FIRST_LAUNCH_TIME, 0) == 0) {
            preferenceManager.putLong(AdPreferenceManager.PREF_FIRST_LAUNCH_TIME, System.currentTimeMillis());
        }
    }

    private void setFirebaseProperty() {
        // Same four-day test as isFreshUser, run once at startup. A first launch two days ago
        // gives "fresh"; five days ago gives "old".
        boolean isFresh = (System.currentTimeMillis() - getFirstLaunchTime()) < AD_USER_MIN_DAYS_INTERVAL;
        // analytic property
        FirebaseAnalytics.getInstance(mContext).setAnalyticsCollectionEnabled(true);
        FirebaseAnalytics.getInstance(mContext).setUserProperty("ad_user", isFresh ? "fresh" : "old");
        FirebaseAnalytics.getInstance(mContext).setUserProperty("version_code", String.valueOf(StatCommonUtil.getVersionCode(mContext)));
        FirebaseAnalytics.getInstance(mContext).setUserProperty("country", String.valueOf(StatCommonUtil.getSimCountryCode(mContext)));

        // The Snap app type also gets the version code under a second property name without the
        // underscore.
        if (ProductTypeManager.getAppType() == ProductTypeManager.AppType.Snap) {
            FirebaseAnalytics.getInstance(mContext).setUserProperty("versioncode", String.valueOf(StatCommonUtil.getVersionCode(mContext)));
        }
    }

    private void initAdDefaultConfig() {
        // Seeded from the clock, nextInt(100) gives 0 to 99. Because it is drawn once, every parse
        // in this process makes the same mix choice for a given mix_ratio.
        mRandomRatio = new Random(System.currentTimeMillis()).nextInt(100);
        if (LogUtil.isDebug()) LogUtil.d(TAG, "initAdDefaultConfig() mRandomRatio = " + mRandomRatio);
        createDefaultAdConfigs();
    }

    public long getFirstLaunchTime() {
        long firstLaunchTime = AdPreferenceManager.getInstance(mContext).getLong(AdPreferenceManager.PREF_FIRST_LAUNCH_TIME, 0);
        if (LogUtil.isDebug()) LogUtil.d(TAG, "getFirstLaunchTime() firstLaunchTime = " + firstLaunchTime);
        return firstLaunchTime;
    }

    /**
     * @param configJson ad config json
     * @return the keys of its "ad_placement" node
     */
    private ArrayList<String> getAdPlacementNames(JSONObject configJson) {
        return getJsonKeys(configJson.optJSONObject("ad_placement"));
    }

    public HashMap<String, AdPlacementAttr> getAdConfigMap() {
        return mAdConfigMap;
    }

    private void createDefaultAdConfigs() {
        if (LogUtil.isDebug()) LogUtil.d(TAG, "createDefaultAdConfigs()");
        // Gets the config manager with the default XML resource before the first getOnlineJson
        // lookup below.
        FirebaseConfigManager.getInstance(mContext, mDefaultXMLResource);
        // A config for the SIM country comes first; the general ad_config.json is used only when
        // there is none. setDuAdConfig must run after the parse because it reads the new map.
        JSONObject defaultConfig = getCountryAdConfig();
        if (defaultConfig == null) {
            defaultConfig = FirebaseConfigManager.getOnlineJson("ad_config.json");
        }

        if (LogUtil.isDebug()) LogUtil.d(TAG, "createDefaultAdConfigs() defaultConfig =" + defaultConfig);

        parseAdPlacementAttrs(defaultConfig);
        setDuAdConfig();
    }

    /**
     * Re-reads the ad config (country config first, then ad_config.json) and rebuilds the placements.
     */
    private void updateAdConfigs() {
        if (LogUtil.isDebug()) LogUtil.d(TAG, "updateAdConfigs()");

        JSONObject adConfigs = getCountryAdConfig();
        if (adConfigs == null) {
            adConfigs = FirebaseConfigManager.getOnlineJson("ad_config.json");
        }

        if (LogUtil.isDebug()) LogUtil.d(TAG, "updateAdConfigs() adConfigs =" + adConfigs);

        parseAdPlacementAttrs(adConfigs);
        setDuAdConfig();
    }

    private JSONObject getCountryAdConfig() {
        String countryCode = StatCommonUtil.getSimCountryCode(mContext);
        if (!TextUtils.isEmpty(countryCode)) {
            StringBuilder builder = new StringBuilder();
            // For country code "us" the key is "ad_config_us.json". An empty code or a missing
            // remote value returns null.
            builder.append("ad_config").append("_").append(countryCode).append(".json");
            String firebaseKey = builder.toString();
            JSONObject configJson = FirebaseConfigManager.getOnlineJson(firebaseKey);
            if (configJson != null) {
                return configJson;
            }
        }
        return null;
    }

    private void parseAdPlacementAttrs(JSONObject adsJson) {
        if (LogUtil.isDebug()) LogUtil.d(TAG, "parseAdPlacementAttrs()");
        if (LogUtil.isDebug()) LogUtil.d(TAG, "parseAdPlacementAttrs() adsConfigJson = " + adsJson);
        // Updates the public fresh/old flag before any ids are chosen.
        resetFreshUserType();
        HashMap<String, AdPlacementAttr> adPlacementAttrMap = new HashMap<>();
        // Null input records an event and leaves an empty map, so every placement disappears. A
        // missing ad_placement or id_config node also empties the map, but without the event.
        if (adsJson == null) {
            StatAgent.onEvent(mContext, "sdk101_remote_config_json_empty");
            mAdConfigMap = adPlacementAttrMap;
            return;
        }

        JSONObject placementJson = adsJson.optJSONObject("ad_placement");
        JSONObject configJson = adsJson.optJSONObject("id_config");
        if (placementJson == null || configJson == null) {
            mAdConfigMap = adPlacementAttrMap;
            return;
        }

        JSONObject adConfigVersion = null;
        JSONObject adPlacementVersion = null;
        JSONObject adIdConfigVersion = null;
        String placementName;

        // Version-specific override: version name 2.3.1 reads "ad_config_2_3_1.json". When
        // present, its ad_placement and id_config nodes replace the base ones for each placement
        // below.
        String adVersionKey = getAdPlacementConfigVersionKey(mContext);
        if (LogUtil.isDebug()) LogUtil.d(TAG, "adVersionKey: " + adVersionKey);
        adConfigVersion = FirebaseConfigManager.getOnlineJson(adVersionKey);
        if (adConfigVersion != null) {
            adPlacementVersion = adConfigVersion.optJSONObject("ad_placement");
            adIdConfigVersion = adConfigVersion.optJSONObject("id_config");
        }

        JSONObject placementCountryJson = null;
        JSONObject configCountryJson = null;
        String countryCode = StatCommonUtil.getSimCountryCode(mContext);
        if (!TextUtils.isEmpty(countryCode)) {
            // Per-country item overrides. This remote JSON is keyed by country code, then by
            // placement name, then by item name.
            placementCountryJson = FirebaseConfigManager.getOnlineJson("ad_id_country_config");
            if (placementCountryJson != null) configCountryJson = placementCountryJson.optJSONObject(countryCode);
        }

        if (LogUtil.isDebug()) LogUtil.d(TAG, "adConfigVersion: " + adConfigVersion);
        if (LogUtil.isDebug()) LogUtil.d(TAG, "adPlacementVersion: " + adPlacementVersion);
        if (LogUtil.isDebug()) LogUtil.d(TAG, "adIdConfigVersion: " + adIdConfigVersion);

        // Placement names come only from the base config, so a placement present only in the
        // version override is never read.
        ArrayList<String> placementNames = getAdPlacementNames(adsJson);
        for (String name : placementNames) {
            placementName = name;
            LogUtil.d(TAG, "placementName: " + name);
            boolean contains = false;
            // A placement found in the version override is used instead of the base one. Its items
            // then look up ids in the version id_config when that node exists, and fall back to
            // the base id_config otherwise.
            if (adPlacementVersion != null && adPlacementVersion.optJSONObject(placementName) != null) {
                contains = true;
            }
            JSONObject placementJsonObj = contains ? adPlacementVersion.optJSONObject(placementName) : placementJson.optJSONObject(name);
            if (LogUtil.isDebug()) LogUtil.d(TAG, "placementName: " + placementName + " \uff0fplacementJsonObj: " + placementJsonObj);
            if (placementJsonObj == null) continue;

            ArrayList<BaseAd> ads = new ArrayList<>();
            AdPlacementAttr placementAttr = new AdPlacementAttr();
            placementAttr.setPlacementName(placementName);
            // enable defaults to true when absent; return_delay_mills defaults to 0.
            placementAttr.setEnable(placementJsonObj.optBoolean("enable", true));
            placementAttr.setReturnDelayMills(placementJsonObj.optInt("return_delay_mills"));
            if (LogUtil.isDebug())
                LogUtil.d(TAG, "placementName: " + placementName + " \uff0freturn delay: " + placementAttr.getReturnDelayMills());
            JSONObject placementCountryJsonObj = configCountryJson == null ? null : configCountryJson.optJSONObject(placementName);
            // A JSONException, such as from getString on a non-string element, drops only the
            // current placement. It is left out of the map and parsing continues with the next
            // one.
            try {
                JSONArray jsonArray = placementJsonObj.optJSONArray("config");
                boolean autoReload = placementJsonObj.optBoolean("auto_reload", false);
                // A placement with a missing or empty config array is not added to the map, so
                // callers see no entry for it.
                if (jsonArray != null && jsonArray.length() != 0) {
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject configJsonObj;
                        String adItemName = jsonArray.getString(i);
                        if (adIdConfigVersion != null && contains) {
                            configJsonObj = adIdConfigVersion.optJSONObject(adItemName);
                        } else {
                            configJsonObj = configJson.optJSONObject(adItemName);
                        }

                        // a country specific item overrides the default one when present
                        JSONObject countryConfigJsonObj = placementCountryJsonObj == null ? null : placementCountryJsonObj.optJSONObject(adItemName);
                        if (countryConfigJsonObj != null) configJsonObj = countryConfigJsonObj;
                        if (LogUtil.isDebug())
                            LogUtil.d(TAG, "ad_item configName: " + adItemName + " configJsonObj: " + configJsonObj);
                        // An item with no id config in any source is skipped; the placement still
                        // gets the items that did resolve.
                        if (configJsonObj == null) continue;
                        String type = configJsonObj.optString("type");
                        String id = configJsonObj.optString("id");
                        String freshId = configJsonObj.optString("fresh_id");
                        // width and height default to 300; cache_minute and cache_show_times
                        // default to 0.
                        int adWidth = configJsonObj.optInt("width", 300);
                        int adHeight = configJsonObj.optInt("height", 300);
                        int cacheMinute = configJsonObj.optInt("cache_minute");
                        int cacheShowTimes = configJsonObj.optInt("cache_show_times");
                        if (LogUtil.isDebug())
                            LogUtil.d(TAG, "ad_item cacheMinute: " + cacheMinute + " cacheShowTimes: " + cacheShowTimes);

                        String mixId = configJsonObj.optString("mix_id");
                        String mixFreshId = configJsonObj.optString("mix_fresh_id");
                        int mixRatio = configJsonObj.optInt("mix_ratio", 0);
                        // mix_ratio is a percentage of installs. With mix_ratio 30, processes that
                        // drew 0 to 29 use mix_id and those that drew 30 to 99 use id. An empty
                        // mix_id turns mixing off.
                        boolean useMix = mRandomRatio < mixRatio && !TextUtils.isEmpty(mixId);
                        String selectedId = useMix ? mixId : id;
                        // When mixing, the fresh id falls back to mix_id if mix_fresh_id is empty.
                        String selectedFreshId = useMix ? (TextUtils.isEmpty(mixFreshId) ? mixId : mixFreshId) : freshId;
                        // A fresh user with a non-empty fresh id gets that id; everyone else gets
                        // the regular id. Example: drawn value 25, mix_ratio 30, mix_id "B", empty
                        // mix_fresh_id and a fresh user give finalId "B". An old user who drew 50
                        // gets id.
                        String finalId = (isFreshUser() && !TextUtils.isEmpty(selectedFreshId)) ? selectedFreshId : selectedId;

                        // The lookup uses the id only, so an object cached for this id is reused
                        // whatever type it was built as.
                        BaseAd cached_ad = mExistAdMap.get(finalId);
                        if (LogUtil.isDebug()) LogUtil.d(TAG, "placementName: " + placementName + "/ id: " + finalId + "/ cached_ad:" + cached_ad);

                        // optString gives an empty string for a missing type, which matches no
                        // case. Each known type builds its ad once and caches it. "native_mv" and
                        // unknown types build nothing, so the item is dropped unless an object for
                        // the same id is already cached.
                        switch (type) {
                            case "native_admob":
                                if (cached_ad == null) {
                                    cached_ad = new AdmobNativeAd(mContext, finalId, adWidth, adHeight);
                                    mExistAdMap.put(finalId, cached_ad);
                                }
                                break;

                            case "native_advanced_admob":
                                if (cached_ad == null) {
                                    cached_ad = new AdmobAdvancedNativeAd(mContext, finalId);
                                    mExistAdMap.put(finalId, cached_ad);
                                }
                                break;

                            case "native_mopub":
                                if (cached_ad == null) {
                                    cached_ad = new MopubNativeAd(mContext, finalId);
                                    mExistAdMap.put(finalId, cached_ad);
                                }
                                break;

                            case "native_fb":
                                if (cached_ad == null) {
                                    cached_ad = new FbNativeAd(mContext, finalId);
                                    mExistAdMap.put(finalId, cached_ad);
                                }
                                break;

                            case "native_mv":
                                break;

                            case "native_du":
                                if (cached_ad == null) {
                                    try {
                                        // DuNativeAd takes a numeric id. The item's fbids array is
                                        // attached so that setDuAdConfig can read it later.
                                        cached_ad = new DuNativeAd(mContext, Integer.valueOf(finalId));
                                    } catch (NumberFormatException e) {
                                        // A missing or non-numeric id names no DU placement: the item is left out.
                                        break;
                                    }
                                    ((DuNativeAd) cached_ad).setFbidArray(configJsonObj.optJSONArray("fbids"));
                                    mExistAdMap.put(finalId, cached_ad);
                                }
                                break;

                            case "native_ct":
                                if (cached_ad == null) {
                                    cached_ad = new CTNativeAd(mContext, finalId);
                                    mExistAdMap.put(finalId, cached_ad);
                                }
                                break;
                            case "native_home":
                                if (cached_ad == null) {
                                    cached_ad = new HomeNativeAd(mContext, finalId);
                                    mExistAdMap.put(finalId, cached_ad);
                                }
                                break;
                            case "full_admob":
                                if (cached_ad == null) {
                                    cached_ad = new AdmobFullAd(mContext, finalId);
                                    mExistAdMap.put(finalId, cached_ad);
                                }
                                break;
                            case "full_fb":
                                if (cached_ad == null) {
                                    cached_ad = new FbFullAd(mContext, finalId);
                                    mExistAdMap.put(finalId, cached_ad);
                                }
                                break;
                            case "full_applovin":
                                if (cached_ad == null) {
                                    cached_ad = new ApplovinFullAd(mContext, finalId);
                                    mExistAdMap.put(finalId, cached_ad);
                                }
                                break;
                            case "full_home":
                                if (cached_ad == null) {
                                    cached_ad = new HomeFullAd(mContext, finalId);
                                    mExistAdMap.put(finalId, cached_ad);
                                }
                                break;
                        }

                        // Settings are written onto the shared cached object. When one id appears
                        // in several items or placements, the values from the last one processed
                        // stay.
                        if (cached_ad != null) {
                            cached_ad.setPlacementName(placementName);
                            cached_ad.setCachePeriodInMinute(cacheMinute);
                            cached_ad.setMaxCacheShowTimes(cacheShowTimes);
                            cached_ad.setAutoReload(autoReload);
                            cached_ad.setAdType(type);
                            if (LogUtil.isDebug()) cached_ad.toString();
                            ads.add(cached_ad);
                        }
                    }

                    // Reached only for a non-empty config array, but the list can still be empty
                    // if no item resolved.
                    placementAttr.setAds(ads);
                    adPlacementAttrMap.put(placementName, placementAttr);
                }

            } catch (JSONException e) {
                e.printStackTrace();
                StatAgent.onEvent(mContext, "sdk100_ad_config_json_exception");
            }
        }

        // The whole map is swapped only after every placement has been parsed.
        mAdConfigMap = adPlacementAttrMap;
    }

    /**
     * Initializes DuAdNetwork with the pids and fbids of all configured DuNativeAd items.
     */
    private void setDuAdConfig() {
        if (LogUtil.isDebug()) LogUtil.d(TAG, "setDuAdConfig() mAdConfigMap size = " + mAdConfigMap.size());
        if (mAdConfigMap == null || mAdConfigMap.size() == 0) return;
        JSONObject duJson = new JSONObject();
        JSONArray jsonDuArray = new JSONArray();
        // Placement names are set again from each attr. For an object listed under several
        // placements, the name kept is from whichever placement HashMap iteration reaches last.
        for (AdPlacementAttr attr : mAdConfigMap.values()) {
            for (BaseAd baseAd : attr.getAds()) {
                baseAd.setPlacementName(attr.getPlacementName());
                // Builds {"native":[{"pid":id,"fbids":[...]}, ...]} with one entry per DuNativeAd
                // occurrence. A failure on one item records an event and skips it.
                if (baseAd instanceof DuNativeAd) {
                    try {
                        JSONObject json = new JSONObject();
                        json.put("pid", baseAd.getAdId());
                        json.put("fbids", ((DuNativeAd) baseAd).getFbidArray());
                        if (LogUtil.isDebug()) LogUtil.d(TAG, "setDuAdConfig() json = " + json);
                        jsonDuArray.put(json);
                    } catch (Exception e) {
                        StatAgent.onEvent(mContext, "sdk100_du_json_exception");
                    }
                }
            }
        }

        // DuAdNetwork is initialized only when at least one DuNativeAd item exists, and again on
        // every parse that finds one.
        if (jsonDuArray.length() > 0) {
            if (LogUtil.isDebug()) LogUtil.d(TAG, "setDuAdConfig() jsonDuArray size = " + jsonDuArray.length());
            try {
                duJson.put("native", jsonDuArray);
                DuAdNetwork.init(mContext.getApplicationContext(), duJson.toString());
            } catch (JSONException e) {
                StatAgent.onEvent(mContext, "sdk100_du_json_exception");
            }
        }
    }

    private boolean isFreshUser() {
        boolean isFresh;
        // A missing stored time reads as 0, which makes the difference far larger than four days,
        // so the user counts as old.
        long firstLaunchTime = AdPreferenceManager.getInstance(mContext).getLong(AdPreferenceManager.PREF_FIRST_LAUNCH_TIME, 0);
        isFresh = (System.currentTimeMillis() - firstLaunchTime) < AD_USER_MIN_DAYS_INTERVAL;
        if (LogUtil.isDebug()) LogUtil.d(TAG, "isFreshUser() isFreshUser =" + isFresh);
        return isFresh;
    }

    // isFreshUser() depends on the current time, so it is re-evaluated on every parse
    private void resetFreshUserType() {
        newOrOldUser = isFreshUser() ? "newUser" : "oldUser";
    }

    private String getAdPlacementConfigVersionKey(Context context) {
        String configKey = "ad_config_";
        String versionName = Util.getVersionName(context);
        configKey += versionName.replace('.', '_') + ".json";
        return configKey;
    }

    private ArrayList<String> getJsonKeys(JSONObject jsonObject) {
        ArrayList<String> keys = new ArrayList<>();
        // A null object gives an empty list, so a config without ad_placement produces no
        // placements.
        if (jsonObject != null) {
            Iterator iterator = jsonObject.keys();
            while (iterator.hasNext()) {
                keys.add((String) iterator.next());
            }
        }
        return keys;
    }

    @Override
    public void onSuccess() {
        if (LogUtil.isDebug()) LogUtil.d(TAG, "firebase refresh onSuccess()");
        // Rebuilds the placements from the current remote values.
        updateAdConfigs();
    }

    @Override
    public void onFailure() {
        if (LogUtil.isDebug()) LogUtil.d(TAG, "firebase refresh onFailure()");
        // A failed refresh takes the same path, so the map is rebuilt from whatever getOnlineJson
        // returns.
        updateAdConfigs();
    }
}
