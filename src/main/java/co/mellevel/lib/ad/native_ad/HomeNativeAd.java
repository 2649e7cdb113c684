/*
 * Serves a self-promotion native ad whose entries come from the remote "home_ad_config.json"
 * rather than from an ad network. load hands the work to a single-thread executor. That task
 * filters the placement's entries, picks one by weighted random draw or as the daily promoted app,
 * and copies its fields. It then posts image loading to the main thread, and the listener gets
 * onLoaded once every image the entry names is decoded. Registering a view reports an impression
 * and raises a per-content show count in "ad.prefs", which later loads use to skip entries that
 * reached showTimesLimit in the current 24-hour window. Clicks open the installed app, a store
 * page or a URL, then report the click.
 */
package co.mellevel.lib.ad.native_ad;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import co.mellevel.lib.ad.AdSdkManager;
import co.mellevel.lib.ad.base.AdListenerAdapter;
import co.mellevel.lib.ad.base.BaseAd;
import co.mellevel.lib.ad.base.BaseAdListener;
import co.mellevel.lib.ad.interstitial.HomeFullAd;
import co.mellevel.lib.ad.util.LogUtil;
import co.mellevel.lib.ad.util.Util;
import co.mellevel.lib.stat.StatAgent;
import co.mellevel.lib.stat.config.FirebaseConfigManager;
import co.mellevel.lib.stat.config.StatPreferenceManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeNativeAd extends BaseNativeAd {
    private static final String TAG = "HomeNativeAd";
    private static final String PIC_DIR = "/pic/";
    /**
     * Length of the show-count window. Per-content_id show counts in "ad.prefs" are wiped by
     * loadAd, or by the next show, once this long has passed since "pref_home_ad_show_time".
     */
    private static final long HOME_AD_TIME_INTERVAL_LIMIT = 24 * DateUtils.HOUR_IN_MILLIS;
    /**
     * Bound to the main looper; image loading, listener callbacks and the delayed executor
     * shutdown all run through it.
     */
    private Handler mHandler;
    private String adId;
    private View adView;
    /**
     * content_id of the entry chosen last. init leaves it set, so the next load can skip that same
     * entry.
     */
    private String contentId;
    private String pkgName;
    private String adClickUrl;
    private String iconImageName;
    private String bigImageName;
    /**
     * Text shown as the download count: "0" after init, or "1M" when a loaded entry has no
     * "download" key.
     */
    public String download = "0";
    /**
     * The entry's "layout_type", or -1 when absent; it is added to show and click stats only for
     * HomeFullAd.
     */
    public int layoutType;
    /**
     * An entry whose show count in the current window has reached this value is skipped by loadAd.
     */
    private int showTimesLimit = 2;
    /**
     * Written on the executor thread and read from other threads, hence volatile.
     */
    private volatile boolean loading = false;
    private volatile boolean loaded = false;
    /**
     * Created lazily by loadAd and shut down by shutdownExecutorRunnable; both touch it only while
     * holding executorLock.
     */
    private ExecutorService executorService;
    private final Object executorLock = new Object();
    /**
     * Taken from the entry's "use_track_url". For an uninstalled package, true opens adClickUrl
     * through Util.viewTrackedApp and false opens the package through Util.viewApp.
     */
    private boolean mUseTrackUrl = true;
    /**
     * Delay before onLoaded reaches the listener. Zero or negative, including the default -1,
     * delivers it at once.
     */
    private long mHomeAdReturnDelayMills = -1;


    public void setHomeAdReturnDelayMills(long millis) {
        mHomeAdReturnDelayMills = millis;
    }

    public long getHomeAdReturnDelayMills() {
        return mHomeAdReturnDelayMills;
    }

    /**
     * Posted 10 seconds after each loadAd task and cancelled when the next task starts, so
     * back-to-back loads reuse one thread and an idle one is released.
     */
    private Runnable shutdownExecutorRunnable = new Runnable() {
        @Override
        public void run() {
            synchronized (executorLock) {
                if (executorService != null && !executorService.isShutdown()) {
                    executorService.shutdown();
                    executorService = null;
                }
            }
        }
    };

    /**
     * Gives adView the click listener directly and its descendants on their first touch, then
     * counts one impression. Each call counts again, so registering twice adds two shows.
     */
    @Override
    public void registerViewForInteraction(View homeAdView) {
        this.adView = homeAdView;
        this.adView.setOnClickListener(adViewClickListener);
        registerAdViewClick(adView);
        reportImpressionStat();
    }

    /**
     * 为adView内的指定视图注册点击
     *
     * @param adView adView
     * @param homeAdClickViews 在adView内，希望响应点击响应的视图
     */
    @Override
    public void registerViewForInteraction(View adView, List<View> homeAdClickViews) {
        // Here adView itself gets no direct click listener. Only the listed views and their
        // descendants respond, and a listed view equal to adView is skipped by
        // registerAdViewClick.
        this.adView = adView;
        for (View view : homeAdClickViews) {
            registerAdViewClick(view);
        }
        reportImpressionStat();
    }

    /**
     * Example with no stored time: now minus 0 exceeds 24 hours, so ad.prefs is cleared, the
     * window starts now and the count becomes 1. A second show within 24 hours writes 2, which
     * reaches showTimesLimit and keeps that content out of later loads until the window ends.
     */
    private void reportImpressionStat() {
        onAdDisplayedStat(this);

        Map<String, String> props = new HashMap<>();
        props.put("placement", getPlacementName());
        props.put("content_id", contentId);
        props.put("stat", getPlacementName() + "/" + contentId);
        if (this instanceof HomeFullAd && layoutType != -1)
            props.put("layout_type", String.valueOf(layoutType));
        StatAgent.onEvent(context, "sdk1012_home_app_show", props);

        if (!TextUtils.isEmpty(contentId)) {
            SharedPreferences pres = context.getSharedPreferences("ad.prefs", Context.MODE_PRIVATE);
            long last_show_time = pres.getLong("pref_home_ad_show_time", 0);
            int nowShowTimes = pres.getInt(contentId, 0) + 1;

            // When the window has ended, its counts are cleared as loadAd would, and a new window
            // starts with this show.
            if (System.currentTimeMillis() - last_show_time > HOME_AD_TIME_INTERVAL_LIMIT) {
                // clear() also drops every other content's count, not only this one's.
                pres.edit().clear().putLong("pref_home_ad_show_time", System.currentTimeMillis())
                        .putInt(contentId, 1).apply();
            } else {
                pres.edit().putInt(contentId, nowShowTimes).apply();
            }
        }
    }

    @Override
    public boolean show() {
        return false;
    }

    /**
     * Resets the per-entry state before a pick. contentId, adId, adListener, adView and the return
     * delay are kept; keeping contentId lets loadAd avoid repeating the entry just loaded.
     */
    private void init() {
        resetImageState();
        this.pkgName = null;
        this.iconImageName = null;
        this.bigImageName = null;
        this.adDescription = null;
        this.iconBitmap = null;
        this.imageBitmap = null;
        this.iconUrl = null;
        this.imageUrl = null;
        this.callAction = null;
        this.adClickUrl = null;
        this.loading = false;
        this.loaded = false;
        this.adTitle = null;
        this.iconBitmapReadyListener = null;
        this.imageBitmapReadyListener = null;
        this.rating = 0;
        this.download = "0";
        this.layoutType = -1;
        this.showTimesLimit = 2;
        this.mUseTrackUrl = true;
    }

    public HomeNativeAd(Context context, String adId) {
        this.context = context;
        this.adId = adId;
        // Posted work therefore runs on the UI thread whatever thread constructs the ad.
        mHandler = new Handler(context.getMainLooper());
        init();
    }

    /**
     * Picks the click action in this order: launch the installed app; for an uninstalled package,
     * store the click time under pkgName and the content id under pkgName + "_id", then open the
     * tracked URL or the store page; with no package, view adClickUrl. When pkgName and adClickUrl
     * are both empty, the click does nothing and reports nothing.
     */
    private View.OnClickListener adViewClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!TextUtils.isEmpty(pkgName) || !TextUtils.isEmpty(adClickUrl)) {
                if (!TextUtils.isEmpty(pkgName) && Util.isAppInstalled(context, pkgName)) {
                    Intent intent = context.getPackageManager().getLaunchIntentForPackage(pkgName);
                    // getLaunchIntentForPackage gives null for a package with no launcher
                    // activity; the click is still reported in that case.
                    if (intent != null) {
                        // NEW_TASK is required because context need not be an Activity.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                    }
                } else {
                    if (!TextUtils.isEmpty(pkgName)) {
                        Util.getPres(context).edit()
                                .putLong(pkgName, System.currentTimeMillis())
                                .putString(pkgName + "_id", contentId).apply();
                        if (mUseTrackUrl) {
                            Util.viewTrackedApp(context, adClickUrl);
                        } else {
                            Util.viewApp(context, pkgName);
                        }
                    } else {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(adClickUrl));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                    }
                }
                onClickStat(HomeNativeAd.this);

                Map<String, String> props = new HashMap<>();
                props.put("placement", getPlacementName());
                props.put("content_id", contentId);
                props.put("stat", getPlacementName() + "/" + contentId);
                if (HomeNativeAd.this instanceof HomeFullAd && layoutType != -1)
                    props.put("layout_type", String.valueOf(layoutType));
                StatAgent.onEvent(context, "sdk1012_home_app_click", props);

                if (adListener != null) {
                    adListener.onClick();
                }
            }
        }
    };

    /**
     * Walks the view tree depth first. Every descendant other than adView gets a touch listener
     * that installs the click listener on its first ACTION_DOWN. Returning false lets the view's
     * own touch handling still run for that event.
     */
    private void registerAdViewClick(View view) {
        if (view instanceof ViewGroup) {
            int childCount = ((ViewGroup) view).getChildCount();
            for (int i = 0; i < childCount; i++) {
                registerAdViewClick(((ViewGroup) view).getChildAt(i));
            }
        }
        if (view != adView) {
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            v.setOnClickListener(adViewClickListener);
                            break;
                    }
                    return false;
                }
            });
        }
    }

    /**
     * Mirrors registerAdViewClick: descendants get a no-op touch listener in place of the
     * installing one and lose their click listener. adView's own listener is cleared by
     * unregisterView.
     */
    private void unregisterAdViewClick(View view) {
        if (view instanceof ViewGroup) {
            int childCount = ((ViewGroup) view).getChildCount();
            for (int i = 0; i < childCount; i++) {
                unregisterAdViewClick(((ViewGroup) view).getChildAt(i));
            }
        }
        if (view != adView) {
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return false;
                }
            });
            view.setOnClickListener(null);
        }
    }

    @Override
    public void unregisterView() {
        if (adView != null) {
            adView.setOnClickListener(null);
            unregisterAdViewClick(adView);
            adView = null;
        }
        // Cleared even when no view was registered, so later load results reach no listener until
        // one is set again.
        this.adListener = null;
    }

    @Override
    public void reload() {
        if (LogUtil.isDebug())
            LogUtil.d(TAG, "reload()");
        // init clears loaded, so load starts a fresh pick instead of returning early.
        init();
        load();
    }

    @Override
    public void reloadToCache() {
        // Loads into a separate instance with its own executor, leaving this one's state,
        // including its contentId, untouched.
        HomeNativeAd homeAd = new HomeNativeAd(context, adId);
        homeAd.setAdListener(new BaseAdListener() {
            @Override
            public void onClick() {
            }

            @Override
            public void onAdLoadError(String error) {
            }

            @Override
            public void onLoaded(BaseAd ad) {
                // The only callback that acts: the ready ad is handed to setCacheAd.
                setCacheAd(ad);
            }

            @Override
            public void onClose() {
            }

            @Override
            public void onAdDisplayed() {
            }

            @Override
            public void onImageLoadError(String url, String msg) {

            }
        });
        homeAd.load();
    }

    @Override
    public String getPlatform() {
        return "native_home";
    }

    @Override
    public String getAdId() {
        return adId;
    }

    @Override
    public void load() {
        if (LogUtil.isDebug())
            LogUtil.d(TAG, "load()");
        // Once an entry is loaded this does nothing, not even stats; reload picks again. The stats
        // below are sent when the task is queued, not when it finishes.
        if (!loaded) {
            loading = true;
            loadAd();

            Util.statAd(context, "sdk100_load_", getPlacementName(), getPlatform());
            HashMap<String, String> props = new HashMap<>();
            props.put("country", Util.getCountryCode(context));
            StatAgent.onEvent(context, "sdk100_ad_user", props);
            Util.reportAdLoadStat(context);
        }
    }

    private void loadAd() {
        if (LogUtil.isDebug())
            LogUtil.d(TAG, "loadAd()");
        // Creation and submit happen under executorLock, which shutdownExecutorRunnable also
        // holds, so a task never lands on an executor that was just shut down.
        synchronized (executorLock) {
            if (executorService == null || executorService.isShutdown()) {
                executorService = Executors.newSingleThreadExecutor();
            }

            executorService.submit(new Runnable() {
                @Override
                public void run() {
                    if (mHandler != null) {
                        // Cancels the shutdown queued by an earlier task; this task queues its own
                        // at the end.
                        mHandler.removeCallbacks(shutdownExecutorRunnable);
                    }
                    SharedPreferences pres = context.getSharedPreferences("ad.prefs", Context.MODE_PRIVATE);
                    long last_show_time = pres.getLong("pref_home_ad_show_time", 0);
                    if (System.currentTimeMillis() - last_show_time > HOME_AD_TIME_INTERVAL_LIMIT) {
                        pres.edit().clear().apply();
                    }
                    JSONObject response = FirebaseConfigManager.getOnlineJson("home_ad_config.json");
                    if (response != null) {
                        try {
                            // Pruning runs before the placement is chosen and covers the entries
                            // of every placement in the config.
                            deleteUnusedPicFiles(response);

                            // load ad_config
                            JSONArray array;
                            // The config maps placement names to entry arrays; "home_ad" is used
                            // when the placement has no array of its own.
                            String placementName = getPlacementName();
                            if (!TextUtils.isEmpty(placementName) && response.has(placementName))
                                array = response.getJSONArray(placementName);
                            else
                                array = response.getJSONArray("home_ad");

                            if (LogUtil.isDebug())
                                LogUtil.d(TAG, "loadAd() placement: " + placementName + " array =" + array);

                            JSONArray resultArray = new JSONArray();
                            JSONObject jsonObject;
                            String packageName;
                            // Drops entries whose app is already installed and entries shown
                            // showTimesLimit times in this window. Entries with neither key always
                            // pass.
                            for (int i = 0; i < array.length(); i++) {
                                jsonObject = array.getJSONObject(i);
                                packageName = jsonObject.optString("app_pkg_name");
                                if (LogUtil.isDebug())
                                    LogUtil.d(TAG, "loadAd() adJson: " + jsonObject + " packageName =" + packageName);

                                if (!TextUtils.isEmpty(packageName) && Util.isAppInstalled(context, packageName))
                                    continue;
                                String id = jsonObject.optString("content_id");
                                if (!TextUtils.isEmpty(id) && (pres.getInt(id, 0) >= showTimesLimit))
                                    continue;
                                resultArray.put(jsonObject);
                            }

                            // Nothing eligible: loaded stays false and no listener is called. The
                            // executor shutdown is scheduled here, as this returns early.
                            if (resultArray.length() == 0) {
                                loading = false;
                                if (mHandler != null) {
                                    mHandler.postDelayed(shutdownExecutorRunnable, 10000);
                                }
                                return;
                            }

                            // Each remaining entry weighs its "ratio", or 100 when absent; the
                            // entry loaded last time is left out of both the sum and modArray.
                            int totalRatio = 0;
                            JSONArray modArray = new JSONArray();
                            for (int i = 0; i < resultArray.length(); i++) {
                                jsonObject = resultArray.getJSONObject(i);
                                String id = jsonObject.optString("content_id");
                                if (TextUtils.equals(contentId, id))
                                    continue; // contentId 不能重复
                                totalRatio += jsonObject.optInt("ratio", 100);
                                modArray.put(jsonObject);
                            }

                            // The promoted app is the "pkg_name" of the first item in the promo
                            // config's "data". It applies only when more than a day has passed
                            // since the last promotion, and any failure just leaves no promotion.
                            String promoteApp = null;
                            try {
                                StatPreferenceManager pref = StatPreferenceManager.getInstance(context);
                                long lastPromoTime = pref.getLong("home_ad_daily_last_promo_time", 0);
                                long sinceLastPromo = System.currentTimeMillis() - lastPromoTime;
                                String promoConfig = FirebaseConfigManager.getOnlineConfig("home_ad_daily_promo_config.json");
                                if (sinceLastPromo > DateUtils.DAY_IN_MILLIS && promoConfig != null) {
                                    JSONArray promotions = new JSONObject(promoConfig).getJSONArray("data");
                                    if (0 < promotions.length()) {
                                        promoteApp = ((JSONObject) promotions.get(0)).getString("pkg_name");
                                    }
                                }
                            } catch (Exception error) {
                                error.printStackTrace();
                                promoteApp = null;
                            }

                            // Weighted draw: r lies in [0, total-1], and the first entry whose
                            // running sum reaches r wins. Example: ratios 100 and 300 give a total
                            // of 400; r = 250 passes the first (100) and takes the second (400).
                            // With a total of 0, r is 0 and the first entry wins.
                            Random random = new Random(System.currentTimeMillis());
                            totalRatio = (totalRatio <= 0 ? 0 : random.nextInt(totalRatio));

                            boolean promoted = false;
                            int current = 0;
                            // If every entry was the one loaded last time, modArray is empty:
                            // nothing is picked, loaded stays false and no callback runs.
                            for (int i = 0; i < modArray.length(); i++) {
                                jsonObject = modArray.getJSONObject(i);
                                // An entry with only a click URL has no "app_pkg_name"; it is
                                // never the promoted app.
                                String nextPkgName = jsonObject.optString("app_pkg_name", null);
                                current += jsonObject.optInt("ratio", 100);
                                // The promoted entry is taken when the loop reaches it, unless an
                                // earlier entry already met the draw. The promotion time is stored
                                // only when it is taken.
                                if (nextPkgName != null && nextPkgName.equals(promoteApp)) {
                                    // 每日推广的 app，优先展示
                                    promoted = true;
                                    StatPreferenceManager.getInstance(context).putLong("home_ad_daily_last_promo_time", System.currentTimeMillis());
                                }

                                if (promoted || totalRatio <= current) {
                                    loadResource(jsonObject);
                                    // Marks an entry as chosen; isLoaded also waits for its
                                    // images.
                                    loaded = true;
                                    mLoadedTimeStamp = System.currentTimeMillis();
                                    resetShowedTime();

                                    if (mHandler != null) {
                                        mHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Runs on the main thread, so the listener callbacks
                                                // below it run there too. isLoaded passes the
                                                // no-image check only for HomeFullAd, because a
                                                // plain entry with no URLs is never loaded.
                                                loadIconImage();
                                                loadBigImage();
                                                // An entry that names no image is ready at once.
                                                if (TextUtils.isEmpty(iconUrl) && TextUtils.isEmpty(imageUrl)
                                                        && isLoaded() && adListener != null)
                                                    onBitmapLoaded();
                                            }
                                        });
                                    }
                                    break;
                                }
                            }
                        } catch (Exception ignored) {
                        }
                        // Reached after the selection and also after a swallowed JSON error.
                        loading = false;
                    }
                    // Runs after a null config as well as after a selection.
                    if (mHandler != null) {
                        mHandler.postDelayed(shutdownExecutorRunnable, 10000);
                    }
                }
            });
        }
    }

    /**
     * Runs on the executor thread. optString yields "" for a missing key, so absent strings read
     * as empty rather than null. rating defaults to 4.5, download to "1M", layout_type to -1 and
     * use_track_url to true.
     */
    private void loadResource(JSONObject adJson) {
        if (LogUtil.isDebug())
            LogUtil.d(TAG, "loadResource()");
        this.pkgName = adJson.optString("app_pkg_name");
        this.iconImageName = adJson.optString("icon_name");
        this.bigImageName = adJson.optString("image_name");
        this.adTitle = adJson.optString("ad_name");
        this.adDescription = adJson.optString("ad_desc");
        this.iconUrl = adJson.optString("icon_url");
        this.imageUrl = adJson.optString("image_url");
        this.callAction = adJson.optString("action");
        this.adClickUrl = adJson.optString("ad_click");
        this.contentId = adJson.optString("content_id");
        this.rating = (float) adJson.optDouble("rating", 4.5);
        this.download = adJson.optString("download", "1M");
        this.layoutType = adJson.optInt("layout_type", -1);
        this.mUseTrackUrl = adJson.optBoolean("use_track_url", true);
    }

    /**
     * A plain HomeNativeAd is ready only when its entry names both an icon URL and an image URL
     * and both images are decoded; HomeFullAd skips any image whose URL is empty. Example: a plain
     * entry with only an icon URL is never ready. When ready and the stored "last_home_ad_loaded"
     * time is not today, each call sends the ready event; that key is only read here.
     */
    @Override
    public boolean isLoaded() {
        boolean ready = false;
        if (LogUtil.isDebug())
            LogUtil.d(TAG, "isLoaded()");
        if ((this instanceof HomeFullAd) || (!TextUtils.isEmpty(iconUrl) && !TextUtils.isEmpty(imageUrl))) {
            ready = loaded && (TextUtils.isEmpty(this.imageUrl) || bigImageLoaded) && (TextUtils.isEmpty(iconUrl) || iconImageLoaded);
            if (ready && !DateUtils.isToday(Util.getPres(context).getLong("last_home_ad_loaded", 0)))
                StatAgent.onEvent(context, "sdk101_home_app_ready_to_show");
            if (LogUtil.isDebug())
                LogUtil.d(TAG, "isLoaded() ready: " + ready);
        }
        return ready;
    }

    @Override
    public boolean isLoading() {
        return loading;
    }

    public boolean isAdInstallSuccess() {
        // False for URL-only entries, which have no package.
        return !TextUtils.isEmpty(this.pkgName) && Util.isAppInstalled(context, pkgName);
    }

    /**
     * Acts only when both icon_name and icon_url are set. With a URL but no name the icon never
     * loads and isLoaded stays false. A cached file under cacheDir/pic/ is decoded at once;
     * otherwise loadIconBitmap gets the target path.
     */
    private void loadIconImage() {
        if (LogUtil.isDebug())
            LogUtil.d(TAG, "loadIconImage()");
        if (!TextUtils.isEmpty(iconImageName) && !TextUtils.isEmpty(iconUrl)) {
            final String dir = context.getCacheDir().getPath() + PIC_DIR;
            String path = dir + iconImageName;
            File file = new File(path);
            if (file.exists()) {
                iconImageLoaded = true;
                if (LogUtil.isDebug())
                    LogUtil.d(TAG, "loadIconImage() iconImageLoaded  = true");
                iconBitmap = BitmapFactory.decodeFile(path);
                // onBitmapLoaded fires once every image the entry names is in, and only if a
                // listener is set.
                if ((bigImageLoaded || TextUtils.isEmpty(imageUrl)) && !(adListener == null))
                    onBitmapLoaded();
            } else {
                new File(dir).mkdirs();
                loadIconBitmap(path);
                setAdErrorListener();
            }
        }
    }

    /**
     * Installs a fallback listener only when none is set. Its onAdLoadError calls init and so
     * clears the loaded entry; a listener set by the caller is left as is.
     */
    private synchronized void setAdErrorListener() {
        if (adListener == null) {
            adListener = new AdListenerAdapter() {
                @Override
                public void onAdLoadError(String error) {
                    super.onAdLoadError(error);
                    init();
                }
            };
        }
    }

    /**
     * Same flow as loadIconImage, using image_name and image_url. bigImageLoaded is set only after
     * decoding succeeds. An OutOfMemoryError leaves it false and reports the file name, so the ad
     * stays not ready.
     */
    private void loadBigImage() {
        if (LogUtil.isDebug())
            LogUtil.d(TAG, "loadBigImage()");
        if (!TextUtils.isEmpty(bigImageName) && !TextUtils.isEmpty(this.imageUrl)) {
            String dir = context.getCacheDir().getPath() + PIC_DIR;
            String path = dir + bigImageName;
            File file = new File(path);
            if (file.exists()) {
                if (LogUtil.isDebug())
                    LogUtil.d(TAG, "loadBigImage() bigImageLoaded  = true");
                try {
                    imageBitmap = BitmapFactory.decodeFile(path);
                    bigImageLoaded = true;
                    if ((iconImageLoaded || TextUtils.isEmpty(iconUrl)) && !(adListener == null))
                        onBitmapLoaded();
                } catch (OutOfMemoryError ignored) {
                    bigImageLoaded = false;
                    StatAgent.onEvent(context, "load_big_image_file_exception", bigImageName);
                }
            } else {
                new File(dir).mkdirs();
                loadImageBitmap(path);
                setAdErrorListener();
            }
        }
    }

    /**
     * Keeps a cached picture only while some entry of any placement whose app isn't installed
     * names it. A file is kept when its name contains a kept name, so "icon.png" also keeps
     * "big_icon.png". With no such names every file in the folder is deleted; a missing or empty
     * folder is left alone.
     */
    private void deleteUnusedPicFiles(JSONObject response) {
        JSONArray adJsonArray = new JSONArray();

        Iterator<String> iterator = response.keys();
        while (iterator.hasNext()) {
            // optJSONArray returns null for keys that hold any other kind of value, so those keys
            // are skipped.
            JSONArray array = response.optJSONArray(iterator.next());
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    try {
                        adJsonArray.put(array.get(i));
                    } catch (JSONException ignored) {
                    }
                }
            }
        }

        File dir = new File(context.getCacheDir().getPath() + PIC_DIR);
        File[] files = dir.listFiles();
        JSONObject adJson;
        String pkgName, iconName, imageName;
        List<String> showPicNameArray = new ArrayList<>();
        if (files != null && files.length > 0) {
            for (int i = 0; i < adJsonArray.length(); i++) {
                try {
                    adJson = adJsonArray.getJSONObject(i);
                    pkgName = adJson.optString("app_pkg_name");
                    boolean notInstalled = TextUtils.isEmpty(pkgName) || !Util.isAppInstalled(context, pkgName);
                    if (notInstalled) {
                        iconName = adJson.optString("icon_name");
                        imageName = adJson.optString("image_name");
                        if (!TextUtils.isEmpty(iconName) && showPicNameArray.indexOf(iconName) == -1)
                            showPicNameArray.add(iconName);
                        if (!TextUtils.isEmpty(imageName) && showPicNameArray.indexOf(imageName) == -1)
                            showPicNameArray.add(imageName);
                    }
                } catch (Exception ignored) {
                }
            }

            boolean findName;
            String name, showPicName;
            for (File file : files) {
                findName = false;
                name = file.getName();
                for (Iterator<String> it = showPicNameArray.iterator(); it.hasNext(); ) {
                    showPicName = it.next();
                    if (name.contains(showPicName)) {
                        findName = true;
                        break;
                    }
                }
                if (!findName)
                    file.delete();
            }
        }
    }

    /**
     * With a positive delay the callback is posted through AdSdkManager, and the listener is
     * checked again when it fires because unregisterView may have cleared it. With no delay it is
     * called at once, so callers check adListener first, as all three here do.
     */
    private void onBitmapLoaded() {
        long homeDelayMills = getHomeAdReturnDelayMills();
        if (LogUtil.isDebug())
            LogUtil.d(TAG, "onBitmapLoaded() in cache, but wait homeDelayMills  = " + homeDelayMills);
        if (homeDelayMills > 0) {
            AdSdkManager.postDelay(new Runnable() {
                @Override
                public void run() {
                    if (adListener != null)
                        adListener.onLoaded(HomeNativeAd.this);
                }
            }, homeDelayMills);
        } else {
            adListener.onLoaded(this);
        }
    }
}
