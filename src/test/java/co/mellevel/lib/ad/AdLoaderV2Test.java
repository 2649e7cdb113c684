/*
 * Drives the ad library through AdLoaderV2 under Robolectric. Before each test, the config
 * singletons are reset by reflection and the SDK is initialised again from the bundled defaults
 * XML. Requests go out through loadAd with a strategy and a Recorder listener. Loads finish on the
 * main looper, so tests idle it before reading results; for return delays they both sleep on the
 * wall clock and advance the looper clock. Placement ad lists are read back through
 * AdConfigManager to check each ad's loading and loaded flags. Online values given to
 * FirebaseConfigManager.updateOnlineConfig take effect only once a config refresh rebuilds the
 * placements.
 */
package co.mellevel.lib.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import co.mellevel.lib.ad.base.AdListenerAdapter;
import co.mellevel.lib.ad.base.BaseAd;
import co.mellevel.lib.ad.config.AdConfigManager;
import co.mellevel.lib.ad.config.AdPlacementAttr;
import co.mellevel.lib.ad.interstitial.AdmobFullAd;
import co.mellevel.lib.ad.interstitial.HomeFullAd;
import co.mellevel.lib.ad.native_ad.AdmobAdvancedNativeAd;
import co.mellevel.lib.ad.native_ad.BaseNativeAd;
import co.mellevel.lib.ad.native_ad.MopubNativeAd;
import co.mellevel.lib.stat.config.FirebaseConfigManager;

import com.google.firebase.FirebaseApp;

import free.vpn.unblock.proxy.hinduvpn.R;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Ads as the screens ask for them: AdSdkManager.init with the defaults XML, then AdLoaderV2. */
@RunWith(RobolectricTestRunner.class)
public class AdLoaderV2Test {
    private Application app;

    /** Records what a request hands back. */
    private static class Recorder implements AdLoaderV2.AdLoaderListener {
        /**
         * Holds the last ad delivered; a later onAdLoaded overwrites it.
         */
        BaseAd ad;
        String error;
        /**
         * Counts both callbacks together, so a value of 1 proves the request answered exactly
         * once, with either an ad or an error.
         */
        int calls;

        @Override
        public void onAdLoaded(BaseAd ad) {
            this.ad = ad;
            calls++;
        }

        @Override
        public void onError(String message) {
            error = message;
            calls++;
        }
    }

    @Before
    public void setUp() throws Exception {
        // The managers are process singletons; each test starts the ad library afresh as the app does.
        clearSingleton(AdConfigManager.class);
        clearSingleton(FirebaseConfigManager.class);
        app = RuntimeEnvironment.getApplication();
        FirebaseApp.initializeApp(app);
        // Every placement used below (vpn_disconnect, back_app, vpn_conn_succ, splash) comes from
        // this XML, including its ad list, return delay and cache limits.
        AdSdkManager.init(app, 0, R.xml.remote_ad_config_default, false);
        // The config fetch ends (no server) and the placements are rebuilt from the defaults XML.
        idle();
    }

    /**
     * Sets the private static sInstance field to null, so the next getInstance builds a fresh
     * manager; a class without that field throws NoSuchFieldException here.
     */
    private static void clearSingleton(Class<?> type) throws Exception {
        Field field = type.getDeclaredField("sInstance");
        field.setAccessible(true);
        field.set(null, null);
    }

    /**
     * Runs the tasks already due on the paused main looper without moving its clock, so delayed
     * posts need idleFor instead.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<BaseAd> ads(String placement) {
        // Reads the live config map, so the returned BaseAd objects are the same ones AdLoaderV2
        // loads; a name missing from the map throws NullPointerException.
        return AdConfigManager.getInstance(app, 0, 0).getAdConfigMap().get(placement).getAds();
    }

    @Test
    public void placementOfTheDefaultsXmlLoadsAnAdForTheListener() {
        Recorder recorder = new Recorder();
        AdLoaderV2.loadAd(app, "vpn_disconnect", AdLoaderV2.LoadStrategy.RETURN_FIRST, recorder, false);
        // Nothing is delivered during the call itself; the result arrives only once the looper
        // runs.
        assertEquals(0, recorder.calls);
        idle();

        assertEquals(1, recorder.calls);
        assertTrue(recorder.ad instanceof AdmobAdvancedNativeAd);
        BaseNativeAd ad = (BaseNativeAd) recorder.ad;
        assertEquals("vpn_disconnect", ad.getPlacementName());
        assertEquals("Ad vpn-disconnect-native", ad.adTitle);
        assertNotNull(ad.callAction);
        // A successful load also stores the ad as the placement's cached ad, so the lookup returns
        // the identical object.
        assertSame(ad, AdLoaderV2.getCachedAd(app, "vpn_disconnect"));
        assertTrue(AdLoaderV2.isCachedAdExist(app, "vpn_disconnect"));
        assertFalse(AdLoaderV2.isCachedAdExist(app, "vpn_disconnect", "native_advanced_admob"));
    }

    @Test
    public void unknownOrDisabledPlacementLoadsNothing() {
        Recorder unknown = new Recorder();
        AdLoaderV2.loadAd(app, "no_such_placement", AdLoaderV2.LoadStrategy.RETURN_FIRST, unknown, false);
        // These assertions run without idling, so an unknown placement is refused through onError
        // synchronously.
        assertNotNull(unknown.error);
        assertNull(unknown.ad);

        AdPlacementAttr backApp = AdConfigManager.getInstance(app, 0, 0).getAdConfigMap().get("back_app");
        // Disabling the placement in the live map is enough; no config rebuild is needed for the
        // load and the preload to refuse it.
        backApp.setEnable(false);
        Recorder disabled = new Recorder();
        AdLoaderV2.loadAd(app, "back_app", AdLoaderV2.LoadStrategy.ORDER_FIRST, disabled, false);
        AdLoaderV2.preLoadAdReturnFirst(app, "back_app");
        idle();
        assertNotNull(disabled.error);
        BaseAd interstitial = backApp.getAds().get(0);
        // Neither request started the placement's first ad, so it is neither loading nor loaded.
        assertFalse(interstitial.isLoading());
        assertFalse(interstitial.isLoaded());
        assertNull(AdLoaderV2.getCachedAd(app, "back_app"));
    }

    @Test
    public void returnFirstHandsOverTheFirstSuccessOrWithADelayTheFirstInOrder() throws InterruptedException {
        // vpn_conn_succ lists a Facebook ad first; without the Facebook app it fails at once.
        Recorder firstSuccess = new Recorder();
        AdLoaderV2.loadAd(app, "vpn_conn_succ", AdLoaderV2.LoadStrategy.RETURN_FIRST, firstSuccess, false);
        idle();
        // The first listed ad fails, so RETURN_FIRST hands over the first one that succeeds, and
        // the listener fires only once.
        assertEquals("native_advanced_admob", firstSuccess.ad.getPlatform());
        assertEquals(1, firstSuccess.calls);
        // The failed ad no longer counts as loading.
        assertFalse(ads("vpn_conn_succ").get(0).isLoading());

        // splash has a 2000 ms return delay: both its ads load, and the first in order is handed over after it.
        Recorder delayed = new Recorder();
        AdLoaderV2.loadAd(app, "splash", AdLoaderV2.LoadStrategy.RETURN_FIRST, delayed, false);
        idle();
        List<BaseAd> splash = ads("splash");
        assertTrue(splash.get(0).isLoaded());
        assertTrue(splash.get(1).isLoaded());
        // Both loads have finished, yet the listener still waits because the return delay has not
        // passed.
        assertEquals(0, delayed.calls);
        // The request measures its delay on the wall clock, the handler on the looper's.
        Thread.sleep(2100);
        // 2100 ms clears the 2000 ms delay on both clocks with 100 ms to spare; the ad handed over
        // is the first in list order, not necessarily the first to load.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertSame(splash.get(0), delayed.ad);
        assertEquals(1, delayed.calls);
    }

    @Test
    public void orderFirstTriesTheAdsOneAfterAnother() {
        List<BaseAd> splash = ads("splash");
        assertTrue(splash.get(0) instanceof AdmobAdvancedNativeAd);
        assertTrue(splash.get(1) instanceof AdmobFullAd);
        Recorder recorder = new Recorder();
        AdLoaderV2.loadAd(app, "splash", AdLoaderV2.LoadStrategy.ORDER_FIRST, recorder, false);
        // ORDER_FIRST starts only the first ad; the second stays untouched while the first is
        // loading.
        assertTrue(splash.get(0).isLoading());
        assertFalse(splash.get(1).isLoading());
        idle();
        assertSame(splash.get(0), recorder.ad);
        // The first ad succeeded, so the second was never loaded.
        assertFalse(splash.get(1).isLoaded());
    }

    @Test
    public void cachedAdIsReusedWithinItsShowCountAndCacheTimeOnly() {
        // vpn_disconnect: cache_show_times 2, cache_minute 30.
        Recorder first = new Recorder();
        AdLoaderV2.loadAd(app, "vpn_disconnect", AdLoaderV2.LoadStrategy.RETURN_FIRST, first, false);
        idle();
        BaseAd ad = first.ad;

        Recorder second = new Recorder();
        AdLoaderV2.loadAd(app, "vpn_disconnect", AdLoaderV2.LoadStrategy.RETURN_FIRST, second, false);
        // Handed over from the cache at once, without a new load.
        assertSame(ad, second.ad);
        assertFalse(ad.isLoading());

        // Both shows used: the third request loads again and hands over only when that is done.
        Recorder third = new Recorder();
        // The second request used the last of the two allowed shows, so this request starts the
        // same ad loading again and answers only after the looper runs.
        AdLoaderV2.loadAd(app, "vpn_disconnect", AdLoaderV2.LoadStrategy.RETURN_FIRST, third, false);
        assertEquals(0, third.calls);
        assertTrue(ad.isLoading());
        idle();
        // The reload refills the same BaseAd instance rather than building a new one.
        assertSame(ad, third.ad);

        // Past its 30 minutes the ad is no longer offered.
        assertSame(ad, AdLoaderV2.getCachedAd(app, "vpn_disconnect"));
        // Moving the load stamp back 31 minutes puts it one minute past the window: loaded at t,
        // checked at t+31 min, which is later than t+30 min, so both lookups treat the ad as
        // expired.
        ad.mLoadedTimeStamp -= 31 * 60 * 1000L;
        assertNull(AdLoaderV2.getCachedAd(app, "vpn_disconnect"));
        assertFalse(AdLoaderV2.isCachedAdExist(app, "vpn_disconnect"));
    }

    @Test
    public void delayedReturnHandsOverTheReadyCachedCopyOfAnAd() throws InterruptedException {
        // The splash's first ad is not loaded itself, but its reloaded copy is ready.
        AdConfigManager.getInstance(app, 0, 0).getAdConfigMap().get("splash").setReturnDelayMills(100);
        // The return delay was cut to 100 ms on the live placement, so the wait below stays short.
        BaseAd first = ads("splash").get(0);
        // reloadToCache loads into a copy reachable through getCachedAd and leaves the ad itself
        // unloaded, as the following assertion confirms.
        first.reloadToCache();
        idle();
        BaseAd copy = first.getCachedAd();
        assertFalse(first.isLoaded());

        Recorder recorder = new Recorder();
        AdLoaderV2.loadAd(app, "splash", AdLoaderV2.LoadStrategy.RETURN_FIRST, recorder, false);
        Thread.sleep(250);
        // 250 ms on both clocks passes the 100 ms delay. The delayed return then picks the first
        // ad in order, finds it unloaded and hands over its ready copy instead.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        assertSame(copy, recorder.ad);
    }

    @Test
    public void duItemWithoutANumericIdIsLeftOutOfItsPlacement() {
        Map<String, Object> online = new HashMap<>();
        // The du item has a type but no id, while the admob item carries one; only the admob item
        // should survive the rebuild.
        online.put("ad_config", "{\"ad_placement\":{\"du_place\":{\"config\":[\"du\",\"admob\"]}},\"id_config\":"
                + "{\"du\":{\"type\":\"native_du\"},\"admob\":{\"type\":\"native_advanced_admob\",\"id\":\"du-place\"}}}");
        // Stores the JSON string under ad_config in the online values; placements do not change
        // until the refresh that follows.
        FirebaseConfigManager.updateOnlineConfig(online);
        // A config refresh ends and rebuilds the placements from the online value.
        AdConfigManager.getInstance(app, 0, 0).onFailure();
        List<BaseAd> ads = ads("du_place");
        // Two items were configured but one remains, and it is the admob ad.
        assertEquals(1, ads.size());
        assertEquals("native_advanced_admob", ads.get(0).getPlatform());
    }

    @Test
    public void mopubAdReportsTheClickOnItsShownView() {
        final int[] clicks = new int[1];
        // Built directly with only a unit id and no placement, so just the ad's own load and view
        // code is exercised.
        MopubNativeAd ad = new MopubNativeAd(app, "mopub-unit");
        ad.setAdListener(new AdListenerAdapter() {
            @Override
            public void onClick() {
                clicks[0]++;
            }
        });
        ad.load();
        idle();
        View view = ad.getAdView(new FrameLayout(app));
        // One performClick on the returned view must reach onClick exactly once: the click is
        // neither lost nor reported twice.
        view.performClick();
        assertEquals(1, clicks[0]);
    }

    @Test
    public void houseAdWithOnlyAClickUrlOrOnlyAnIconIsHandedOver() throws Exception {
        Map<String, Object> online = new HashMap<>();
        // Two house-ad entries: one has only a click URL, the other a package, icon URL and icon
        // file name but no click URL.
        online.put("home_ad_config", "{\"click_only\":[{\"content_id\":\"c1\",\"ad_click\":\"http://127.0.0.1/offer\"}],"
                + "\"icon_only\":[{\"content_id\":\"c2\",\"app_pkg_name\":\"offer.app\",\"icon_url\":\"http://127.0.0.1/i.png\","
                + "\"icon_name\":\"i.png\"}]}");
        FirebaseConfigManager.updateOnlineConfig(online);
        // The icon is in the image cache from an earlier load.
        File icon = new File(app.getCacheDir(), "pic/i.png");
        // The pic folder must exist before createNewFile can make the empty icon file in it.
        icon.getParentFile().mkdirs();
        icon.createNewFile();
        for (String placement : new String[]{"click_only", "icon_only"}) {
            final BaseAd[] loaded = new BaseAd[1];
            HomeFullAd ad = new HomeFullAd(app, placement);
            // Each pass uses one home_ad_config key as both the ad's id and its placement name, so
            // each pass reads one entry shape.
            ad.setPlacementName(placement);
            ad.setAdListener(new AdListenerAdapter() {
                @Override
                public void onLoaded(BaseAd loadedAd) {
                    loaded[0] = loadedAd;
                }
            });
            ad.load();
            // The entry is chosen on the ad's own thread, the images on the main thread.
            for (int i = 0; i < 500 && ad.isLoading(); i++) {
                // Polls at most 500 times at 10 ms, about 5 s, and stops early once the background
                // step clears isLoading.
                Thread.sleep(10);
            }
            // Runs the image step queued on the main looper, which completes the load.
            idle();
            assertTrue(placement, ad.isLoaded());
            // The listener receives this very HomeFullAd instance for both entry shapes.
            assertSame(placement, ad, loaded[0]);
        }
    }
}
