/*
 * Builds and shows the alert that follows a failed VPN connection, with content that escalates
 * according to the "conn_vpn_error_count" preference, which ConnectingDialog increments each time
 * its progress animation ends without a connection. showRetryDialog first records the display in
 * "timeout_shown" and logs it. It then picks a stage: a plain retry for counts up to 2, change
 * plus feedback or VIP at 3, and change plus an optional promoted-app button from 4 on. Each
 * button is wired to one of the private listener factories, which update their own preference
 * counters, log stats and forward the choice to the caller's RetryActionListener.
 */
package com.velvovia.vpn.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;

import co.mellevel.lib.VpnAgent;
import co.mellevel.lib.ad.util.Util;
import co.mellevel.lib.stat.StatAgent;
import co.mellevel.lib.stat.config.FirebaseConfigManager;
import co.mellevel.lib.utils.VpnData;

import com.velvovia.vpn.activity.MainActivity;
import com.velvovia.vpn.app.AppContext;
import com.velvovia.vpn.app.ProtectorActivity;
import com.velvovia.vpn.util.AppUtils;

import free.vpn.unblock.proxy.hinduvpn.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ConnectErrorDialogs {

    /**
     * Returns the AlertDialog, already shown. The stage is read fresh on every call, so repeated
     * failures move the user from retry (0–2) to change (3) to the promo stage (4 and up).
     */
    public static Dialog showRetryDialog(Context context, final RetryActionListener listener) {
        Map<String, String> params = new HashMap<>();
        final SharedPreferences pres = AppContext.getPreferences();
        // The counter is stored before it is logged, so the first display reports "shown" = 1, the
        // next 2, and so on; the total lives in preferences and carries across launches.
        int shown = pres.getInt("timeout_shown", 0) + 1;
        pres.edit().putInt("timeout_shown", shown).apply();
        params.put("shown", String.valueOf(shown));
        StatAgent.onEvent(context, "stat_3_2_0_vpn_timeout", params);

        // Only read in this class; with the default 0, a user who has never timed out gets the
        // retry stage.
        final int count = AppContext.getPreferences().getInt("conn_vpn_error_count", 0);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // This stage has only a positive Retry button. Texts come from
        // AppUtils.getOnlineConfigString under the "retry_message" group, with a local string
        // resource passed alongside.
        if (count <= 2) {
            builder.setTitle(AppUtils.getOnlineConfigString(context, "retry_message", "retry1_title", R
                    .string.unable_connect_title));
            builder.setMessage(AppUtils.getOnlineConfigString(context, "retry_message", "retry1_text", R
                    .string.unable_connect_message0));

            // The count is captured so that onRetry and the "retry" stat report the same number
            // the dialog stage was chosen with.
            DialogInterface.OnClickListener positiveClickListener = retryClickListener(context, listener, count);
            builder.setPositiveButton(R.string.text_retry, positiveClickListener);
        } else if (count <= 3) {
            // One listener serves both buttons of this stage because it branches on the button
            // pressed: positive means change, negative means feedback.
            DialogInterface.OnClickListener clickListener = feedbackClickListener(context, listener);

            builder.setTitle(AppUtils.getOnlineConfigString(context, "retry_message", "retry2_title", R.string
                    .unable_connect_title));
            builder.setMessage(AppUtils.getOnlineConfigString(context, "retry_message", "retry2_text", R.string
                    .unable_connect_message1));
            builder.setPositiveButton(R.string.unable_connect_change, clickListener);
            // VIP users get the feedback button; others get a try-VIP button, whose listener
            // reacts only to the negative button.
            if (VpnData.isVipUser()) {
                builder.setNegativeButton(R.string.unable_connect_feedback, clickListener);
            } else {
                builder.setNegativeButton(R.string.error_dialog_try_vip, tryVipClickListener(context, listener));
            }
        } else if (count >= 4) {
            // The same listener handles the positive change and, when reused as the negative
            // button below, sends the user to the VIP tab.
            DialogInterface.OnClickListener clickListener = changeClickListener(context, listener);

            builder.setTitle(AppUtils.getOnlineConfigString(context, "retry_message", "retry3_title", R.string
                    .unable_connect_title));
            builder.setMessage(AppUtils.getOnlineConfigString(context, "retry_message", "retry3_text", R.string
                    .unable_connect_message2));
            builder.setPositiveButton(R.string.unable_connect_change, clickListener);

            // The promoted-app button is optional: without a "prom_apps.json" config the dialog
            // keeps only the change button.
            JSONObject json = FirebaseConfigManager.getOnlineJson("prom_apps.json");
            if (json != null) {
                try {
                    final String pkg = json.optString("pkg_name");
                    final String name = json.optString("app_name");
                    final String url = json.optString("ad_click");
                    String tryButtonText =
                            context.getString(R.string.connect_error_prom_app_btn, name);
                    // For non-VIP users the label becomes the promo text followed by the ad string
                    // in parentheses.
                    if (!VpnData.isVipUser()) {
                        tryButtonText = new StringBuilder(tryButtonText)
                                .append(" (")
                                .append(context.getString(R.string.ad))
                                .append(")")
                                .toString();
                    }

                    // An already installed promoted app is not offered again. The negative slot
                    // falls back to feedback for VIP users, or to the VIP tab through
                    // changeClickListener for others.
                    if (AppUtils.isPackageInstalled(context, pkg)) {
                        if (VpnData.isVipUser()) {
                            builder.setNegativeButton(R.string.unable_connect_feedback,
                                    feedbackClickListener(context, listener));
                        } else {
                            builder.setNegativeButton(R.string.text_try_vpn, clickListener);
                        }
                    } else {
                        builder.setNegativeButton(tryButtonText, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Records the click time under the package name plus
                                // "_custom_scene" in the ad library's preferences. It then opens
                                // the tracked ad URL when one is present, otherwise the package's
                                // Play Store page.
                                Util.getPres(context).edit().putLong(pkg + "_custom_scene", System.currentTimeMillis()).apply();
                                if (!TextUtils.isEmpty(url)) {
                                    Util.viewTrackedApp(context, url);
                                } else {
                                    AppUtils.openPlayStore(context, pkg);
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                    // A failure while building the promo button is only reported as a stat with
                    // the exception message; the dialog is still shown with the buttons set so
                    // far.
                    StatAgent.onEvent(context, "debug_retry_dialog_exception", e.getMessage());
                }
            }
        }
        return builder.show();
    }

    /**
     * Positive bumps "timeout_change", without the stat event that feedbackClickListener sends,
     * and calls onChange. Negative from ProtectorActivity starts MainActivity on the "vip" tab;
     * from MainActivity it switches tabs directly and logs the VIP page entry; any other context
     * gets no action.
     */
    private static DialogInterface.OnClickListener changeClickListener(final Context context, final RetryActionListener listener) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                final SharedPreferences pres = AppContext.getPreferences();
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    int change = pres.getInt("timeout_change", 0) + 1;
                    pres.edit().putInt("timeout_change", change).apply();
                    listener.onChange();
                } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                    // CLEAR_TASK together with NEW_TASK replaces the whole existing task, so back
                    // does not return to the protector screen.
                    if (context instanceof ProtectorActivity) {
                        Intent intent = new Intent(context, MainActivity.class);
                        intent.putExtra("tab", "vip");
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                    } else if (context instanceof MainActivity) {
                        ((MainActivity) context).clickVipTab();
                        VpnAgent.getInstance().sendStat("vip_enter_page", "from", "error_dialog");
                    }
                }
            }
        };
    }

    /**
     * Acts only on the positive button; after two recorded failures it sends "retry" = 2 and calls
     * onRetry(2).
     */
    private static DialogInterface.OnClickListener retryClickListener(final Context context, final RetryActionListener listener, final int count) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    Map<String, String> params = new HashMap<>();
                    params.put("retry", String.valueOf(count));
                    StatAgent.onEvent(context, "vpn_4_connect_fail_retry", params);
                    listener.onRetry(count);
                }
            }
        };
    }

    /**
     * Keeps separate running totals in "timeout_change" and "timeout_feedback" and logs each under
     * the same timeout event used for displays. Only the parameter key ("shown", "change",
     * "feedback") tells them apart.
     */
    private static DialogInterface.OnClickListener feedbackClickListener(final Context context, final RetryActionListener listener){
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                final SharedPreferences pres = AppContext.getPreferences();
                Map<String, String> params = new HashMap<>();
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    int change = pres.getInt("timeout_change", 0) + 1;
                    pres.edit().putInt("timeout_change", change).apply();
                    params.put("change", String.valueOf(change));
                    StatAgent.onEvent(context, "stat_3_2_0_vpn_timeout", params);
                    listener.onChange();
                } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                    int feedback = pres.getInt("timeout_feedback", 0) + 1;
                    pres.edit().putInt("timeout_feedback", feedback).apply();
                    params.put("feedback", String.valueOf(feedback));
                    StatAgent.onEvent(context, "stat_3_2_0_vpn_timeout", params);
                    listener.onFeedback();
                }
            }
        };
    }

    /**
     * Logs a "try_vip" key under the timeout event and calls onTryVip; it is only used as a
     * negative button, so other button codes are ignored.
     */
    private static DialogInterface.OnClickListener tryVipClickListener(final Context context, final RetryActionListener listener){
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_NEGATIVE) {
                    Map<String, String> params = new HashMap<>();
                    params.put("try_vip", "");
                    StatAgent.onEvent(context, "stat_3_2_0_vpn_timeout", params);
                    listener.onTryVip();
                }
            }
        };
    }

    /**
     * Callbacks the caller implements to carry out each choice; onRetry receives the error count
     * the dialog was built with.
     */
    public interface RetryActionListener {
        void onRetry(int count);

        void onChange();

        void onFeedback();

        void onTryVip();
    }

}
