/*
 * Runs the main connect screen of the VPN client. It turns the shared VpnAgent's callbacks into
 * button, timer and flag states, and after each connect it picks what goes into the child
 * container: a rate prompt, a native ad or a full-screen ad. Work comes in three ways: clicks,
 * VpnListener callbacks, and messages or runnables on uiHandler, which drive the pulse, the
 * network polling, the connect timer and the like dialog. State is shared through the static
 * VpnConfig.currentNode, selectedVpnNode and several SharedPreferences counters. onCreate adds the
 * listener, onCreateView inflates the layout once and then calls initData, and onDestroy removes
 * the receiver, the observers and the listener.
 */
package com.velvovia.vpn.fragment;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.VpnService;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import co.mellevel.lib.VpnAgent;
import co.mellevel.lib.VpnListener;
import co.mellevel.lib.VpnNode;
import co.mellevel.lib.ad.AdLoaderV2;
import co.mellevel.lib.ad.base.BaseAd;
import co.mellevel.lib.ad.interstitial.HomeFullAd;
import co.mellevel.lib.ad.native_ad.BaseNativeAd;
import co.mellevel.lib.fb.activity.ACFeedbackActivity;
import co.mellevel.lib.helper.NotificationHelper;
import co.mellevel.lib.net.CheckServerThread;
import co.mellevel.lib.net.PingService;
import co.mellevel.lib.rate.RateClickListenerAdapter;
import co.mellevel.lib.rate.RateDialogFragment;
import co.mellevel.lib.rate.RateManager;
import co.mellevel.lib.stat.StatAgent;
import co.mellevel.lib.stat.config.FirebaseConfigManager;
import co.mellevel.lib.stat.util.DebugLog;
import co.mellevel.lib.utils.VpnConstants;
import co.mellevel.lib.utils.VpnData;
import co.mellevel.lib.utils.VpnHelper;
import co.mellevel.lib.utils.VpnSharePref;
import co.mellevel.lib.utils.VpnUtils;
import co.mellevel.lib.vip.engine.VipSharePref;

import com.velvovia.vpn.activity.MainActivity;
import com.velvovia.vpn.apps.AppItem;
import com.velvovia.vpn.apps.VpnConfig;
import com.velvovia.vpn.app.AppContext;
import com.velvovia.vpn.app.AppwallHelper;
import com.velvovia.vpn.app.BaseActivity;
import com.velvovia.vpn.app.PrivacyPolicyActivity;
import com.velvovia.vpn.app.ProtectorActivity;
import com.velvovia.vpn.dialog.ConnectErrorDialogs;
import com.velvovia.vpn.dialog.ConnectingDialog;
import com.velvovia.vpn.dialog.VpnDisconnectDialog;
import com.velvovia.vpn.network.NetworkTypeDetector;
import com.velvovia.vpn.receiver.WifiStatusChangedReceiver;
import com.velvovia.vpn.update.UpdateManager;
import com.velvovia.vpn.util.AppUtils;
import com.velvovia.vpn.util.DialogHelper;
import com.velvovia.vpn.util.DisplayUtils;
import com.velvovia.vpn.util.AppNotificationHelper;
import com.velvovia.vpn.util.ShortcutIconUtils;
import com.velvovia.vpn.util.ShortcutUtils;
import com.velvovia.vpn.view.ShakeLayout;

import free.vpn.unblock.proxy.hinduvpn.R;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A single onClick serves all the views that initViews registers, matching them by id or by
 * identity.
 */
public class ConnectFragment extends BaseFragment implements View.OnClickListener {
    /**
     * What codes for uiHandler. Each loop re-sends or removes only its own code, so one loop can
     * be stopped without touching the others.
     */
    private static final int MSG_PULSE_GO_BTN = 1;
    private static final int MSG_CHECK_NETWORK = 2;
    private static final int MSG_UPDATE_TIME = 3;
    private static final int MSG_SHOW_LIKE_DIALOG = 4;
    /**
     * Fallback interval for scheduleKeepAlive, 3,600,000 ms. A keep_alive_ping value in the
     * channel config, given in minutes, replaces it.
     */
    private static final int HEARTBEAT_INTERVAL = 60 * 60 * 1000; // 1 hour
    /**
     * Set true when addFragment commits a child. It is cleared on every removeFragment call, even
     * when that call is paused or removes nothing, and in onDestroy.
     */
    public static boolean sIsFragmentShowing = false;

    /**
     * Set only after the app-wall activity has started. The next onResume clears it and resets
     * BaseActivity.lastPauseTime to now.
     */
    public static boolean sReturnedFromAppWall = false;
    private View privacyLayout;
    private View connectSuccessLayout;
    private View rootView;

    /**
     * Holds the retry dialog from showConnectDialog, not a disconnect page. tryAutoConnect holds
     * back while it is showing.
     */
    private Dialog disconnectDialog;

    // views
    private ShakeLayout connectButtonLayout;
    private TextView connectTimeView;
    private ImageView connectVipCrown;
    private ImageView connectSuccessFlag;
    private ImageView connectGoCircleBg;
    private ImageView connectGoIcon;
    /**
     * Built once in initViews on the go circle background and restarted by each MSG_PULSE_GO_BTN.
     */
    private ObjectAnimator goCircleAnimator;
    private ImageView actionBarIcon;
    private TextView privacyProductName;
    private TextView privacyTextView;
    /**
     * The host cast to MainActivity in onCreate, and again in onCreateView if it is still null.
     * Most callbacks use it without a null check.
     */
    private MainActivity mainActivity;
    /**
     * Created on the first onConnecting and reused afterwards. Its dismiss listener is replaced on
     * every connect attempt.
     */
    private ConnectingDialog connectingDialog;
    /**
     * True from onPause to onResume. While it is true, child fragment transactions are skipped and
     * the delayed connect in connectWithDelay does nothing.
     */
    private boolean isPaused = false;
    // center x, center y of the action bar icon
    private float centerX = 0, centerY = 0;
    /**
     * Node for the next manual connect or retry. It is set by tryNextNode, by onDisconnected (next
     * recommended node) and by onConnectClicked, and copied into VpnConfig.currentNode before
     * connect.
     */
    private VpnNode selectedVpnNode;
    private VpnAgent vpnAgent;
    /**
     * Created on the first updateSplashIcon call from the application context.
     */
    private AppwallHelper appWallHelper;
    /**
     * Non-null only between registerStatusReceiver and unregisterStatusReceiver, which is how both
     * methods avoid a double register or unregister.
     */
    private BroadcastReceiver statusReceiver;

    /**
     * Makes tryAutoConnect act at most once per fragment instance, once it gets past the
     * update-dialog check.
     */
    private boolean autoConnectChecked = false;
    /**
     * The latest native ad child. showNativeAd replaces it on every call, and its showing flag is
     * read by canShowNativeAd.
     */
    private NativeAdFragment nativeAdFragment;
    /**
     * Set on each connect dismiss by RateManager. It may be null, and every caller of
     * showRateFragment checks that first.
     */
    private RateDialogFragment rateFragment;
    /**
     * Preference key for the lifetime count of successful connections. onConnected increments it
     * and maybeShowLikeDialog reads it.
     */
    private final String connectSuccessKey = "count_connect_success";
    /**
     * Start of the current attempt, set in onConnecting. It is the base for the elapsed seconds in
     * the success and fail stats.
     */
    private long connectStartTime;
    /**
     * Replaced with a new detector on every initData call. It is read by MSG_CHECK_NETWORK and
     * onResume.
     */
    private NetworkTypeDetector networkTypeDetector;

    /**
     * Built with the no-argument constructor, so it binds to the looper of the thread that creates
     * the fragment. Every message and runnable below runs there, on the same thread as the views
     * they change.
     */
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_PULSE_GO_BTN:
                    goCircleAnimator.start();
                    // The pulse re-arms itself every 6 s until its messages are removed. onStart
                    // removes pending pulses first so that two loops never run at once, and
                    // onStop removes them so that no loop runs while the screen is away.
                    uiHandler.sendEmptyMessageDelayed(MSG_PULSE_GO_BTN, 6000);
                    break;
                // Polls once a second while the radio is off. The first check that finds any other
                // network type calls cancelConnectRetry and does not post again, which ends the
                // loop.
                case MSG_CHECK_NETWORK:
                    if (networkTypeDetector.getNetworkType() != NetworkTypeDetector.RADIO_OFF) {
                        cancelConnectRetry();
                    } else {
                        uiHandler.sendEmptyMessageDelayed(MSG_CHECK_NETWORK, 1000);
                    }
                    break;
                // Posts updateTimeRunnable, which sends this code again after 1 s while connected.
                // Removing MSG_UPDATE_TIME in onPause, onDisconnected or onError stops the
                // ticking.
                case MSG_UPDATE_TIME:
                    uiHandler.post(updateTimeRunnable);
                    break;
                // like_client is saved as soon as the dialog is shown, so maybeShowLikeDialog will
                // not schedule it again whichever button is pressed.
                case MSG_SHOW_LIKE_DIALOG:
                    showLikeDialog();
                    AppContext.getPreferences().edit().putBoolean("like_client", true).apply();
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Added to the VpnAgent in onCreate and removed in onDestroy, so its callbacks can arrive
     * while no view is attached.
     */
    private VpnListener vpnListener = new VpnListener() {

        @Override
        public void onPrepared() {
            // Auto-connect waits until the splash is gone. checkConnectionRunnable polls for the
            // same moment.
            if (!isSplashShowing()) {
                tryAutoConnect();
            }
        }

        @Override
        public void onAuth(Intent intent) {
            FragmentUtils.startVpnAuthActivity(ConnectFragment.this, intent);
        }

        @Override
        public void onConnecting(VpnNode node) {
            // Reset on every attempt, including automatic retries. The success or fail stat
            // therefore measures from the latest attempt.
            connectStartTime = System.currentTimeMillis();
            if (connectingDialog == null) {
                connectingDialog = new ConnectingDialog(mainActivity);
            }
            // Decides the after-connect content only when the connecting dialog closes, reading
            // the agent's state at that moment rather than when connecting began.
            connectingDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (vpnAgent.isConnected()) {
                        long times = VipSharePref.getInstance().getConnectSuccessTimes();
                        // With three or fewer recorded successes the rate prompt is forced. After
                        // that RateManager may return null.
                        if (times <= 3) {
                            rateFragment = RateManager.forceGetRateFragment(mainActivity, "conn_succ");
                        } else {
                            rateFragment = RateManager.getRateFragment(mainActivity, "conn_succ");
                        }
                        BaseAd ad = null;
                        // VIP users never get a cached ad, so for them only the rate prompt path
                        // below can run.
                        if (!VpnData.isVipUser()) {
                            ad = AdLoaderV2.getCachedAd(mainActivity, "vpn_conn_succ");
                        }
                        if (DebugLog.isDebug()) {
                            Log.e("ratelog", "ad = " + ad);
                            Log.e("ratelog", "mRatingFragment = " + rateFragment);
                        }
                        // No ad: the rate prompt is shown if there is one, and the stat records
                        // whether it was.
                        if (ad == null) {
                            HashMap<String, String> params = new HashMap<>();
                            if (rateFragment != null) {
                                params.put("get_rate", "Yes");
                                showRateFragment();
                            } else {
                                params.put("get_rate", "No");
                            }
                            StatAgent.onEvent(mainActivity, "debug_rate_succ_no_ad", params);
                        } else {
                            // The loaded ad is shown as a native child only when there is no rate
                            // prompt and the ad is native but not the home full-screen kind.
                            if (rateFragment == null && (ad instanceof BaseNativeAd) && !(ad instanceof HomeFullAd)) {
                                showNativeAd((BaseNativeAd) ad);
                            } else {
                                // A rate prompt takes the container; without one, a cached native
                                // ad from the connect-success placement is tried instead.
                                if (rateFragment != null) {
                                    showRateFragment();
                                }
                                if (rateFragment == null) {
                                    showCachedNativeAd();
                                }

                                boolean allowFullAd = RateManager.allowFullAd(mainActivity, "conn_succ");
                                if (DebugLog.isDebug()) {
                                    Log.e("ratelog", "allowFullAd = " + allowFullAd);
                                }
                                // The full-screen ad also needs at least three recorded successes.
                                // For example, times 2 shows nothing here even when allowFullAd is
                                // true.
                                if (allowFullAd && times >= 3) {
                                    ad.show();
                                }
                            }
                        }
                    } else {
                        // The dialog closed without a connection, so for non-VIP users the "vip"
                        // placement ad is loaded ahead of time.
                        if (!VpnData.isVipUser()) {
                            AppUtils.preloadAd(mainActivity, "vip", false);
                        }
                    }

                }
            });
            // A second onConnecting while the dialog is already up reuses it instead of stacking
            // another.
            if (!connectingDialog.isShowing()) {
                connectingDialog.show();
            }
            AppContext.getPreferences().edit().putBoolean("enable_native_ad", true).apply();
        }

        @Override
        public void onConnected(VpnNode node) {


            // Starts the once-a-second timer loop that ends in updateTimeRunnable.
            uiHandler.sendEmptyMessage(MSG_UPDATE_TIME);
            updateUiState(VpnConstants.STATUS_CONNECTED);

            ((NotificationManager) mainActivity.getSystemService(Context.NOTIFICATION_SERVICE))
                    .cancel(1);

            // The callback may pass null, and then the current node from VpnConfig is used for the
            // stats.
            if (node == null) {
                node = VpnConfig.currentNode;
            }
            if (node != null) {
                try {
                    JSONObject jsonObject = new JSONObject(AppContext.getPreferences().
                            getString("node_speed_history", "{}"));
                    if (jsonObject.has(node.getIp())) {
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // The stored history is checked as raw text, so the node counts as tested if its
                // country code appears anywhere in that JSON string.
                String countryCodes = AppContext.getPreferences().getString("country_speed_history", "{}");
                if (countryCodes.contains(node.getCountry())) {
                    StatAgent.onEventValue(mainActivity, "_1_6_7_tested_vpn_success", FragmentUtils.createStatsParams("true"), FragmentUtils.elapsedSeconds(connectStartTime));
                } else {
                    StatAgent.onEventValue(mainActivity, "_1_6_7_untested_vpn_success", FragmentUtils.createStatsParams("false"), FragmentUtils.elapsedSeconds(connectStartTime));
                }
            }
            final SharedPreferences preferences = AppContext.getPreferences();
            // The daily success stat fires only when AppUtils.isToday rejects the last stored
            // success time, which is rewritten just below.
            if (!AppUtils.isToday(preferences.getLong("conn_vpn_success", 0))) {
                StatAgent.onEvent(mainActivity, "stat_2_7_0_conn_vpn_success", FragmentUtils.createStatsParams());
            }
            // A success resets the error and timeout counters to zero, so onDisconnected reports
            // no failure until new errors are counted. The saved time is also where the connect
            // timer starts.
            SharedPreferences.Editor spEditor = preferences.edit();
            spEditor.putInt("conn_vpn_error_count", 0);
            spEditor.putInt("timeout_shown", 0);
            spEditor.putInt("timeout_change", 0);
            spEditor.putInt("timeout_feedback", 0);
            spEditor.putInt("timeout_change_server", 0);
            spEditor.putLong("conn_vpn_success", System.currentTimeMillis());
            spEditor.apply();
            NotificationHelper.setNotificationActivityClass(MainActivity.class);
            AppContext.getPreferences().edit().putBoolean("show_server_list", false).apply();

            // count successful connections
            long numConnectSuccess = AppContext.getPreferences().getLong(connectSuccessKey, 0);
            // maybeShowLikeDialog, called next, reads this new count.
            AppContext.getPreferences().edit().putLong(connectSuccessKey, numConnectSuccess + 1).apply();

            maybeShowLikeDialog();
            scheduleKeepAlive();

            // After a version change the built-in app list is reloaded and the protector shortcut
            // is added again from a freshly drawn bitmap.
            if (AppUtils.hasVersionChanged(mainActivity)) {
                AppItem.loadApps(mainActivity, true);
                List<AppItem> appList = VpnConfig.builtinApps;
                Bitmap bitmap = ShortcutIconUtils.createShortcutBitmap(mainActivity, appList);
                if (null != bitmap) {
                    ShortcutUtils.addShortcut(mainActivity, bitmap, "VPN Protector", ProtectorActivity.class, false);
                }
            }

            UpdateManager.getInstance(getContext()).checkOnlineConfig();

            // A second success counter, kept in VipSharePref, separate from connectSuccessKey. It
            // is the one the dismiss listener reads as times.
            long successTimes = VipSharePref.getInstance().getConnectSuccessTimes();
            VipSharePref.getInstance().setConnectSuccessTimes(++successTimes);
        }

        // The last traffic report, to turn the engine's session totals into a speed.
        private long lastTxBytes, lastRxBytes, lastTrafficTime;

        @Override
        public void onTrafficUpdated(long txBytes, long rxBytes) {
            // Bytes per second since the last report: down is rx, up is tx. A new session starts
            // its totals again, so its first report only sets the base.
            long now = System.currentTimeMillis();
            // The guard also skips a report when the clock has not moved, which would divide by
            // zero, or when either total went down.
            if (lastTrafficTime > 0 && now > lastTrafficTime && rxBytes >= lastRxBytes && txBytes >= lastTxBytes) {
                long millis = now - lastTrafficTime;
                // Example: 250,000 more rx bytes over 2,000 ms gives 250,000 * 1000 / 2000 =
                // 125,000 bytes per second down.
                AppNotificationHelper.getInstance(mainActivity).showSpeedNotification((rxBytes - lastRxBytes) * 1000 / millis,
                        (txBytes - lastTxBytes) * 1000 / millis);
            }
            lastTxBytes = txBytes;
            lastRxBytes = rxBytes;
            lastTrafficTime = now;
        }

        @Override
        public void onDisconnected(VpnNode node) {
            // The timer stops here; updateTimeRunnable clears the text on its next run once the
            // agent reports disconnected.
            uiHandler.removeMessages(MSG_UPDATE_TIME);
            // The ongoing speed notification (id -1) leaves with the connection.
            ((NotificationManager) mainActivity.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(-1);
            // A failure is reported only when conn_vpn_error_count is positive and above
            // timeout_shown. Both are reset on success, so a normal disconnect after a good
            // session reports nothing.
            int shownCount = AppContext.getPreferences().getInt("timeout_shown", 0);
            int errorCount = AppContext.getPreferences().getInt("conn_vpn_error_count", 0);
            if (errorCount > 0 && errorCount > shownCount) {
                StatAgent.onEvent(mainActivity, "vpn_4_connect_start");
                StatAgent.onEventValue(mainActivity, "vpn_4_connect_fail", FragmentUtils.createStatsParams(), FragmentUtils.elapsedSeconds(connectStartTime));

                if (node == null) {
                    node = VpnConfig.currentNode;
                }
                if (node != null) {

                    String countryCodes = AppContext.getPreferences().getString("country_speed_history", "{}");
                    if (countryCodes.contains(node.getCountry())) {
                        StatAgent.onEventValue(mainActivity, "_1_6_7_tested_vpn_fail", FragmentUtils.createStatsParams("true"), FragmentUtils.elapsedSeconds(connectStartTime));
                    } else {
                        StatAgent.onEventValue(mainActivity, "_1_6_7_untested_vpn_fail", FragmentUtils.createStatsParams("false"), FragmentUtils.elapsedSeconds(connectStartTime));
                    }
                }

                // Prepares the node that onRetry in dialogCallback will use. It may be null, and
                // then the failed node is tried again.
                selectedVpnNode = AppUtils.getNextRecommendedNode(node);
                showConnectDialog();
            }
            // Every disconnect ends in the idle state, whether or not it was a failure.
            updateUiState(VpnConstants.STATUS_IDLE);
        }

        @Override
        public void onError(int error, String message) {
            // An error stops the timer and closes the connecting dialog but leaves the button
            // state as it was, showing only a toast.
            uiHandler.removeMessages(MSG_UPDATE_TIME);
            if (connectingDialog != null && connectingDialog.isShowing()) {
                connectingDialog.dismiss();
            }
            Toast.makeText(mainActivity, mainActivity.getResources().getString
                    (R.string.network_empty), Toast.LENGTH_LONG).show();
        }

        // Always allows the agent to move on to another port.
        @Override
        public boolean tryNextPort(int oldPort, String nodeIp) {

            return true;
        }

        // A null node means there is no candidate and the agent is told no. Otherwise the node
        // becomes both the selected and the current node.
        @Override
        public boolean tryNextNode(VpnNode node) {
            boolean recommendNodeReady;
            if (node != null) {
                selectedVpnNode = node;
                VpnConfig.currentNode = node;
                recommendNodeReady = true;
            } else {
                recommendNodeReady = false;
            }
            return recommendNodeReady;
        }
    };

    /**
     * Shows the retry dialog only while the fragment is visible, closing any earlier one first so
     * at most one is open. If showing it throws, the error is printed and the field stays null.
     */
    private void showConnectDialog() {
        if (isVisible()) {
            if (disconnectDialog != null) {
                disconnectDialog.dismiss();
                disconnectDialog = null;
            }
            try {
                disconnectDialog = ConnectErrorDialogs.showRetryDialog(mainActivity, dialogCallback);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Registers the listener before any view exists. Callbacks that touch views rely on
     * onCreateView having run by the time they fire.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mainActivity = (MainActivity) getActivity();
        vpnAgent = VpnAgent.getInstance();

        vpnAgent.addVpnListener(vpnListener);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (mainActivity == null) {
            mainActivity = (MainActivity) getActivity();
        }
        // rootView is kept across view recreations, so the views are looked up once while initData
        // runs on every call.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_connect, container, false);
            initViews();

        }
        initData();
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The pulse starts 1 s after start, and only while the connect button is visible.
        if (connectButtonLayout.getVisibility() == View.VISIBLE) {
            uiHandler.removeMessages(MSG_PULSE_GO_BTN);
            uiHandler.sendEmptyMessageDelayed(MSG_PULSE_GO_BTN, 1000);
        }
        // The first splash check runs 200 ms after start; checkConnectionRunnable keeps polling
        // from there.
        uiHandler.postDelayed(checkConnectionRunnable, 200);
    }

    @Override
    public void onResume() {
        super.onResume();

        isPaused = false;

        // The privacy strip stays hidden once the user has clicked connect or is flagged as an
        // upgrade user.
        boolean upgradeUser = AppContext.getPreferences().getBoolean("is_upgrade_user_flag", false);
        if (AppContext.getPreferences().getBoolean("user_click_connect_flag", false) || upgradeUser) {
            privacyLayout.setVisibility(View.INVISIBLE);
        } else {
            privacyLayout.setVisibility(View.VISIBLE);
        }

        // A tag that is null or "splash" gets the placeholder image, any other tag gets the
        // animation. updateSplashIcon, called next, can override both the tag and the image.
        if (actionBarIcon.getTag() == null
                || (actionBarIcon.getTag() != null && ((String) actionBarIcon.getTag()).equalsIgnoreCase("splash"))) {
            actionBarIcon.setImageResource(R.drawable.ic_splash_ad_placeholder);
        } else {
            actionBarIcon.setImageResource(R.drawable.appwall_gif_anim);
            Drawable drawable = actionBarIcon.getDrawable();
            if (drawable instanceof AnimationDrawable) {
                ((AnimationDrawable) drawable).start();
            }
        }
        updateSplashIcon();

        // Reads the icon's position now that the view is laid out. The getters fall back to fixed
        // values while it is still zero.
        updateIconRect();

        if (sReturnedFromAppWall) {
            sReturnedFromAppWall = false;
            BaseActivity.lastPauseTime = System.currentTimeMillis();
        }

        // When MainActivity has recorded a shown ad, the VPN is disconnected here and the flag
        // cleared, so this happens once per flag.
        if (MainActivity.adShown) {
            vpnAgent.disconnect();
            MainActivity.adShown = false;
        }

        if (MainActivity.launchedFromProtector) {
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                }
            }, 500);
            MainActivity.launchedFromProtector = false;
        }

        // With the radio off, the one-second network poll starts and the connection state is not
        // synced on this resume.
        if (networkTypeDetector.getNetworkType() == NetworkTypeDetector.RADIO_OFF) {
            scheduleConnectRetry();
        } else {
            if (vpnAgent.isConnected()) {
                updateUiState(VpnConstants.STATUS_CONNECTED);
                uiHandler.sendEmptyMessage(MSG_UPDATE_TIME);
                // Coming back while connected, a non-VIP user with no rate prompt gets a cached
                // native ad only if the online config has "enable" set to true.
                if (!VpnData.isVipUser() && rateFragment == null) {
                    JSONObject config = FirebaseConfigManager.getOnlineJson("connected_native_ad_return_config.json");
                    if (config != null && config.optBoolean("enable")) {
                        showCachedNativeAd();
                    }
                }
            } else {
                updateUiState(VpnConstants.STATUS_IDLE);

                // Without a connection, any rate prompt left from the last session is removed.
                removeFragment(rateFragment);
            }

            // Runs on every resume when the radio is on. It does nothing while a native ad or rate
            // prompt is already in the container.
            checkHomeNativeAd();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        isPaused = true;
        // The timer does not tick while paused. onResume sends MSG_UPDATE_TIME again if the agent
        // is still connected.
        uiHandler.removeMessages(MSG_UPDATE_TIME);
    }

    @Override
    public void onStop() {
        super.onStop();
        // The pulse loop stops with the screen; onStart starts it again.
        uiHandler.removeMessages(MSG_PULSE_GO_BTN);
    }

    /**
     * Must run once on a freshly inflated rootView before any lifecycle or click method reads
     * these fields.
     */
    public void initViews() {
        actionBarIcon = (ImageView) rootView.findViewById(R.id.connect_action_bar_icon);

        privacyLayout = rootView.findViewById(R.id.main_bottom_privacy_layout);
        privacyProductName = (TextView) rootView.findViewById(R.id.main_privace_product_name);
        privacyTextView = (TextView) rootView.findViewById(R.id.main_privacy_tv);
        // The product name text comes from the library's own resources, not from this app's R.
        privacyProductName.setText(co.mellevel.lib.vip.R.string.vip_guide_privacy_prefix_v2);

        connectButtonLayout = (ShakeLayout) rootView.findViewById(R.id.connect_btn_layout);
        connectGoCircleBg = (ImageView) rootView.findViewById(R.id.connect_go_circle_bg);
        connectGoIcon = (ImageView) rootView.findViewById(R.id.connect_go_icon);
        // The pulse animator is tied to the circle background view created just above.
        goCircleAnimator = FragmentUtils.createPulseAnimator(connectGoCircleBg);

        connectSuccessLayout = rootView.findViewById(R.id.connect_success_layout);
        connectSuccessFlag = (ImageView) rootView.findViewById(R.id.connect_success_flag);
        connectVipCrown = (ImageView) rootView.findViewById(R.id.connect_vip_crown);
        connectTimeView = (TextView) rootView.findViewById(R.id.connect_time_view);

        connectButtonLayout.setOnClickListener(this);
        actionBarIcon.setOnClickListener(this);
        privacyLayout.setOnClickListener(this);
        privacyTextView.setOnClickListener(this);
    }

    /**
     * A fresh detector is created on each call. The receiver and the observer are each added once
     * per fragment, however often the view is made again.
     */
    private void initData() {
        networkTypeDetector = new NetworkTypeDetector(mainActivity);

        // Both calls are guarded against running twice: the receiver by its null check, the
        // observer by the single shared instance.
        registerStatusReceiver();
        WifiStatusChangedReceiver.getObservable().addObserver(wifiStatusObserver);
    }

    // One instance, so that the observable, which skips an observer it already has, holds it once.
    private final WifiStatusObserver wifiStatusObserver = new WifiStatusObserver();

    /**
     * Reports are taken as a number: state 0 starts the network poll and any other value cancels
     * it. An argument that does not parse makes Integer.parseInt throw inside update.
     */
    private class WifiStatusObserver implements Observer {

        @Override
        public void update(Observable o, Object arg) {
            if (arg != null) {
                final int state = Integer.parseInt(arg.toString());
                // The handling is posted to uiHandler, so it runs on the handler's thread whatever
                // thread the observable notifies from.
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (state == 0) {
                            scheduleConnectRetry();
                        } else {
                            cancelConnectRetry();
                        }
                    }
                });

            }
        }
    }

    private void registerStatusReceiver() {
        // Registered only with a new receiver: a second registration would deliver each
        // broadcast twice.
        if (statusReceiver == null) {
            statusReceiver = new StatusReceiver();
            mainActivity.registerReceiver(statusReceiver, new IntentFilter(VpnHelper.getActivateStatusAction()));
        }
    }

    /**
     * Casts getActivity without a null check. checkConnectionRunnable guards against a missing
     * activity before it calls this.
     */
    private boolean isSplashShowing() {
        return ((MainActivity) getActivity()).isSplashShowing();
    }

    /**
     * Refreshes the action-bar icon for the splash and app-wall state, and shows or hides it by
     * VIP status.
     */
    public void updateSplashIcon() {
        if (appWallHelper == null) {
            appWallHelper = new AppwallHelper(mainActivity.getApplicationContext());
        }
        // The tag is reset to "splash" first and changed to "appwall" below only when the
        // conditions hold, and onClick reads it.
        actionBarIcon.setTag("splash");
        // The condition reduces to: no splash fragment, or a splash that is not finished and has
        // shown its ad. For example, an unfinished splash whose ad was not shown keeps the
        // "splash" tag.
        if (((MainActivity.splashFragment == null) || (MainActivity.splashFragment != null
                && !MainActivity.splashFragment.isFinished()))
                && (MainActivity.splashFragment == null || (MainActivity.splashFragment != null && MainActivity.splashFragment.adShown))) {

            if (!VpnData.isVipUser()) {
                actionBarIcon.setTag("appwall");
                actionBarIcon.setVisibility(View.VISIBLE);
                actionBarIcon.setImageResource(R.drawable.appwall_gif_anim);
                Drawable drawable = actionBarIcon.getDrawable();
                if (drawable instanceof AnimationDrawable) {
                    ((AnimationDrawable) drawable).start();
                }
            }
        }

        // Visibility depends only on VIP status in the end, overriding whatever the branch above
        // set.
        if (VpnData.isVipUser()) {
            actionBarIcon.setVisibility(View.GONE);
        } else {
            actionBarIcon.setVisibility(View.VISIBLE);
        }

    }

    /**
     * When user click connect for the first time, they should accept our privacy statement.
     */
    public void acceptPrivacy() {
        // The agreement is saved in two places. user_click_connect_flag is the one onResume reads
        // to keep the privacy strip hidden.
        VpnSharePref.getInstance().setAgreePrivacy(true);
        AppContext.getPreferences().edit().putBoolean("user_click_connect_flag", true).apply();
        if (privacyLayout.getVisibility() == View.VISIBLE) {
            privacyLayout.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onClick(View v) {

        if (v.getId() == R.id.main_privacy_tv) {
            startActivity(new Intent(mainActivity, PrivacyPolicyActivity.class));
        } else if (v == actionBarIcon) {
            // While an unfinished splash still owns the icon, a click shows the splash again and
            // switches the tag, so the next click opens the app wall.
            if (((String) actionBarIcon.getTag()).equalsIgnoreCase("splash")
                    && MainActivity.splashFragment != null && !MainActivity.splashFragment.isFinished()) {
                MainActivity.splashFragment.animateShow();
                actionBarIcon.setTag("appwall");
                mainActivity.getSplashContainer().setVisibility(View.VISIBLE);
            } else {
                try {
                    // The app-wall activity is looked up by class name at runtime. If it is
                    // missing, the exception is caught and printed and nothing else happens.
                    Class clazz = Class.forName("com.mobvista.msdk.shell.MVActivity");
                    Intent intent = new Intent(mainActivity, clazz);
                    intent.putExtra("unit_id", AppUtils.getConfigValue(mainActivity, "mob_vista_app_wall_unit_id"));
                    startActivity(intent);
                    // Set only after startActivity returns without throwing, so onResume resets
                    // the pause time only after a real app-wall visit.
                    sReturnedFromAppWall = true;
                    StatAgent.onEvent(mainActivity,
                            "_1_5_7_click_app_wall",
                            "vpn_status",
                            VpnAgent.getInstance().isConnected() ? "connected" : "unconnected");

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        } else if (v == connectButtonLayout) {
            onConnectClicked();
        }
    }

    private void openDisconnectPage() {
        Intent intent = new Intent(mainActivity, VpnDisconnectDialog.class);
        startActivity(intent);
    }

    /**
     * Policy check, then disconnect if connected. Otherwise, with no network the poll starts, with
     * invalid server data a server check runs and the server tab opens, and only then does it
     * connect.
     */
    private void onConnectClicked() {
        if (FragmentUtils.checkPolicyViolation(mainActivity)) {
            return;
        }
        if (vpnAgent.isConnected()) {
            // disconnect
            openDisconnectPage();
            StatAgent.onEvent(mainActivity, "vpn_5_disconnect");
        } else {


            if (!AppUtils.isNetworkConnected(mainActivity)) {
                scheduleConnectRetry();
            } else if (!VpnData.isServerValid()) {
                new CheckServerThread(getContext()).start();
                mainActivity.clickConnectTab();
            } else {
                // With no usable selection the recommended node is used and serversReady is set to
                // true. A node picked by the user keeps serversReady false.
                if (selectedVpnNode == null || TextUtils.isEmpty(selectedVpnNode.getIp())) {
                    selectedVpnNode = AppUtils.getRecommendedNode();
                    VpnConfig.currentNode = selectedVpnNode;
                    VpnConfig.serversReady = true;
                } else {
                    VpnConfig.currentNode = selectedVpnNode;
                    VpnConfig.serversReady = false;
                }
                Log.e("connect", "ip =" + VpnConfig.currentNode.getIp());
                vpnAgent.connect(VpnConfig.currentNode, AppUtils.getDebugServer());
                // when user click for connecting
                acceptPrivacy();
                StatAgent.onEvent(mainActivity, "stat_2_1_0_touch_to_connect", AppUtils.getNetworkCountryCode(mainActivity));
            }
        }
    }

    public void tryAutoConnect() {
        // An update dialog that is showing does not use up the single auto-connect try, because
        // the flag is set only after this check.
        if (UpdateManager.getInstance(getContext()).isDialogShowing() || autoConnectChecked) {
            return;
        }
        autoConnectChecked = true;
        boolean connectWhenVpnStarts = AppContext.getPreferences().getBoolean("connect_when_vpn_starts", true);
        // Auto-connect needs all of these: agent prepared, not opened from the protector, not
        // connected, no retry dialog showing, not a first launch, the connect-when-start
        // preference (true by default), and no server check running.
        if (vpnAgent.isPrepared() && mainActivity.notFromProtector && !vpnAgent.isConnected()
                && (disconnectDialog == null || !disconnectDialog.isShowing())
                && !mainActivity.firstLaunch && connectWhenVpnStarts
                && !CheckServerThread.isRunning()) {
            connectWithDelay();
        }
    }

    public void connectWithDelay() {
        // delay 0.5s, or 1s after disconnecting
        if (FragmentUtils.checkPolicyViolation(mainActivity)) {
            // A policy violation or no network returns at once, without any delayed work.
            return;
        }
        if (!AppUtils.isNetworkConnected(mainActivity)) {
            return;
        }

        int delay = 500;
        if (vpnAgent.isConnected()) {
            vpnAgent.disconnect();
            delay = 1000;
        }

        // The delayed run checks the node and the pause flag again, because either can change
        // within the delay. The stat event fires even when the connect is skipped.
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (VpnConfig.currentNode != null && !isPaused) {
                    vpnAgent.connect(VpnConfig.currentNode, AppUtils.getDebugServer());
                }

                StatAgent.onEvent(mainActivity, "stat_2_1_0_touch_to_connect", AppUtils.getNetworkCountryCode(mainActivity));
            }
        }, delay);
    }

    /**
     * Sets the views for idle, connecting or connected. A state that matches no case changes
     * nothing.
     */
    private void updateUiState(int state) {
        switch (state) {
            case VpnConstants.STATUS_CONNECTING: // connecting
                connectTimeView.setText(getResources().getString(R.string.status_connecting));
                break;
            case VpnConstants.STATUS_IDLE: // welcome
                connectButtonLayout.setVisibility(View.VISIBLE);
                connectTimeView.setText("");
                connectGoIcon.setVisibility(View.VISIBLE);
                connectSuccessLayout.setVisibility(View.GONE);
                // The rate prompt is removed only when the agent is really disconnected, even when
                // idle is asked for.
                if (!vpnAgent.isConnected()) {
                    removeFragment(rateFragment);
                }
                break;
            case VpnConstants.STATUS_CONNECTED: // connected
                connectButtonLayout.setVisibility(View.VISIBLE);
                connectGoIcon.setVisibility(View.GONE);
                connectSuccessLayout.setVisibility(View.VISIBLE);
                connectTimeView.setTextColor(mainActivity.getResources().getColor(R.color.vpn_connected_color));

                try {
                    // Example: a node flag "US" loads "flags/us.png". A null node or flag throws,
                    // which is caught, and the old flag image stays.
                    String assetName = String.format(Locale.US, "flags/%s.png",
                            VpnConfig.currentNode.getFlag().toLowerCase(Locale.US));
                    BitmapDrawable flag = AppUtils.loadAssetDrawable(mainActivity, assetName);
                    if (flag != null) {
                        connectSuccessFlag.setImageDrawable(flag);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

                // update ic_vip_crown ui
                if (VpnData.isVipUser()) {
                    // Records whether the user was VIP at this connect. The crown shows only for a
                    // VIP user on a VIP node.
                    AppContext.getVipPreferences().edit().putBoolean("is_vip_before", true).apply();
                    if (VpnConfig.currentNode != null && VpnConfig.currentNode.isVip()) {
                        connectVipCrown.setVisibility(View.VISIBLE);
                    } else {
                        connectVipCrown.setVisibility(View.GONE);
                    }
                } else {
                    AppContext.getVipPreferences().edit().putBoolean("is_vip_before", false).apply();
                    connectVipCrown.setVisibility(View.GONE);
                }

                break;
            default:
                break;
        }
    }

    /**
     * Tries the connect-success placement's two platform keys in a fixed order and shows the first
     * cached native ad found.
     */
    private void showCachedNativeAd() {
        BaseAd ad = AdLoaderV2.getCachedPlatformAd(mainActivity, "vpn_conn_succ", "native_fb");
        if (ad == null) {
            ad = AdLoaderV2.getCachedPlatformAd(mainActivity, "vpn_conn_succ", "native_advanced_admob");
        }
        if (DebugLog.isDebug()) {
            Log.e("ratelog", "BaseNativeAd = " + ad);
        }
        if (ad != null && ad instanceof BaseNativeAd) {
            showNativeAd((BaseNativeAd) ad);
        }
    }

    /**
     * Shows a cached home native ad, or starts a load whose callback shows it later if the
     * container is still free by then.
     */
    private void checkHomeNativeAd() {
        if (!canShowNativeAd()) {
            return;
        }
        BaseAd ad = AdLoaderV2.getCachedAd(mainActivity, "home_page_navite");
        if (ad == null) {
            AdLoaderV2.loadAd(mainActivity, "home_page_navite", AdLoaderV2.LoadStrategy.RETURN_FIRST, new AdLoaderV2.AdLoaderListener() {
                @Override
                public void onAdLoaded(BaseAd ad) {
                    if (canShowNativeAd()) {
                        if (ad instanceof BaseNativeAd) {
                            showNativeAd((BaseNativeAd) ad);
                        }
                    }
                }

                @Override
                public void onError(String error) {

                }
            }, false);
        }

        if (DebugLog.isDebug()) {
            Log.e("ratelog", "checkToShowHomePageNativeAd BaseNativeAd = " + ad);
        }
        // When nothing was cached, ad is null here and only the asynchronous load above can show
        // something.
        if (ad != null && ad instanceof BaseNativeAd) {
            showNativeAd((BaseNativeAd) ad);
        }

    }

    /**
     * True only when no native ad is marked showing and the rate prompt is not added.
     */
    private boolean canShowNativeAd() {
        return (nativeAdFragment == null || !nativeAdFragment.isShowing()) && (rateFragment == null || !rateFragment.isAdded());
    }

    /**
     * Every call creates a new child fragment under the connect-success placement name, even for
     * the home ad. It removes itself when its view reports GONE.
     */
    private void showNativeAd(BaseNativeAd ad) {
        if (ad != null) {
            nativeAdFragment = new NativeAdFragment();
            Bundle args = new Bundle();
            args.putString("placement", "vpn_conn_succ");
            nativeAdFragment.setArguments(args);
            nativeAdFragment.setAdData("vpn_conn_succ", ad);

            if (nativeAdFragment != null) {
                addFragment(nativeAdFragment);
                nativeAdFragment.setVisibilityListener(new NativeAdFragment.VisibilityListener() {
                    @Override
                    public void onVisibilityChanged(int visibility) {
                        if (visibility == View.GONE) {
                            removeFragment(nativeAdFragment);
                            nativeAdFragment.setShowing(false);
                        }
                    }
                });
            }
        }
    }

    /**
     * rateFragment must not be null, because the listener is set on it directly. Any native ad is
     * removed first so the two do not share the container.
     */
    private void showRateFragment() {
        removeFragment(nativeAdFragment);
        addFragment(rateFragment);
        // Closing the prompt removes it from the container, and asking for feedback opens the
        // feedback screen.
        rateFragment.setRateClickListener(new RateClickListenerAdapter() {
            @Override
            public void onDismiss() {
                removeFragment(rateFragment);
            }

            @Override
            public void onFeedback() {
                openFeedback();
            }
        });
    }

    private void addFragment(Fragment fragment) {
        // While paused nothing is added, so an ad or prompt that arrives then is dropped, not
        // queued.
        if (isPaused) {
            return;
        }
        // A fragment that is already added is skipped, so showing the same rate prompt twice
        // commits only once.
        if (fragment != null && !fragment.isAdded()) {
            getChildFragmentManager().beginTransaction()
                    .add(R.id.connect_extra_layout, fragment)
                    .commit();
            // Marks the field, which at this point is the same object that showNativeAd just
            // created and passed in.
            if (fragment instanceof NativeAdFragment) {
                nativeAdFragment.setShowing(true);
            }
            sIsFragmentShowing = true;
        }
    }

    private void removeFragment(Fragment fragment) {
        // The showing flag is cleared before the pause check, so it can read false while a child
        // is still attached.
        sIsFragmentShowing = false;
        if (isPaused) {
            return;
        }
        if (fragment != null && fragment.isAdded()) {
            getChildFragmentManager().beginTransaction().remove(fragment).commit();
        }
    }

    /**
     * Does nothing while connected. A single pending check is kept, so repeated calls never stack
     * polls.
     */
    private void scheduleConnectRetry() {
        if (vpnAgent.isConnected()) {
            return;
        }
        if (!uiHandler.hasMessages(MSG_CHECK_NETWORK)) {
            uiHandler.sendEmptyMessageDelayed(MSG_CHECK_NETWORK, 1000);
        }
    }

    /**
     * Does nothing while connected. Otherwise it drops any pending network check.
     */
    private void cancelConnectRetry() {
        if (vpnAgent.isConnected()) {
            return;
        }
        if (uiHandler.hasMessages(MSG_CHECK_NETWORK)) {
            uiHandler.removeMessages(MSG_CHECK_NETWORK);
        }

        if (!vpnAgent.isPrepared()) {

        }
    }

    /**
     * Polls every 200 ms until the splash is gone, then tries auto-connect once. It stops if the
     * activity is null or finishing.
     */
    private Runnable checkConnectionRunnable = new Runnable() {
        @Override
        public void run() {
            if (getActivity() == null || getActivity().isFinishing()) {
                return;
            }

            if (isSplashShowing()) {
                uiHandler.postDelayed(checkConnectionRunnable, 200);
            } else {
                tryAutoConnect();
                uiHandler.removeCallbacks(checkConnectionRunnable);
            }
        }
    };

    /**
     * Stores the icon's on-screen centre. centerY is half the rect's centre, so a centre y of 100
     * px stores 50. A view that is not laid out yields zeros.
     */
    public void updateIconRect() {
        Rect rect = new Rect();
        actionBarIcon.getGlobalVisibleRect(rect);
        centerX = rect.centerX();
        centerY = rect.centerY() / 2;
    }

    /**
     * Falls back to the screen width minus 40 dp when no position is stored. Example: 1080 px wide
     * at density 3 gives 1080 - 120 = 960.
     */
    public float getCenterX() {
        if (centerX == 0) {
            centerX = DisplayUtils.getScreenWidth(mainActivity) - DisplayUtils.dpToPx(mainActivity, 40);
        }
        return centerX;
    }

    /**
     * Falls back to 25 dp, 75 px at density 3, when no position is stored.
     */
    public float getCenterY() {
        if (centerY == 0) {
            centerY = DisplayUtils.dpToPx(mainActivity, 25f);
        }
        return centerY;
    }

    private void maybeShowLikeDialog() {
        long countConnectSuccess = AppContext.getPreferences().getLong(connectSuccessKey, 0);
        // Matches the 5th, 55th, 105th success and so on. Over 30 in total_byte_count_today is
        // also required, and like_client must not be set yet.
        if (countConnectSuccess % 50 == 5) {
            long usedTrafficMB = AppContext.getPreferences().getLong("total_byte_count_today", 0);
            // The dialog is sent through uiHandler with a 4 s delay, where MSG_SHOW_LIKE_DIALOG
            // shows it and saves like_client.
            if (usedTrafficMB > 30 && !AppContext.getPreferences().getBoolean("like_client", false)) {
                uiHandler.sendEmptyMessageDelayed(MSG_SHOW_LIKE_DIALOG, 4000);
            }
        }
    }

    /**
     * Actions for the retry dialog that showConnectDialog opens after a failed connect.
     */
    ConnectErrorDialogs.RetryActionListener dialogCallback = new ConnectErrorDialogs.RetryActionListener() {

        @Override
        public void onRetry(int currentMode) {
            // The next recommended node, prepared when the connection failed, takes the retry;
            // with none left the failed node is tried again.
            if (selectedVpnNode != null) {
                VpnConfig.currentNode = selectedVpnNode;
            }
            vpnAgent.connect(VpnConfig.currentNode, AppUtils.getDebugServer());
        }

        // Switches the host to the server list so the user can choose another node.
        @Override
        public void onChange() {
            mainActivity.clickConnectTab();
        }

        @Override
        public void onFeedback() {
            openFeedback();
        }

        // Opens the VIP tab through MainActivity's static helper, using the current activity.
        @Override
        public void onTryVip() {
            MainActivity.openVipTab(getActivity());
        }
    };
    /**
     * Shows the time since the saved success timestamp, for example 3,725,000 ms as "01:02:05". It
     * re-sends MSG_UPDATE_TIME only while connected.
     */
    private Runnable updateTimeRunnable = new Runnable() {
        @Override
        public void run() {
            if (!vpnAgent.isConnected()) {
                connectTimeView.setText("");
            } else {
                long startTime = AppContext.getPreferences().getLong("conn_vpn_success", 0);

                // A missing timestamp counts from now, so the display shows 00:00:00.
                if (startTime == 0) {
                    startTime = System.currentTimeMillis();
                }

                long duration = System.currentTimeMillis() - startTime;
                // Minutes and seconds are the totals minus whole hours and whole minutes. For
                // 3,725,000 ms: 62 - 60 = 2 minutes and 3725 - 3720 = 5 seconds.
                String timeString = String.format(Locale.US, "%02d:%02d:%02d"
                        , TimeUnit.MILLISECONDS.toHours(duration)
                        , TimeUnit.MILLISECONDS.toMinutes(duration) - TimeUnit.HOURS
                                .toMinutes(TimeUnit.MILLISECONDS.toHours(duration))
                        , TimeUnit.MILLISECONDS.toSeconds(duration) - TimeUnit.MINUTES
                                .toSeconds(TimeUnit.MILLISECONDS.toMinutes(duration)));
                connectTimeView.setText(timeString);

                uiHandler.sendEmptyMessageDelayed(MSG_UPDATE_TIME, 1000);
            }
        }
    };

    /**
     * Dialog id 13 sends a positive click to the page-opening branch of dialogListener.
     */
    private void showLikeDialog() {
        DialogHelper.showDialog(mainActivity, 13,
                mainActivity.getString(R.string.text_discover_like_us_btn) + "?",
                mainActivity.getString(R.string.text_dialog_like_us),
                mainActivity.getString(R.string.dialog_ok),
                mainActivity.getString(R.string.text_maybe_later),
                0, dialogListener);
    }

    private DialogHelper.DialogListener dialogListener = new DialogHelper.DialogListener() {
        @Override
        public void onCancel(int id) {

        }

        @Override
        public void onPositiveClick(int id) {
            // Positive clicks are routed by dialog id: 0 asks for VPN consent again, 11 opens
            // feedback, 3 calls updateUiState(-1), and 13 opens the page.
            switch (id) {
                case 0:
                    // prompt the user to reauthorize.
                    Intent intent = VpnService.prepare(mainActivity);
                    FragmentUtils.startVpnAuthActivity(ConnectFragment.this, intent);
                    StatAgent.onEvent(AppContext.getInstance(), "stat_2_6_6_reopen_authority_dialog");
                    break;
                case 11:
                    openFeedback();
                    break;
                case 3:
                    updateUiState(-1);
                    break;
                case 13:
                    try {
                        startActivity(AppUtils.buildFacebookIntent(mainActivity, mainActivity.getString(R.string.facebook_page_id)));
                        // like_client is saved only after the page activity starts. If no app can
                        // handle the intent, a toast is shown instead.
                        AppContext.getPreferences().edit().putBoolean("like_client", true).apply();
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(mainActivity, "Something wrong happens!", Toast.LENGTH_SHORT).show();
                    }
                    break;

                default:
                    break;
            }

        }

        @Override
        public void onNeutralClick(int id) {

        }

    };

    /**
     * VIP users must give an email for feedback. VpnConfig.configLoaded is set to true on every
     * opening.
     */
    private void openFeedback() {
        Intent intent = new Intent();
        intent.setClass(mainActivity, ACFeedbackActivity.class);
        if (VpnData.isVipUser()) {
            intent.putExtra("email_required", true);
        }
        VpnConfig.configLoaded = true;
        startActivity(intent);
        StatAgent.onEvent(mainActivity, "stat_1_0_0_user_feedback", "from_setting");
    }

    /**
     * Reacts to the activate-status broadcast registered in registerStatusReceiver. A missing step
     * extra reads as 0.
     */
    private class StatusReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            int step = intent.getIntExtra("step", 0);
            // Once the servers are checked, a fresh recommended node is chosen unless already
            // connected, and the host is told to check servers.
            if (step == VpnConstants.STEP_SERVERS_CHECKED) {
                if (!vpnAgent.isConnected()) {
                    VpnConfig.currentNode = AppUtils.getRecommendedNode();
                }
            }
            if (step == VpnConstants.STEP_SERVERS_CHECKED) {
                mainActivity.checkServers();
            }
        }
    }

    /**
     * Does nothing when the agent has no selected node. Otherwise it sets the keep-alive server
     * and starts a repeating ping alarm.
     */
    private void scheduleKeepAlive() {
        VpnNode keepAliveNode = VpnAgent.getInstance().getSelectedNode();
        if (keepAliveNode != null) {
            String checkedCountry = AppContext.getPreferences().getString("checked_country", null);
            VpnUtils.setKeepAliveServer(mainActivity, keepAliveNode.getIp(), 0, checkedCountry);
            long intervalMs = HEARTBEAT_INTERVAL;
            JSONObject jsonObject = AppUtils.getChannelConfig(mainActivity, "app_config");
            if (jsonObject != null) {
                long keepAlive = jsonObject.optLong("keep_alive_ping", 60);
                // The config is in minutes. For example, keep_alive_ping 30 gives 1,800,000 ms,
                // and a missing key gives 60, the same as the fallback.
                intervalMs = keepAlive * 60 * 1000;
            }
            Intent intent = new Intent(mainActivity, PingService.class);
            PendingIntent pendingIntent = PendingIntent.getService(mainActivity, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager alarm = (AlarmManager) mainActivity.getSystemService(Context.ALARM_SERVICE);
            // Uses the same service intent and request code each time, so the new repeating alarm
            // replaces the earlier one instead of adding to it. RTC alarms do not wake the device.
            alarm.setRepeating(AlarmManager.RTC, System.currentTimeMillis() + intervalMs, intervalMs, pendingIntent);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 10019 is the VPN consent result. On approval the current node is connected;
        // on cancel the screen goes idle.
        if (requestCode == 10019) {
            if (resultCode == Activity.RESULT_OK) {
                updateUiState(5);
                // authorized
                vpnAgent.connect(VpnConfig.currentNode, AppUtils.getDebugServer());
                StatAgent.onEvent(mainActivity, "vpn_4_vpn_auth_succ");
            } else {
                StatAgent.onEvent(mainActivity, "vpn_4_vpn_auth_cancel");
                updateUiState(VpnConstants.STATUS_IDLE);
                // The reauthorize dialog is offered only while is_shown_reauthority_dialog is
                // false.
                if (!AppContext.getPreferences().getBoolean("is_shown_reauthority_dialog", false)) {
                    FragmentUtils.showReauthorizeDialog(this, mainActivity);
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroy() {
        unregisterStatusReceiver();
        // deleteObservers clears every observer of the shared observable, not just this fragment's
        // one.
        WifiStatusChangedReceiver.getObservable().deleteObservers();
        if (connectingDialog != null && connectingDialog.isShowing()) {
            connectingDialog.dismiss();
        }
        sIsFragmentShowing = false;
        super.onDestroy();

        // The listener is removed last, after super.onDestroy, so the agent stops calling into
        // this fragment only at that point.
        vpnAgent.removeVpnListener(vpnListener);
    }

    /**
     * Resets the field after unregistering, so a later registerStatusReceiver registers a new
     * receiver.
     */
    private void unregisterStatusReceiver() {
        if (mainActivity != null && statusReceiver != null) {
            mainActivity.unregisterReceiver(statusReceiver);
            statusReceiver = null;
        }
    }
}
