/*
 * Runs the app's main screen: four tabs (connect, server list, VIP, more) driven by custom tab
 * buttons, with a splash or VIP-guide overlay shown over them at start, plus ad, rating and stat
 * logic tied to the activity lifecycle. onCreate builds views and tabs, shows the overlay, posts
 * deferred preference bookkeeping and hands server loading to TaskExecutor. onStart tries a back
 * ad, preloads ads and refreshes the server list, and onStop stores the version code and preloads
 * the next back ad. The back key dismisses an overlay first, then returns to the connect tab, then
 * shows an exit ad or moves the task to the back. The flags adShowing, VpnConfig.configLoaded and
 * ConnectFragment.sReturnedFromAppWall, set when the user leaves for an ad, feedback or the app
 * wall, stop a back ad on the next return.
 */
package com.velvovia.vpn.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import co.mellevel.lib.VpnAgent;
import co.mellevel.lib.ad.AdLoaderV2;
import co.mellevel.lib.ad.base.AdListenerAdapter;
import co.mellevel.lib.ad.base.BaseAd;
import co.mellevel.lib.ad.native_ad.BaseNativeAd;
import co.mellevel.lib.ad.util.Util;
import co.mellevel.lib.fb.activity.ACFeedbackActivity;
import co.mellevel.lib.net.ActivateUserThread;
import co.mellevel.lib.net.CheckServerThread;
import co.mellevel.lib.rate.RateClickListenerAdapter;
import co.mellevel.lib.rate.RateDialogFragment;
import co.mellevel.lib.rate.RateManager;
import co.mellevel.lib.stat.StatAgent;
import co.mellevel.lib.stat.config.FirebaseConfigManager;
import co.mellevel.lib.stat.util.DebugLog;
import co.mellevel.lib.utils.VpnData;
import co.mellevel.lib.utils.VpnSharePref;
import co.mellevel.lib.vip.engine.VipSharePref;
import co.mellevel.lib.vip.fragment.VipGuideFragment;
import co.mellevel.lib.vip.utils.VipUtil;

import com.appsflyer.AppsFlyerLib;
import com.mobvista.msdk.MobVistaSDK;
import com.mobvista.msdk.out.MobVistaSDKFactory;
import com.velvovia.vpn.api.AppUsageSyncThread;
import com.velvovia.vpn.app.AppContext;
import com.velvovia.vpn.app.BaseActivity;
import com.velvovia.vpn.app.ExitActivity;
import com.velvovia.vpn.app.PrivacyPolicyActivity;
import com.velvovia.vpn.apps.SnapPrefs;
import com.velvovia.vpn.apps.VpnConfig;
import com.velvovia.vpn.fragment.ConnectFragment;
import com.velvovia.vpn.fragment.MoreFragment;
import com.velvovia.vpn.fragment.ServerListFragment;
import com.velvovia.vpn.fragment.SplashFragment;
import com.velvovia.vpn.fragment.VipFragment;
import com.velvovia.vpn.serverlist.TaskExecutor;
import com.velvovia.vpn.update.UpdateManager;
import com.velvovia.vpn.util.AppUtils;
import com.velvovia.vpn.view.MyTabHost;

import free.vpn.unblock.proxy.hinduvpn.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Tab switches go through onClick on the four custom tab layouts, which updates the colors and the
 * tab host together.
 */
public class MainActivity extends BaseActivity implements TabHost.OnTabChangeListener, View.OnClickListener {
    /**
     * These strings are the tab host tags, the fragment tags used by getConnectFragment and the
     * center lookups, and the values accepted in the "tab" intent extra.
     */
    private static final String TAB_CONNECT = "connect";
    private static final String TAB_SERVER = "server";
    private static final String TAB_VIP = "vip";
    private static final String TAB_MORE = "more";
    /**
     * The indices must match the order of the addTab calls in initViews, since getTabIndex and
     * onClick pass them straight to setCurrentTab.
     */
    private static final int CONNECT = 0;
    private static final int SERVER = 1;
    private static final int VIP = 2;
    private static final int MORE = 3;
    private final long adWindowMillis = 300000L;
    /**
     * Being static, this outlives the activity instance: showSplashFragment adds a new splash only
     * while it is null, and removeSplashFragment sets it back to null.
     */
    public static SplashFragment splashFragment;
    /**
     * Only set to true in this class, in onStart, when the launch intent carries "from_protector"
     * and no back ad was shown.
     */
    public static boolean launchedFromProtector = false;
    public static boolean adShown = false;
    /**
     * Set just before a back ad or a non-native exit ad is shown and cleared in onResume; while
     * set, onStart skips the disconnect-ad preload and onStop skips the back_app preload.
     */
    private boolean adShowing = false;
    private Context context;
    private Handler handler;

    /**
     * The inverse of the "from_protector" boolean extra, updated only when that extra is present.
     */
    public boolean notFromProtector = true;
    /**
     * Holds the result of tryShowBackAd from the latest onStart.
     */
    public boolean backAdShown = false;
    /**
     * Set by the task onCreate posts for 3 s later, so it reads false during the first 3 s even on
     * a first launch.
     */
    public boolean firstLaunch = false;
    /**
     * Checked by showLoadingDialog and both overlay-removal methods so that delayed runnables do
     * nothing once onDestroy has run.
     */
    boolean destroyed = false;

    private RelativeLayout connectLayout, serverLayout, vipLayout, moreLayout;
    private TextView connectTitle, serverTitle, vipTitle, moreTitle;
    private ImageView vipRedDot;
    private FrameLayout splashContainer;
    private VipGuideFragment vipGuideFragment;
    /**
     * A VipFragment registered here gets first chance at activity results that are not for the
     * exit screen or the VIP guide.
     */
    private VipFragment activityResultListener;

    private MyTabHost tabHost;
    ProgressDialog progressDialog;
    /**
     * Reset after each debug log so that each logged time measures from the previous lifecycle
     * log, not from onCreate.
     */
    private long startTimeMillis = -1;
    /**
     * -1 means no load yet; loadAdOnActivityStart uses it to allow at most one load per 10 s.
     */
    private long lastAdLoadTime = -1;

    public View getSplashContainer() {
        return splashContainer;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startTimeMillis = System.currentTimeMillis();
        this.context = this;
        destroyed = false;
        setContentView(R.layout.activity_main);
        // Created before scheduleAppsFlyer, which posts to it at once; calling that first would
        // hit a null handler.
        this.handler = new Handler();
        scheduleAppsFlyer();
        // Must run before showSplashFragment, which uses splashContainer, and before the deferred
        // task below, which touches vipRedDot.
        initViews();
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        showSplashFragment();
        // Launch counting and first-launch and upgrade bookkeeping run 3 s after creation instead
        // of during onCreate.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                countLaunchAndShowRedDot();
                AppContext.getPrefs().edit().putLong("launch_vpn_time_in_millis", System.currentTimeMillis()).apply();
                // A stored time of 0 means no earlier run recorded it, so this launch is marked as
                // the first.
                if (AppContext.getPrefs().getLong("first_launch_app_time", 0) == 0) {
                    firstLaunch = true;
                    AppContext.getPrefs().edit().putLong("first_launch_app_time", System.currentTimeMillis()).apply();
                }
                if (AppUtils.hasVersionChanged(getApplicationContext())) {
                    AppContext.getPrefs().edit().remove("checked_country").apply();
                    // onStop writes this version code, so a non-zero value with a changed version
                    // marks an upgrade, while 0 marks a run with no stored version.
                    if (AppContext.getPrefs().getInt(VpnConfig.versionCodeKey, 0) != 0) {
                        AppContext.getPrefs().edit().putBoolean("is_upgrade_user_flag", true).apply();
                    } else {
                        AppContext.getPrefs().edit().putBoolean("is_upgrade_user_flag", false).apply();
                    }
                }
            }
        }, 3000);
        // The removal of checked_country above runs 3 s later, so this check sees the value left
        // by the previous launch. When no country has been checked yet, the servers are marked
        // ready at once.
        if (TextUtils.isEmpty(AppContext.getPrefs().getString("checked_country", null))) {
            VpnConfig.serversReady = true;
        }
        // Node choice, server loading, online-config reads and the daily byte reset are handed to
        // TaskExecutor so onCreate does not wait for them.
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // onResume also fills currentNode when it is still null, so whichever runs first
                // sets it.
                VpnConfig.currentNode = AppUtils.getRecommendedNode();
                VpnConfig.pickServer(VpnConfig.loadServers(MainActivity.this.getApplicationContext()));
                syncFloatingWindowStatus();
                resetDailyByteCount();
                UpdateManager.getInstance(getApplicationContext()).checkOnlineConfig();
            }
        });
        if (AppUtils.isNetworkConnected(getApplicationContext())) {
            // User activation is only attempted when a network connection is present at creation
            // time.
            new ActivateUserThread(this).start();
        }
        if (DebugLog.isDebug()) {
            DebugLog.d("vpnmain", "onCreate timeMills = " + (System.currentTimeMillis() - startTimeMillis));
            startTimeMillis = System.currentTimeMillis();
        }
    }

    /**
     * Runs once per onCreate through the deferred task. Example: the first run moves the count
     * from 0 to 1 and shows no dot; the second moves it to 2 and shows the dot unless the VIP tab
     * was already marked seen.
     */
    private void countLaunchAndShowRedDot() {
        long launchTimes = SnapPrefs.getLongPref(getApplicationContext(), "pref_app_launch_times", 0);
        launchTimes++;
        SnapPrefs.putLongPref(getApplicationContext(), "pref_app_launch_times", launchTimes);

        boolean vipTabSeen = SnapPrefs.getBooleanPref(getApplicationContext(), "pref_vip_tab_reddot_flag", false);
        if (launchTimes >= 2 && !vipTabSeen) {
            vipRedDot.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The seen flag is stored only when the dot is visible, so a VIP tap before the dot appears
     * leaves the flag unset and the dot can still appear on a later launch.
     */
    private void markVipTabSeen() {
        if (vipRedDot.getVisibility() == View.VISIBLE) {
            SnapPrefs.putBooleanPref(getApplicationContext(), "pref_vip_tab_reddot_flag", true);
            vipRedDot.setVisibility(View.GONE);
        }
    }

    /**
     * VIP users get no overlay. The VIP guide wins when it was never shown, at least 2 connections
     * succeeded and the country matches; otherwise a splash is added only if none is held in the
     * static field.
     */
    private void showSplashFragment() {
        if (!VpnData.isVipUser()) {
            int guildShowedTimes = VipSharePref.getInstance().getGuideShowedTimes();
            long connectSuccsTime = VipSharePref.getInstance().getConnectSuccessTimes();
            boolean isMatchVipGuideCountry = VipUtil.isMatchVipGuildCountry(getApplicationContext());
            // Example: 0 guide showings, 2 successful connections and a matching country give the
            // guide; 1 connection gives the normal splash.
            if (guildShowedTimes == 0 && connectSuccsTime >= 2 && isMatchVipGuideCountry) {
                vipGuideFragment = new VipGuideFragment();
                vipGuideFragment.setOnVipGuideLisenter(new VipGuideFragment.OnVipGuideLisenter() {
                    @Override
                    public void onPrivacyClick() {
                        MainActivity.this.startActivity(new Intent(MainActivity.this.getApplication(), PrivacyPolicyActivity.class));
                    }

                    @Override
                    public void onTrialClick() {
                        // The trial button removes the guide only while it is visible, so a late
                        // callback after removal does nothing.
                        if (vipGuideFragment != null && vipGuideFragment.isVisible()) {
                            removeVipGuideFragment();
                        }
                    }
                });

                splashContainer.setVisibility(View.VISIBLE);
                // Both overlays use the same container and tag; commitAllowingStateLoss lets the
                // add go through even after the activity state has been saved.
                getSupportFragmentManager().beginTransaction().add(R.id.layout_container_splash, vipGuideFragment, "splash").commitAllowingStateLoss();
            } else if (splashFragment == null) {
                splashFragment = new SplashFragment();
                splashContainer.setVisibility(View.VISIBLE);
                getSupportFragmentManager().beginTransaction().add(R.id.layout_container_splash, splashFragment, "splash").commitAllowingStateLoss();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Covers a resume where the background task in onCreate has not yet set a node.
        if (VpnConfig.currentNode == null) {
            VpnConfig.currentNode = AppUtils.getRecommendedNode();
        }
        // The app-wall preload is repeated 3 s after every resume.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                preloadMobVistaWall();
            }
        }, 3000);
        // onStart runs before onResume. A flag set before leaving (configLoaded for feedback,
        // adShowing for the back or exit ad) is therefore still set when tryShowBackAd checks it on
        // return. It is cleared here, so it covers that one excursion only.
        adShowing = false;
        VpnConfig.configLoaded = false;
        if (DebugLog.isDebug()) {
            DebugLog.d("vpnmain", "onResume timeMills = " + (System.currentTimeMillis() - startTimeMillis));
            startTimeMillis = System.currentTimeMillis();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Notification clicks carry a "bundle" extra whose "type" selects the stat event; other
        // intents skip straight to the tab handling below.
        Bundle bundle = intent.getBundleExtra("bundle");
        if (bundle != null && bundle.getBoolean("is_launched_from_notification")) {
            String type = bundle.getString("type");
            if ("vpn status".equals(type)) {
                StatAgent.onEvent(this, "stat_4_0_0_vpn_status_notification", "action", "click_on_" + (VpnAgent.getInstance().isConnected() ? "connected" : "disconnected"));
            } else if ("wifi changed".equals(type)) {
                StatAgent.onEvent(this, "stat_4_0_0_wifi_changed_notification", "action", "click");
            } else if ("wake up user".equals(type)) {
                StatAgent.onEvent(this, "stat_4_0_0_wakeup_user_notification", "action", "click");
            }
        }
        // handleTabExtra only recolors the tab buttons; the tab itself is switched below.
        handleTabExtra(intent);
        int index = getTabIndex(intent);
        // -1 means no "tab" extra, which keeps the current tab; an unrecognized value maps to 0
        // and switches to the connect tab.
        if (index != -1) {
            tabHost.setCurrentTab(index);
        }
    }

    /**
     * Goes through onClick so the colors, red dot, tab and stats all update; a direct call works
     * even when the layout has been made unclickable.
     */
    public void clickVipTab(){
        this.onClick(vipLayout);
    }

    public void clickConnectTab(){
        this.onClick(connectLayout);
    }

    /**
     * Zeroes today's byte count when the stored timestamp is not today, then always stores the
     * current time, so the next check compares against this run. Example: last run yesterday
     * evening and now this morning resets the count.
     */
    private void resetDailyByteCount() {
        long timeStamp = AppContext.getPrefs().getLong("clear_bytecount_timestamp", 0);
        if (!AppUtils.isToday(timeStamp)) {
            AppContext.getPrefs().edit().putLong("total_byte_count_today", 0).apply();
        }
        AppContext.getPrefs().edit().putLong("clear_bytecount_timestamp", System.currentTimeMillis()).apply();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The rating config is initialized on every start, before showBackAd may ask RateManager
        // for a rating dialog.
        RateManager.init("rating_config_v2.json");
        // Must run before anything else in onStart touches adShowing or configLoaded, since
        // tryShowBackAd reads the values left from the excursion and onResume clears them
        // afterwards.
        boolean shown = tryShowBackAd();
        backAdShown = shown;
        // The protector extra is only read when no back ad was shown.
        if (!shown && getIntent().hasExtra("from_protector")) {
            launchedFromProtector = true;
            notFromProtector = !getIntent().getBooleanExtra("from_protector", false);
        }
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                reportLaunchStats();
            }
        });

        if (!VpnData.isVipUser() && (splashFragment != null && splashFragment.isVisible())) {
        }
        // Disconnect ads are preloaded only while connected and not VIP, and not right after an
        // ad, the app wall or the feedback screen.
        if (!VpnAgent.getInstance().isConnected() || adShowing ||
                ConnectFragment.sReturnedFromAppWall || VpnConfig.configLoaded || VpnData.isVipUser()) {
        } else {
            AdLoaderV2.preLoadAdReturnFirst(context, "vpn_disconnect", "native_advanced_admob");
            // The second preload for the native_fb ad is delayed 5000 ms when isFacebookInstalled
            // returns true and 10 ms otherwise.
            long delay = Util.isFacebookInstalled(context) ? 5000L : 10L;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    AdLoaderV2.preLoadAdReturnFirst(context, "vpn_disconnect", "native_fb");
                }
            }, delay);
        }
        // While the splash container is visible the load is left to onSplashDone, which calls the
        // same throttled method.
        if (splashFragment == null || (splashContainer != null && splashContainer.getVisibility() != View.VISIBLE)) {
            loadAdOnActivityStart();
        }
        checkServers();
        if (DebugLog.isDebug()) {
            DebugLog.d("vpnmain", "onStart timeMills = " + (System.currentTimeMillis() - startTimeMillis));
            startTimeMillis = System.currentTimeMillis();
        }
    }

    private void loadAdOnActivityStart() {
        // Example: a load at 0 s lets the next call through only from 10 s on; a call at 4 s logs
        // in debug builds and returns. The time is recorded even for VIP users, so they are
        // throttled too.
        if (lastAdLoadTime == -1 || System.currentTimeMillis() - lastAdLoadTime >= 10000L) {
            lastAdLoadTime = System.currentTimeMillis();
        } else {
            if (DebugLog.isDebug()) {
                DebugLog.d("vpnmain", "loadAdOnActivityStart: wait more time to loadad");
            }
            return;
        }
        if (!VpnData.isVipUser()) {
            // The placement is chosen 5 s later by the connection state at that moment, not at the
            // time of the call.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!VpnAgent.getInstance().isConnected()) {
                        AppUtils.preloadAd(context, "exit_app", false);
                        if (!AppUtils.isAdCached(context, "vpn_conn_succ")) {
                            AdLoaderV2.preLoadAdOrderFirst(context, "vpn_conn_succ");
                        }
                        VpnAgent.getInstance().statShuntTraffic("vpn_8_shunt_load", "placement", "connected");
                    } else {
                        AppUtils.preloadAd(context, "exit_app", true);
                    }
                }
            }, 5000);
        }
    }

    public void checkServers() {
        // Only a known non-VIP user clears the fresh flag, so the next time the user is VIP a ping
        // refresh runs; a null user leaves it unchanged.
        if (VpnData.user != null && !VpnData.user.isVip()) {
            SnapPrefs.setLastVipFresh(getApplicationContext(), false);
        }
        long now = System.currentTimeMillis();
        // A non-VIP user with recommended VIP nodes and no refresh running gets a full refresh
        // with ping. Otherwise a VIP user without a fresh refresh gets one with ping, and anyone
        // else gets a refresh without ping.
        if (VpnData.isVipUser() || VpnAgent.getInstance().getRecommendedVipNodes().size() == 0 || CheckServerThread.isRunning()) {
            boolean lastVipFresh = SnapPrefs.isLastVipFresh(getApplicationContext());
            if (VpnData.isVipUser() && !lastVipFresh && !CheckServerThread.isRunning()) {
                new CheckServerThread(getApplicationContext()).enablePingServer(true).start();
                SnapPrefs.setLastVipFresh(getApplicationContext(), true);
            } else {
                // Both the last refresh and the last ping must be more than 300000 ms (5 min) old.
                // Example: a refresh 6 min ago but a ping 2 min ago skips this one.
                boolean needPingServer = now - SnapPrefs.getLongPref(getApplicationContext(), "pref_last_fresh_servers_mills", 0) > 300000L
                        && now - VpnSharePref.getInstance().getPingServerTime() > 300000L
                        && !CheckServerThread.isRunning();
                if (needPingServer) {
                    new CheckServerThread(this).enablePingServer(false).start();
                    SnapPrefs.putLongPref(getApplicationContext(), "pref_last_fresh_servers_mills", now);
                }
            }
        } else {
            new CheckServerThread(this).enablePingServer(true).start();
            SnapPrefs.putLongPref(getApplicationContext(), "pref_last_fresh_servers_mills", now);
        }
    }

    /**
     * Returns true as soon as a cached back_app ad exists, although the ad itself appears 1 s
     * later, after the loading dialog is dismissed.
     */
    private boolean showBackAd() {
        BaseAd ad = AdLoaderV2.getCachedAd(context, "back_app");
        if (ad != null) {
            showLoadingDialog(context.getString(R.string.loading_text));
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    dismissLoadingDialog();
                    // adShowing is set right before show so that the onStart after the ad is
                    // closed does not offer another back ad.
                    adShowing = true;
                    ad.show();
                }
            }, 1000);
            // The listener is attached right after posting, ahead of the delayed show, so clicks
            // on the ad record the click time.
            ad.setAdListener(new AdListenerAdapter() {
                @Override
                public void onClick() {
                    VpnAgent.getInstance().setAdClickTime(System.currentTimeMillis());
                }
            });
        } else {
            StatAgent.onEvent(context, "debug_no_return_ad", "get AD null");
            // Without an ad, a rating dialog is offered instead, but only while connected and
            // while ConnectFragment.sIsFragmentShowing is false.
            if (VpnAgent.getInstance().isConnected() && !ConnectFragment.sIsFragmentShowing) {
                RateDialogFragment fragment = RateManager.getRateFragment(context, "back_app");
                if (fragment != null) {
                    fragment.show(getSupportFragmentManager(), "rate");
                    fragment.setRateClickListener(new RateClickListenerAdapter() {
                        @Override
                        public void onFeedback() {
                            Intent intent = new Intent();
                            intent.setClass(context, ACFeedbackActivity.class);
                            if (VpnData.isVipUser()) {
                                intent.putExtra("email_required", true);
                            }
                            // configLoaded marks the trip to the feedback screen so that the
                            // return from it shows no back ad.
                            VpnConfig.configLoaded = true;
                            startActivity(intent);
                            StatAgent.onEvent(context, "stat_1_0_0_user_feedback", "from_back_app_rate");
                        }
                    });
                }
            }
        }
        return ad != null;
    }

    /**
     * Only recolors the tab buttons; a null intent, a missing tab or an unrecognized tab value
     * leaves them as they are.
     */
    private void handleTabExtra(Intent intent) {
        if (intent == null) {
            return;
        }
        String tab = intent.getStringExtra("tab");
        if (TextUtils.isEmpty(tab)) {
            return;
        }
        switch (tab) {
            case TAB_CONNECT:
                updateTabColors(CONNECT);
                break;
            case TAB_SERVER:
                updateTabColors(SERVER);
                break;
            case TAB_VIP:
                updateTabColors(VIP);
                break;
            case TAB_MORE:
                updateTabColors(MORE);
                break;
        }
    }

    /**
     * Builds a shared parameter map once and sends it with several launch events; the extra
     * indianConnection and indianNet keys are added only when the country code is "in".
     */
    private void reportLaunchStats() {
        Map<String, String> param = new HashMap<>();
        String country = AppUtils.getCountryCodeFromApp().toLowerCase();
        param.put("country", country);
        String connection = VpnAgent.getInstance().isConnected() ? "conneted" : "notConnected";
        param.put("connection", connection);
        String net = AppUtils.isWifiConnected(context) ? "wifi" : "mobile";
        param.put("net", net);
        if (TextUtils.equals("in", country)) {
            param.put("indianConnection", connection);
            param.put("indianNet", net);
        }
        reportLaunchEvent(param);
        // This reads launch_vpn before the write below, so the daily event fires at most once
        // per calendar day. Moving the write above this check would suppress it every time.
        if (!AppUtils.isToday(AppContext.getPrefs().getLong("launch_vpn", 0))) {
            StatAgent.onEvent(this, "stat_2_7_0_launch_vpn", param);
        }

        // first_launch_app is reset to now whenever the app version has changed.
        if (AppUtils.hasVersionChanged(this)) {
            AppContext.getPrefs().edit().putLong("first_launch_app", System.currentTimeMillis()).apply();
        }

        // Sent on every call, unlike the once-per-day launch event above.
        StatAgent.onEvent(this, "_1_5_1_launch_vpn_count", param);
        AppContext.getPrefs().edit().putLong("launch_vpn", System.currentTimeMillis()).apply();
    }

    /**
     * A launch time of 0 counts as a cold start and is always reported. Otherwise the launch is
     * reported only when isComingBack holds and more than 30000 ms have passed since that
     * launch time. For example, a launch time 20 s ago reports nothing.
     */
    private void reportLaunchEvent(Map<String, String> param) {
        // The launch time comes from AppContext; this method itself never updates it.
        long launchTime = AppContext.getInstance().getLaunchTime();
        if (launchTime == 0) {
            StatAgent.onEvent(getApplicationContext(), "vpn_0_launch");
            if (VpnConfig.currentNode != null && AppUtils.isNetworkConnected(context) && VpnAgent.getInstance().isConnected() == false) {
                StatAgent.onEvent(this, "vpn_4_ready_to_connect", param);
            }

        } else if (isComingBack()) {
            if (System.currentTimeMillis() - launchTime > 30000L) {
                StatAgent.onEvent(getApplicationContext(), "vpn_0_launch");
                if (VpnConfig.currentNode != null && AppUtils.isNetworkConnected(context) && VpnAgent.getInstance().isConnected() == false) {
                    StatAgent.onEvent(this, "vpn_4_ready_to_connect", param);
                }
            }
        }
    }

    /**
     * Applies the online floating-window setting only while floating_window_status_set_already is
     * false. Only 0 and 1 change the stored preference; other values, and any exception, leave it
     * unchanged.
     */
    private void syncFloatingWindowStatus() {
        if (!AppContext.getPrefs().getBoolean("floating_window_status_set_already", false)) {
            try {
                int enable = FirebaseConfigManager.getOnlineJson("float_window_status_v_3_1_0").optInt("enable");
                if (enable == 0) {
                    AppContext.getPrefs().edit().putBoolean("floating_window_status", false).apply();
                } else if (enable == 1) {
                    AppContext.getPrefs().edit().putBoolean("floating_window_status", true).apply();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void scheduleAppsFlyer() {
        // The session report and usage sync run 5 s after creation, not during it.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                AppsFlyerLib.getInstance().reportTrackSession(getApplicationContext());
                new AppUsageSyncThread().start();
            }
        }, 1000 * 5);
    }

    private void initViews() {
        connectLayout = (RelativeLayout) findViewById(R.id.main_tab_connect_Layout);
        serverLayout = (RelativeLayout) findViewById(R.id.main_tab_server_Layout);
        vipLayout = (RelativeLayout) findViewById(R.id.main_tab_vip_Layout);
        moreLayout = (RelativeLayout) findViewById(R.id.main_tab_more_Layout);

        connectTitle = (TextView) findViewById(R.id.main_tab_connect_title);
        serverTitle = (TextView) findViewById(R.id.main_tab_server_title);
        vipTitle = (TextView) findViewById(R.id.main_tab_vip_title);
        moreTitle = (TextView) findViewById(R.id.main_tab_more_title);

        vipRedDot = (ImageView) findViewById(R.id.main_tab_vip_reddot);
        splashContainer = (FrameLayout) findViewById(R.id.layout_container_splash);

        connectLayout.setOnClickListener(this);
        serverLayout.setOnClickListener(this);
        vipLayout.setOnClickListener(this);
        moreLayout.setOnClickListener(this);

        // Runs before the tab host exists, so only the button colors follow the intent here; the
        // tab is chosen from the same intent further down.
        handleTabExtra(getIntent());

        tabHost = (MyTabHost) findViewById(R.id.tabhost);
        // Tab fragments are placed in android.R.id.tabcontent and are tagged with the tab strings,
        // which the fragment lookups by tag rely on.
        tabHost.setup(this, getSupportFragmentManager(), android.R.id.tabcontent);
        tabHost.addTab(tabHost.newTabSpec(TAB_CONNECT).setIndicator("Home"), ConnectFragment.class, null);
        tabHost.addTab(tabHost.newTabSpec(TAB_SERVER).setIndicator("Location"), ServerListFragment.class, null);
        tabHost.addTab(tabHost.newTabSpec(TAB_VIP).setIndicator("VIP"), VipFragment.class, null);
        tabHost.addTab(tabHost.newTabSpec(TAB_MORE).setIndicator("More"), MoreFragment.class, null);
        tabHost.setOnTabChangedListener(this);

        int index = getTabIndex(getIntent());
        // -1 (no tab extra) falls back to the connect tab.
        if (index < 0) {
            index = 0;
        }
        tabHost.setCurrentTab(index);
    }

    /**
     * Maps the tab string to its constant and then to a tab host position. Example: "vip" gives 2,
     * an unknown string gives 0, a missing or empty extra gives -1, and a null intent gives 0.
     */
    public int getTabIndex(Intent intent) {
        int currentIndex = 0;
        if (intent != null) {
            String tab = intent.getStringExtra("tab");
            if (TextUtils.isEmpty(tab)) {
                return -1;
            }
            int index = -1;
            switch (tab) {
                case TAB_CONNECT:
                    index = CONNECT;
                    break;
                case TAB_SERVER:
                    index = SERVER;
                    break;
                case TAB_VIP:
                    index = VIP;
                    break;
                case TAB_MORE:
                    index = MORE;
                    break;
            }
            switch (index) {
                case CONNECT:
                    currentIndex = 0;
                    break;
                case SERVER:
                    currentIndex = 1;
                    break;
                case VIP:
                    currentIndex = 2;
                    break;
                case MORE:
                    currentIndex = 3;
                    break;
            }
        }
        return currentIndex;
    }

    @Override
    public void onBackPressed() {
        // The back key is consumed in this order: animate the splash away toward the connect
        // button's center, remove the VIP guide, go back to the connect tab, and only on the
        // connect tab try the exit ad or leave.
        if (splashFragment != null && splashFragment.isVisible()) {
            // The center lookups cast the fragment found by the connect tab tag, so the connect
            // tab must already be added.
            splashFragment.animateDismiss(getConnectCenterX(), getConnectCenterY(), false);
        } else if (vipGuideFragment != null && vipGuideFragment.isVisible()) {
            removeVipGuideFragment();
        } else {
            if (tabHost.getCurrentTab() != 0) {
                clickConnectTab();
            } else {
                boolean exitAdShown = showExitAd();
                if (!exitAdShown) {
                    exitApp();
                }
            }
        }
    }

    /**
     * Shows the exit layout in a dialog and closes it after 1 s; any dismissal, by the timer or by
     * the user, calls exitApp on the stored activity, which must be assigned before a broadcast
     * arrives.
     */
    private class ExitReceiver extends BroadcastReceiver {
        MainActivity activity;

        @Override
        public void onReceive(Context context, Intent intent) {
            DialogInterface.OnDismissListener listener = new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    activity.exitApp();
                }
            };
            Dialog dialog = new AlertDialog.Builder(activity).setView(R.layout.activity_exit2).setOnDismissListener(listener).show();
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                }
            };

            activity.handler.postDelayed(runnable, 1000);
        }
    }

    /**
     * Moves the task to the back instead of finishing, so the activity and its static fields stay
     * in place for the next return.
     */
    private void exitApp() {
        moveTaskToBack(true);
        unregisterExitReceiver();
    }

    private void unregisterExitReceiver() {
        // Clearing the field makes a second call do nothing instead of unregistering twice.
        if (receiver != null) {
            unregisterReceiver(receiver);
            receiver = null;
        }
    }

    /**
     * Only one listener is held; the last VipFragment to register wins.
     */
    public void setActivityResultListener(VipFragment vipFragment) {
        activityResultListener = vipFragment;
    }

    public void clearActivityResultListener() {
        activityResultListener = null;
    }

    @Override
    public void onTabChanged(String tabId) {

    }

    /**
     * unregisterExitReceiver treats a non-null value as registered.
     */
    ExitReceiver receiver;

    public float getConnectCenterX() {
        return ((ConnectFragment) getSupportFragmentManager().findFragmentByTag(TAB_CONNECT)).getCenterX();
    }

    public float getConnectCenterY() {
        return ((ConnectFragment) getSupportFragmentManager().findFragmentByTag(TAB_CONNECT)).getCenterY();
    }

    /**
     * VIP users get no exit ad. The placement gets a "_connected" suffix while connected; a native
     * ad is shown through ExitActivity and any other ad type directly, with closeAdListener
     * attached in both cases.
     */
    private boolean showExitAd() {
        if (VpnData.isVipUser()) {
            return false;
        }
        boolean isShown;
        String placement;
        if (VpnAgent.getInstance().isConnected()) {
            placement = "exit_app" + "_connected";
        } else {
            placement = "exit_app";
        }
        BaseAd ad = AdLoaderV2.getCachedAd(context, placement);
        if (ad != null) {
            ad.setAdListener(closeAdListener);
            if (ad instanceof BaseNativeAd) {
                isShown = startExitActivity();
            } else {
                adShowing = true;
                // The result of show is returned, so a failed show lets onBackPressed fall back to
                // exitApp.
                isShown = ad.show();
            }
        } else {
            isShown = false;
        }
        return isShown;
    }

    /**
     * One dialog is created lazily, made non-cancelable and reused with a new message. It is shown
     * only when the activity is not destroyed and the dialog is not already showing; exceptions
     * from show are printed, and true means it was actually shown.
     */
    private boolean showLoadingDialog(String message) {
        boolean result = false;
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(context);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setCancelable(false);
        }
        progressDialog.setMessage(message);
        try {
            if (!destroyed && !progressDialog.isShowing()) {
                progressDialog.show();
                result = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    private void dismissLoadingDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        // The dialog is dismissed before destruction, and destroyed is set afterwards so that
        // runnables still queued on the handler cannot show it again.
        dismissLoadingDialog();
        super.onDestroy();
        destroyed = true;
    }

    private boolean startExitActivity() {
        // Request code 10020 is matched in onActivityResult; this method returns true regardless,
        // since the result arrives later.
        startActivityForResult(new Intent(this, ExitActivity.class), 10020);
        return true;
    }

    /**
     * Nothing is shown if an ad is showing, the user returned from the app wall, or config was
     * loaded. Nothing is shown either if lastPauseTime is zero or less, or the return came within
     * 100 ms of it. Otherwise the back ad is tried only when isComingBack holds and the user
     * is not VIP.
     */
    private boolean tryShowBackAd() {
        boolean shown = false;
        if (!adShowing && !ConnectFragment.sReturnedFromAppWall && !VpnConfig.configLoaded) {
            if (lastPauseTime <= 0 || System.currentTimeMillis() - lastPauseTime <= 100) {

            } else {
                if (isComingBack()) {
                    if (!VpnData.isVipUser()) {
                        shown = showBackAd();
                    }
                } else {
                    StatAgent.onEvent(context, "debug_no_return_ad", "back in time limit");
                }
            }
        }
        return shown;
    }

    /**
     * Shared by both exit ad paths: closing the ad shows a leaving message and exits 1 s later,
     * and a click records the click time just as the back ad's listener does.
     */
    private AdListenerAdapter closeAdListener = new AdListenerAdapter() {

        @Override
        public void onClose() {
            showLoadingDialog(context.getString(R.string.exit_leaving));
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    dismissLoadingDialog();
                    exitApp();
                }
            }, 1000);
        }

        @Override
        public void onClick() {
            VpnAgent.getInstance().setAdClickTime(System.currentTimeMillis());
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results from ExitActivity: RESULT_OK exits at once, and result code 12 asks for
        // confirmation, where both the Exit button and cancelling the dialog exit and only the
        // Cancel button stays.
        if (requestCode == 10020) {
            if (resultCode == Activity.RESULT_OK) {
                exitApp();
            } else if (resultCode == 12) {
                AlertDialog dialog = new AlertDialog.Builder(this).setMessage("Are you sure to exit?").setPositiveButton("Exit", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        exitApp();
                    }
                }).setNegativeButton("Cancel", null).create();
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        exitApp();
                    }
                });
                dialog.show();
            }
        } else if (requestCode == 10019 && vipGuideFragment != null) {
            vipGuideFragment.onPurchaseFinished(requestCode, resultCode, data);
        } else if (activityResultListener == null || !activityResultListener.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(View v) {
        // Each branch recolors, switches the tab and marks the user click, so every tab press
        // counts as agreeing to the privacy terms.
        int currentTab = 0;
        int clickId = v.getId();
        if (clickId == R.id.main_tab_connect_Layout) {
            updateTabColors(CONNECT);
            currentTab = 0;
            tabHost.setCurrentTab(currentTab);
            markUserClickedConnect();
        } else if (clickId == R.id.main_tab_server_Layout) {
            updateTabColors(SERVER);
            currentTab = 1;
            tabHost.setCurrentTab(currentTab);
            markUserClickedConnect();
        } else if (clickId == R.id.main_tab_vip_Layout) {
            updateTabColors(VIP);
            // Called before the tab switch, so the red dot disappears and the seen flag is stored
            // on the first tap after it appears.
            markVipTabSeen();
            currentTab = 2;
            tabHost.setCurrentTab(currentTab);
            markUserClickedConnect();
        } else if (clickId == R.id.main_tab_more_Layout) {
            updateTabColors(MORE);
            currentTab = 3;
            tabHost.setCurrentTab(currentTab);
            markUserClickedConnect();
        }
        // getCurrentTabTag is read after the switch, so the stat names the new tab; a view with an
        // unknown id reports the tab that was already current.
        StatAgent.onEvent(context, "pro_1_0_0_main_tab", "tab", tabHost.getCurrentTabTag());
    }

    private void markUserClickedConnect() {
        // Any tab press records agreement to the privacy terms and sets user_click_connect_flag.
        VpnSharePref.getInstance().setAgreePrivacy(true);
        AppContext.getPrefs().edit().putBoolean("user_click_connect_flag", true).apply();
    }

    public void preloadMobVistaWall() {
        // Preloads the app wall with image preloading; the unit id is read from app config on each
        // call, and onResume triggers this 3 s after every resume.
        MobVistaSDK sdk = MobVistaSDKFactory.getMobVistaSDK();
        Map<String, Object> preloadMap = new HashMap<>();
        preloadMap.put("layout_type", 3);
        preloadMap.put("unit_id", AppUtils.getConfigValue(this, "mob_vista_app_wall_unit_id"));
        preloadMap.put("isPreloadImg", true);
        sdk.preload(preloadMap);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The version code is stored on every stop. The upgrade check in onCreate depends on it.
        AppContext.getPrefs().edit().putInt(VpnConfig.versionCodeKey, AppUtils.getAppVersionCode(context)).apply();
        // The back_app ad is preloaded under the same conditions tryShowBackAd checks, so it can
        // be cached by the time the user returns.
        if (!VpnConfig.configLoaded && !ConnectFragment.sReturnedFromAppWall && !adShowing && !VpnData.isVipUser()) {
            AdLoaderV2.preLoadAdReturnFirst(context, "back_app");
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Called when the splash finishes: hides the overlay container, offers an update dialog and
     * starts the ad preload that onStart held back while the splash was visible.
     */
    public void onSplashDone() {
        if (splashContainer != null) {
            splashContainer.setVisibility(View.GONE);
        }
        showUpdateDialogIfNeeded();
        loadAdOnActivityStart();
    }

    private void showUpdateDialogIfNeeded() {
        UpdateManager manager = UpdateManager.getInstance(getApplicationContext());
        if (manager.shouldShowDialog()) {
            manager.showUpdateDialog(this);
        }
    }

    /**
     * With CLEAR_TOP and SINGLE_TOP, an existing MainActivity is brought forward and receives the
     * "tab" extra in onNewIntent rather than a new instance being created.
     */
    public static void openVipTab(Activity activity) {
        Intent intent = new Intent(activity, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("tab", TAB_VIP);
        activity.startActivity(intent);
    }

    /**
     * True while either overlay is visible, since both occupy the same splash container.
     */
    public boolean isSplashShowing() {
        return (splashFragment != null && splashFragment.isVisible())
                || (vipGuideFragment != null && vipGuideFragment.isVisible());
    }

    /**
     * After onDestroy it returns without touching the static reference; otherwise the splash is
     * removed and the static field cleared, so a later showSplashFragment can add a new one.
     */
    public void removeSplashFragment() {
        if (destroyed) {
            return;
        }
        if (splashFragment != null) {
            try {
                getSupportFragmentManager().beginTransaction().remove(splashFragment).commitAllowingStateLoss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        splashFragment = null;
    }

    /**
     * Reached from the trial button and from the back key; clearing the field also makes
     * onActivityResult stop routing purchase results to the guide.
     */
    private void removeVipGuideFragment() {
        if (destroyed) {
            return;
        }
        if (vipGuideFragment != null) {
            try {
                getSupportFragmentManager().beginTransaction().remove(vipGuideFragment).commitAllowingStateLoss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        vipGuideFragment = null;
    }

    public ConnectFragment getConnectFragment() {
        return (ConnectFragment) getSupportFragmentManager().findFragmentByTag(MainActivity.TAB_CONNECT);
    }

    /**
     * For each tab, the pressed icon and focused color go to the selected tab and the normal ones
     * to the others. setBounds is needed because setCompoundDrawables draws with the drawable's
     * existing bounds.
     */
    private void updateTabColors(int currentTab) {
        Drawable connectIcon = getResources().getDrawable((currentTab == CONNECT) ? R.drawable.tab_vpn_pressed : R.drawable.tab_vpn_normal);
        assert connectIcon != null;
        connectIcon.setBounds(0, 0, connectIcon.getIntrinsicWidth(), connectIcon.getIntrinsicHeight());
        connectTitle.setTextColor(getResources().getColor((currentTab == CONNECT) ? R.color.tab_text_focused_color : R.color.tab_text_normal_color));
        connectTitle.setCompoundDrawables(null, connectIcon, null, null);

        Drawable serverIcon = getResources().getDrawable((currentTab == SERVER) ? R.drawable.tab_server_pressed : R.drawable.tab_server_normal);
        assert serverIcon != null;
        serverIcon.setBounds(0, 0, serverIcon.getIntrinsicWidth(), serverIcon.getIntrinsicHeight());
        serverTitle.setTextColor(getResources().getColor((currentTab == SERVER) ? R.color.tab_text_focused_color : R.color.tab_text_normal_color));
        serverTitle.setCompoundDrawables(null, serverIcon, null, null);

        Drawable vipIcon = getResources().getDrawable((currentTab == VIP) ? R.drawable.tab_vip_pressed : R.drawable.tab_vip_normal);
        assert vipIcon != null;
        vipIcon.setBounds(0, 0, vipIcon.getIntrinsicWidth(), vipIcon.getIntrinsicHeight());
        vipTitle.setTextColor(getResources().getColor((currentTab == VIP) ? R.color.tab_text_focused_color : R.color.tab_text_normal_color));
        vipTitle.setCompoundDrawables(null, vipIcon, null, null);

        Drawable moreIcon = getResources().getDrawable((currentTab == MORE) ? R.drawable.tab_more_pressed : R.drawable.tab_more_normal);
        assert moreIcon != null;
        moreIcon.setBounds(0, 0, moreIcon.getIntrinsicWidth(), moreIcon.getIntrinsicHeight());
        moreTitle.setTextColor(getResources().getColor((currentTab == MORE) ? R.color.tab_text_focused_color : R.color.tab_text_normal_color));
        moreTitle.setCompoundDrawables(null, moreIcon, null, null);

        // The current tab's button is made unclickable, so tapping it again does not re-run
        // onClick.
        connectLayout.setClickable(currentTab != CONNECT);
        serverLayout.setClickable(currentTab != SERVER);
        vipLayout.setClickable(currentTab != VIP);
        moreLayout.setClickable(currentTab != MORE);

        // Also sent when a "vip" tab extra arrives through handleTabExtra, not only on a VIP tab
        // tap.
        if (currentTab == VIP) {
            VpnAgent.getInstance().sendStat("vip_enter_page", "from", "tab_vip");
        }

    }
}
