/*
 * Static helpers for the VPN connect flow. They build analytics parameters for connection events,
 * measure elapsed connect time, create a scale pulse animation, run a locale and country check
 * that can block with a dialog, and ask for VPN consent again. The consent dialog's positive
 * button passes the VpnService consent intent to startVpnAuthActivity, which launches it from the
 * given ConnectFragment.
 */
package com.velvovia.vpn.fragment;

import android.animation.Keyframe;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.VpnService;
import android.os.Build;
import android.os.LocaleList;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import co.mellevel.lib.stat.StatAgent;
import co.mellevel.lib.utils.VpnData;

import com.velvovia.vpn.app.AppContext;
import com.velvovia.vpn.apps.VpnConfig;
import com.velvovia.vpn.util.AppUtils;

import free.vpn.unblock.proxy.hinduvpn.R;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class FragmentUtils {

    /**
     * Builds the common event parameters: the stored connection error count (0 if unset), the app
     * country code, the VIP flag and whether servers are ready. Only the first vararg is kept,
     * under the key hasTested. For example, createStatsParams("a", "b") gives hasTested=a, and a
     * null or empty call leaves the key out.
     */
    public static Map<String, String> createStatsParams(String... urls) {
        int errorCount = AppContext.getAppPrefs().getInt("conn_vpn_error_count", 0);
        Map<String, String> eventParams = new HashMap<>();
        eventParams.put("tried", String.valueOf(errorCount));
        eventParams.put("country", AppUtils.getCountryCodeFromApp());
        eventParams.put("is_vip", VpnData.isVipUser() + "");
        eventParams.put("autoSelect", VpnConfig.serversReady ? "auto" : "not-auto");

        if (urls != null && urls.length != 0) {
            eventParams.put("hasTested", urls[0]);
        }

        return eventParams;
    }

    /**
     * Returns whole seconds since start, capped at 60. A duration that is zero, negative or over
     * one minute reports 60. For example, a start 2,500 ms ago gives 2. The cast applies to
     * duration before the division, and the cap keeps duration within int range.
     */
    public static int elapsedSeconds(long start) {
        long duration = System.currentTimeMillis() - start;
        if (duration <= 0 || duration > 60 * 1000) {
            return 60;
        }
        return (int) duration / 1000;
    }

    /**
     * Makes a uniform scale pulse over 400 ms: 95% at the start, then 97%, a dip to 94% through
     * the middle, 97% again and finally full size. The caller must start the returned animator.
     */
    public static ObjectAnimator createPulseAnimator(View target) {
        PropertyValuesHolder scaleXHolder = PropertyValuesHolder.ofKeyframe(View.SCALE_X,
                Keyframe.ofFloat(0f, 0.95F),
                Keyframe.ofFloat(0.1f, 0.97F),
                Keyframe.ofFloat(0.2f, 0.97F),
                Keyframe.ofFloat(0.3f, 0.97F),
                Keyframe.ofFloat(0.4f, 0.94F),
                Keyframe.ofFloat(0.5f, 0.94F),
                Keyframe.ofFloat(0.6f, 0.94F),
                Keyframe.ofFloat(0.7f, 0.94F),
                Keyframe.ofFloat(0.8f, 0.97F),
                Keyframe.ofFloat(0.9f, 0.97F),
                Keyframe.ofFloat(1f, 1F));

        PropertyValuesHolder scaleYHolder = PropertyValuesHolder.ofKeyframe(View.SCALE_Y,
                Keyframe.ofFloat(0f, 0.95F),
                Keyframe.ofFloat(0.1f, 0.97F),
                Keyframe.ofFloat(0.2f, 0.97F),
                Keyframe.ofFloat(0.3f, 0.97F),
                Keyframe.ofFloat(0.4f, 0.94F),
                Keyframe.ofFloat(0.5f, 0.94F),
                Keyframe.ofFloat(0.6f, 0.94F),
                Keyframe.ofFloat(0.7f, 0.94F),
                Keyframe.ofFloat(0.8f, 0.97F),
                Keyframe.ofFloat(0.9f, 0.97F),
                Keyframe.ofFloat(1f, 1F));
        ObjectAnimator pulseAnimator = ObjectAnimator.ofPropertyValuesHolder(target, scaleXHolder, scaleYHolder);
        pulseAnimator.setDuration(400);
        return pulseAnimator;
    }

    /**
     * Returns true after showing a non-cancelable notice when the primary locale is zh-CN and the
     * app country code is CN or the literal "??". In that case it also sends the matching code as
     * a violate_policy event. Any other combination returns false with no side effect.
     */
    public static boolean checkPolicyViolation(Context context) {
        Locale locale;
        // From API 24 the first entry of the user's locale list is used; older releases expose
        // only one default Locale.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            locale = LocaleList.getDefault().get(0);
        } else {
            locale = Locale.getDefault();
        }

        String language = locale.getLanguage() + "-" + locale.getCountry();
        String countryCode = AppUtils.getCountryCodeFromApp();

        if ("zh-CN".equalsIgnoreCase(language) && ("CN".equalsIgnoreCase(countryCode) || "??".equals(countryCode))) {
            if ("CN".equalsIgnoreCase(countryCode)) {
                StatAgent.onEvent(context, "violate_policy", "CN");
            } else if ("??".equals(countryCode)) {
                StatAgent.onEvent(context, "violate_policy", "??");
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setCancelable(false);
            builder.setTitle("Note");
            builder.setPositiveButton(context.getString(android.R.string.ok), null);
            builder.setMessage(R.string.policy_violation);
            builder.show();
            return true;
        }

        return false;
    }

    /**
     * The shown flag is stored as soon as the dialog appears, whichever button is pressed later.
     * Below API 21 an extra layout fills the dialog body.
     */
    public static void showReauthorizeDialog(final ConnectFragment fragment, final Context context) {
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // prepare returns the system consent intent, or null when this app already holds
                // consent; either value is passed on unchanged.
                Intent intent = VpnService.prepare(context);
                startVpnAuthActivity(fragment, intent);
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.dialog_title_tip);
        builder.setMessage(R.string.reauthorize_message);
        builder.setPositiveButton(R.string.dialog_reauthority_msg, listener);
        builder.setNegativeButton(R.string.dialog_feedback_no, null);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            View view = LayoutInflater.from(context).inflate(R.layout.layout_reauthority_dialog, null);
            builder.setView(view);
        }
        builder.show();

        AppContext.getAppPrefs().edit().putBoolean("is_shown_reauthority_dialog", true).apply();
    }

    /**
     * Request code 10019 routes the user's answer to the fragment's onActivityResult. Any failure
     * to launch is caught, shown as a long toast with the reauthorize text and logged as a cancel
     * with reason not_supported.
     */
    public static void startVpnAuthActivity(final ConnectFragment fragment, Intent intent) {
        try {
            fragment.startActivityForResult(intent, 10019);
            StatAgent.onEvent(fragment.getContext(), "vpn_4_vpn_auth_show");
        } catch (Throwable e) {
            e.printStackTrace();
            Toast.makeText(fragment.getContext(), R.string.reauthorize_message, Toast.LENGTH_LONG).show();
            StatAgent.onEvent(fragment.getContext(), "vpn_4_vpn_auth_cancel", "reason", "not_supported");
        }
    }
}
