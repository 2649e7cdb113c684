/*
 * Full-screen dialog that animates a VPN connection attempt and decides its outcome. onStart
 * builds a progress animator whose natural end counts as a timeout: it increments
 * "conn_vpn_error_count", disconnects and closes the dialog. A broadcast receiver watches the VPN
 * status. On connected, it waits until at least minConnectTime has passed since the start;
 * finishConnection then cancels the animator, plays the success animation and shrinks the ripple,
 * whose end dismisses the dialog. A message handler drives the ripple reveal and the five-dot
 * loop, and dismiss tears down the listener, receiver, messages and animator that onStart set up.
 */
package com.velvovia.vpn.dialog;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.Keyframe;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatDialog;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import co.mellevel.lib.VpnAgent;
import co.mellevel.lib.VpnNode;
import co.mellevel.lib.ad.AdLoaderV2;
import co.mellevel.lib.stat.StatAgent;
import co.mellevel.lib.utils.VpnConstants;
import co.mellevel.lib.utils.VpnData;
import co.mellevel.lib.utils.VpnHelper;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.velvovia.vpn.activity.MainActivity;
import com.velvovia.vpn.anim.SuccessAnimation;
import com.velvovia.vpn.app.AppContext;
import com.velvovia.vpn.apps.VpnConfig;
import com.velvovia.vpn.listener.VpnEventAdapter;
import com.velvovia.vpn.util.AppUtils;
import com.velvovia.vpn.view.ColorRippleView;
import com.velvovia.vpn.view.SectorProgressView;

import free.vpn.unblock.proxy.hinduvpn.R;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class ConnectingDialog extends AppCompatDialog {
    /**
     * Minimum milliseconds the connecting screen stays up before a successful connection is shown;
     * used by VpnStatusReceiver.
     */
    private int minConnectTime = 10000;
    /**
     * Milliseconds the progress sector takes to fill from 0 to 100; reaching the end without a
     * connection counts as a timeout.
     */
    private int connectDuration = 20000;
    /**
     * Wall-clock start of the attempt, set 200 ms after the animator starts. 0 means unset or
     * already reported, and getElapsedSeconds turns an unset start into 60.
     */
    private long connectStartTime = 0;

    private Context context;
    private Animator connectAnimator;
    private Handler postHandler;
    private BroadcastReceiver statusReceiver;
    private ShimmerFrameLayout shimmerLayout;
    private RelativeLayout countdownLayout;
    private RelativeLayout successLayout;
    private ImageView successFlag;
    private ColorRippleView ripple;
    private SectorProgressView sectorProgress;
    private ImageView planeView;
    private RelativeLayout connectingDescLayout;
    private ImageView phoneIcon;
    private ImageView dot1;
    private ImageView dot2;
    private ImageView dot3;
    private ImageView dot4;
    private ImageView dot5;
    private ImageView flagView;
    /**
     * For non-VIP users, a reported connection warms up ads for the connected, exit, disconnect
     * and VIP placements and logs two shunt-load stats. VIP users skip all of it.
     */
    private VpnEventAdapter vpnListener = new VpnEventAdapter() {
        @Override
        public void onConnected(VpnNode node) {
            if (!VpnData.isVipUser()) {
                if (!AppUtils.isAdCached(context, "vpn_conn_succ")) {
                    AdLoaderV2.preLoadAdReturnFirst(context, "vpn_conn_succ");
                }
                AppUtils.preloadAd(context, "exit_app", true);
                AdLoaderV2.preLoadAdReturnFirst(context, "vpn_disconnect",
                        "native_advanced_admob");
                AppUtils.preloadAd(context, "vip", true);

                VpnAgent.getInstance().statShuntTraffic("vpn_8_shunt_load", "placement",
                        "connected");
                VpnAgent.getInstance().statShuntTraffic("vpn_8_shunt_load",
                        "placement", "disconnect");
            }
        }
    };

    /**
     * Message codes: 0 waits for layout and starts the ripple, 1 shrinks the ripple and dismisses
     * when the shrink ends, and 2 advances the dot indicator. The no-argument Handler binds to the
     * looper of the thread that constructs the dialog.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // The width stays 0 until the first layout pass, so the center cannot be
                    // measured yet; the message reposts itself every 100 ms until it can.
                    if (countdownLayout.getWidth() == 0) {
                        handler.sendEmptyMessageDelayed(0, 100);
                    } else {
                        Rect centerRect = new Rect();
                        countdownLayout.getGlobalVisibleRect(centerRect);
                        ripple.setStartX(centerRect.centerX());
                        ripple.setStartY(centerRect.centerY());
                        ripple.expand();
                        ripple.setExpandListener(new ColorRippleView.ExpandListener() {
                            @Override
                            public void onExpand(float centerY) {
                                // The description becomes visible once the ripple's reported
                                // centerY reaches the layout's top.
                                if (centerY >= connectingDescLayout.getY()) {
                                    connectingDescLayout.setVisibility(View.VISIBLE);
                                }
                            }
                        });
                        // Starts the dot loop once, only after the ripple has begun expanding.
                        handler.sendEmptyMessage(2);
                    }
                    break;
                case 1:
                    if (ripple != null) {
                        ripple.shrink();
                        ripple.setShrinkListener(new ColorRippleView.ShrinkListener() {
                            @Override
                            public void onShrinkEnd() {
                                // Dismissal waits for the shrink to finish, so the success view
                                // stays on screen while the ripple contracts.
                                dismiss();
                            }
                        });
                    }
                    break;
                case 2:
                    updateDotProgress();
                    break;
            }

        }
    };
    private int screenWidth = 0;

    /**
     * The window is sized explicitly to the display's width and height after the content is
     * inflated. The VPN config intent and name are registered once here, not on every start.
     */
    public ConnectingDialog(Context context) {
        super(context, R.style.FullScreenDialog);

        this.context = context;
        postHandler = new Handler();

        setContentView(R.layout.dialog_vpn_connecting);
        bindViews();

        WindowManager.LayoutParams lp = getWindow().getAttributes();
        Display display = getWindow().getWindowManager().getDefaultDisplay();
        lp.height = display.getHeight();
        lp.width = display.getWidth();
        getWindow().setAttributes(lp);

        setupConfigIntent();
    }

    @Override
    protected void onStart() {
        super.onStart();
        VpnAgent.getInstance().addVpnListener(vpnListener);

        if (context instanceof MainActivity) {
        }

        // With no selected node there is nothing to show. cancel() leads to the overridden
        // dismiss, where statusReceiver is still null, so no unregister is attempted.
        if (VpnConfig.currentNode == null) {
            cancel();
        } else {
            initProgress();
            // The receiver object is reused while it exists, but dismiss nulls it, so a later
            // start creates a new one.
            if (statusReceiver == null) {
                statusReceiver = new VpnStatusReceiver();
            }
            IntentFilter filter = new IntentFilter(VpnHelper.getVpnStatusBroadcastAction());
            context.registerReceiver(statusReceiver, filter);

            try {
                // The asset path uses the node's flag code lowercased with Locale.US, e.g. "IN"
                // gives "flags/in.png". A missing file only prints the stack trace and leaves both
                // images unchanged.
                BitmapDrawable drawable = AppUtils.loadAssetDrawable(context, String.format(Locale
                        .US, "flags/%s.png", VpnConfig.currentNode.getFlag().toLowerCase(Locale
                        .US)));
                flagView.setImageDrawable(drawable);
                successFlag.setImageDrawable(drawable);
            } catch (IOException e) {
                e.printStackTrace();
            }
            successLayout.setVisibility(View.INVISIBLE);
            connectingDescLayout.setVisibility(View.INVISIBLE);
            handler.sendEmptyMessage(0);

            phoneIcon.setImageResource(R.drawable.ic_phone);

            // screenWidth must be set before createPlaneAnimator reads it.
            screenWidth = planeView.getResources().getDisplayMetrics().widthPixels;
            ObjectAnimator planeAnim = createPlaneAnimator(planeView);
            planeAnim.start();

            connectAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    sectorProgress.setVisibility(View.VISIBLE);
                    shimmerLayout.setVisibility(View.VISIBLE);
                    shimmerLayout.startShimmerAnimation();
                }

                // Runs only on natural completion. dismiss and finishConnection remove all
                // listeners before calling cancel(), and Animator.cancel() would otherwise also
                // invoke onAnimationEnd.
                @Override
                public void onAnimationEnd(Animator animation) {
                    if (!VpnAgent.getInstance().isConnected()) {
                        // This is the counter ConnectErrorDialogs reads to choose its stage, and
                        // buildStatParams reports the incremented value as "tried".
                        int error_count = AppContext.getPreferences().getInt("conn_vpn_error_count", 0);
                        AppContext.getPreferences().edit().putInt("conn_vpn_error_count",
                                ++error_count).apply();

                        cancelConnection();

                        // Reporting only when a start is set, and clearing it afterwards, keeps a
                        // timeout from being logged twice or without a start.
                        if (connectStartTime > 0) {
                            int elapsedSeconds = getElapsedSeconds();
                            connectStartTime = 0;
                            StatAgent.onEventValue(context, "stat_3_2_0_vpn_timeout", buildStatParams(),
                                    elapsedSeconds);
                        }
                    }
                }
            });

            connectAnimator.start();

            // A connected status that arrives within these 200 ms still sees a start of 0, so its
            // elapsed time exceeds minConnectTime and it finishes at once.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    connectStartTime = System.currentTimeMillis();
                }
            }, 200);
        }
    }

    /**
     * Removes the listeners before cancelling the animator, so the timeout branch in
     * onAnimationEnd cannot run for a successful connection.
     */
    private void finishConnection() {
        handler.sendEmptyMessage(1);

        connectingDescLayout.setVisibility(View.INVISIBLE);
        shimmerLayout.stopShimmerAnimation();
        shimmerLayout.setVisibility(View.INVISIBLE);
        sectorProgress.setVisibility(View.INVISIBLE);
        if (connectAnimator != null) {
            connectAnimator.removeAllListeners();
            connectAnimator.cancel();
        }

        SuccessAnimation successAnimation = new SuccessAnimation(successLayout, successLayout);
        successLayout.startAnimation(successAnimation);
    }

    @Override
    public void dismiss() {
        VpnAgent.getInstance().removeVpnListener(vpnListener);
        // Stops the layout polling and the self-rescheduling dot loop, which would otherwise keep
        // posting every 600 ms.
        removePendingMessages(handler, 0);
        removePendingMessages(handler, 2);
        ripple.stop();
        // Unregistering a receiver that is not registered throws IllegalArgumentException; here
        // the exception is logged as a stat instead of propagating.
        try {
            if (statusReceiver != null) {
                context.unregisterReceiver(statusReceiver);
            }
        } catch (Exception e) {
            StatAgent.onEvent(context, "test_connecting_dialog_exception", e.getMessage());
        }
        statusReceiver = null;
        planeView.animate().translationX(0.0f).translationY(0.0f);
        shimmerLayout.stopShimmerAnimation();
        if (connectAnimator != null) {
            // A running animator with no connection means the attempt was abandoned midway, so a
            // cancel is logged before the animator is stopped.
            if (!VpnAgent.getInstance().isConnected() && connectAnimator.isRunning()) {
                StatAgent.onEvent(context, "vpn_4_connect_cancel");
            }
            connectAnimator.removeAllListeners();
            connectAnimator.cancel();
        }
        super.dismiss();
    }

    /**
     * "tried" is the stored error count at the moment of the event, so a timeout reports the value
     * already incremented.
     */
    private Map<String, String> buildStatParams() {
        int error_count = AppContext.getPreferences().getInt("conn_vpn_error_count", 0);
        Map<String, String> params = new HashMap<>();
        params.put("tried", String.valueOf(error_count));
        params.put("country", AppUtils.getCountryCodeOrUnknown(AppContext.getInstance()));
        return params;
    }

    /**
     * Returns whole seconds since connectStartTime. For example, 12,345 ms gives 12, while more
     * than 60,000 ms, zero or a negative value gives 60; an unset start also yields 60, because
     * the difference is then the full clock value.
     */
    private int getElapsedSeconds() {
        long value = System.currentTimeMillis() - connectStartTime;
        int second = 0;
        if (value <= 0 || value > 60000) {
            second = 60;
        } else {
            second = (int) value / 1000;
        }
        return second;
    }

    /**
     * The pending intent opens MainActivity in a new task, and VpnAgent receives it together with
     * the app name.
     */
    private void setupConfigIntent() {
        Intent configIntent = new Intent(context, MainActivity.class);
        configIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                configIntent,
                0);

        VpnAgent.getInstance().setConfigIntent(pendingIntent);
        VpnAgent.getInstance().setVpnName(
                context.getString(R.string.app_name));
    }

    /**
     * Moves the target right by one screen width and up by half of it over 1000 ms along
     * keyframes. With screenWidth 1080 the keyframe at 0.42 is (432, -297) and the end point is
     * (1080, -540); the vertical travel already finishes at 0.9.
     */
    private ObjectAnimator createPlaneAnimator(View target) {
        float width = screenWidth;
        // Integer division truncates toward zero, so a width of 1081 gives -540.
        float height = -screenWidth / 2;

        PropertyValuesHolder translationX = PropertyValuesHolder.ofKeyframe(View.TRANSLATION_X,
                Keyframe.ofFloat(0.f, 0),
                Keyframe.ofFloat(0.1f, 0.1f * width),
                Keyframe.ofFloat(0.26f, 0.3f * width),
                Keyframe.ofFloat(0.42f, 0.4f * width),
                Keyframe.ofFloat(0.58f, 0.6f * width),
                Keyframe.ofFloat(0.74f, 0.8f * width),
                Keyframe.ofFloat(0.9f, 0.9f * width),
                Keyframe.ofFloat(1.f, width));

        PropertyValuesHolder translationY = PropertyValuesHolder.ofKeyframe
                (View.TRANSLATION_Y,
                        Keyframe.ofFloat(0.f, 0),
                        Keyframe.ofFloat(0.1f, 0.1f * height),
                        Keyframe.ofFloat(0.26f, 0.4f * height),
                        Keyframe.ofFloat(0.42f, 0.55f * height),
                        Keyframe.ofFloat(0.58f, 0.7f * height),
                        Keyframe.ofFloat(0.74f, 0.95f * height),
                        Keyframe.ofFloat(0.9f, height),
                        Keyframe.ofFloat
                                (1.f, height));

        return ObjectAnimator.ofPropertyValuesHolder(target, translationX, translationY)
                .setDuration
                        (1000);
    }

    private int dotIndex = 0;

    /**
     * Highlights one of five dots and resets the one before it, wrapping around. dotIndex 0
     * selects dot1 and clears dot5, and 4 selects dot5 and clears dot4, after which the index
     * returns to 0.
     */
    private void updateDotProgress() {
        if (dotIndex == 0) {
            dot1.setImageResource(R.drawable.ic_dot_progress_selected);
            dot5.setImageResource(R.drawable.ic_dot_progress_normal);
        } else if (dotIndex == 1) {
            dot2.setImageResource(R.drawable.ic_dot_progress_selected);
            dot1.setImageResource(R.drawable.ic_dot_progress_normal);
        } else if (dotIndex == 2) {
            dot3.setImageResource(R.drawable.ic_dot_progress_selected);
            dot2.setImageResource(R.drawable.ic_dot_progress_normal);
        } else if (dotIndex == 3) {
            dot4.setImageResource(R.drawable.ic_dot_progress_selected);
            dot3.setImageResource(R.drawable.ic_dot_progress_normal);
        } else if (dotIndex == 4) {
            dot5.setImageResource(R.drawable.ic_dot_progress_selected);
            dot4.setImageResource(R.drawable.ic_dot_progress_normal);
        }

        dotIndex += 1;
        dotIndex = dotIndex % 5;

        // Reschedules itself indefinitely; only dismiss removing message 2 stops it.
        handler.sendEmptyMessageDelayed(2, 600);
    }

    private class VpnStatusReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the connected status is acted on; any other status leaves the outcome to the
            // progress animator.
            int status = intent.getIntExtra("status", 0);
            if (status == VpnConstants.STATUS_CONNECTED) {
                long connectTimePass = System.currentTimeMillis() - connectStartTime;
                Log.d("doAfterConnected", "connectTimePass = " + connectTimePass);
                // Keep the connecting animation on screen for at least minConnectTime
                if (connectTimePass < minConnectTime) {
                    // If the connection arrives 3,000 ms after the start, this posts
                    // finishConnection after a further 7,000 ms.
                    postHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            finishConnection();
                        }
                    }, minConnectTime - connectTimePass);
                } else {
                    finishConnection();
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // When already connected, back does nothing and the dialog stays until the success
        // sequence dismisses it. Otherwise the attempt is abandoned and reported as an abort with
        // the elapsed seconds, which are 60 if no start was recorded.
        if (!VpnAgent.getInstance().isConnected()) {
            cancelConnection();

            int elapsedSeconds = getElapsedSeconds();
            if (connectStartTime > 0) {
                connectStartTime = 0;
            }
            StatAgent.onEventValue(context, "stat_3_2_0_vpn_abort", buildStatParams(),
                    elapsedSeconds);
        }
    }

    /**
     * Acts only while the dialog is showing, so a call after dismissal neither disconnects nor
     * dismisses again.
     */
    private void cancelConnection() {
        if (isShowing()) {
            VpnAgent.getInstance().disconnect();
            dismiss();
        }
    }

    //------ init view
    private void bindViews() {
        ripple = (ColorRippleView) findViewById(R.id.view_ripple);
        shimmerLayout = (ShimmerFrameLayout) findViewById(R.id.layout_shimmer);
        // The shimmer sweeps for 1000 ms, then pauses 1000 ms before repeating.
        shimmerLayout.setRepeatDelay(1000);
        shimmerLayout.setDuration(1000);
        countdownLayout = (RelativeLayout) findViewById(R.id.layout_countdown);
        successLayout = (RelativeLayout) findViewById(R.id.layout_success);
        successFlag = (ImageView) findViewById(R.id.iv_success_flag);
        planeView = (ImageView) findViewById(R.id.iv_plane);
        connectingDescLayout = (RelativeLayout) findViewById(R.id.layout_connecting_desc);
        phoneIcon = (ImageView) findViewById(R.id.iv_phone);
        dot1 = (ImageView) findViewById(R.id.iv_dot1);
        dot2 = (ImageView) findViewById(R.id.iv_dot2);
        dot3 = (ImageView) findViewById(R.id.iv_dot3);
        dot4 = (ImageView) findViewById(R.id.iv_dot4);
        dot5 = (ImageView) findViewById(R.id.iv_dot5);
        flagView = (ImageView) findViewById(R.id.iv_flag);
    }

    /**
     * Rebuilt on each start: the sector is reset to 0 percent and hidden until the animator's
     * start callback shows it.
     */
    private void initProgress() {
        sectorProgress = (SectorProgressView) findViewById(R.id.view_sector_progress);
        sectorProgress.setPercent(0.f);
        sectorProgress.setStartAngle(0.f);
        sectorProgress.setFgColor(ContextCompat.getColor(context, R.color
                .connecting_progress_fg));
        sectorProgress.setBgColor(ContextCompat.getColor(context, R.color
                .connecting_progress_bg));
        sectorProgress.setVisibility(View.GONE);

        if (!AppUtils.isWifiConnected(context)) {
            connectDuration = 20000;
        }

        // Animates the "percent" property by name, which ObjectAnimator resolves to the view's
        // setPercent.
        connectAnimator = ObjectAnimator.ofFloat(sectorProgress, "percent", 0.f, 100.f)
                .setDuration(connectDuration);
    }

    private void removePendingMessages(Handler handler, int what) {
        if (handler.hasMessages(what)) {
            handler.removeMessages(what);
        }
    }
}
