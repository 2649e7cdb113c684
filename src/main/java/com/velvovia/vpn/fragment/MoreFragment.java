/*
 * Builds the "More" tab: a list of rows that open feedback, sharing, rating, the Facebook page,
 * settings, diagnostics and the protector screen, plus a house-ad row for non-VIP users. initViews
 * runs on every onStart, wires each row to this fragment as click listener and loads the house ad
 * into houseAd. onClick dispatches on the view id. The app-wall row posts appWallRunnable, which
 * reads the same houseAd 200 ms later and either launches the advertised app or shows the ad.
 */
package com.velvovia.vpn.fragment;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import co.mellevel.lib.VpnAgent;
import co.mellevel.lib.ad.image.ImageAgent;
import co.mellevel.lib.ad.image.ImageLoaderListener;
import co.mellevel.lib.fb.activity.ACFeedbackActivity;
import co.mellevel.lib.openvpn.OpenVpnService;
import co.mellevel.lib.stat.StatAgent;
import co.mellevel.lib.utils.VpnData;

import com.velvovia.vpn.housead.HouseAdHelper;
import com.velvovia.vpn.app.AppContext;
import com.velvovia.vpn.app.ProtectorActivity;
import com.velvovia.vpn.app.SettingActivity;
import com.velvovia.vpn.app.ShareActivity;
import com.velvovia.vpn.apps.VpnConfig;
import com.velvovia.vpn.diagnose.VpnDiagnoseActivity;
import com.velvovia.vpn.util.AppUtils;

import free.vpn.unblock.proxy.hinduvpn.R;

public class MoreFragment extends BaseFragment implements View.OnClickListener {

    public static final String TAG = MoreFragment.class.getSimpleName();
    private Activity activity;
    private View rootView;
    private View appWallLayout;
    private ImageView moreHouseAdImage;
    /**
     * Package-private, unlike the other views, and assigned in initViews.
     */
    TextView moreHouseAdText;
    /**
     * Set in initViews only for non-VIP users, and null when HouseAdHelper has no ad;
     * appWallRunnable checks it first.
     */
    private HouseAdHelper.HouseAdInfo houseAd;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = getActivity();
        rootView = inflater.inflate(R.layout.fragment_more, container, false);

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Running on every start re-attaches the listeners and reloads the house ad each time the
        // tab becomes visible.
        initViews();

    }

    private void initViews() {
        rootView.findViewById(R.id.tv_feedback).setOnClickListener(this);
        rootView.findViewById(R.id.tv_share).setOnClickListener(this);
        rootView.findViewById(R.id.tv_rate).setOnClickListener(this);
        rootView.findViewById(R.id.tv_like_facebook).setOnClickListener(this);
        rootView.findViewById(R.id.tv_setting).setOnClickListener(this);
        rootView.findViewById(R.id.tv_diagnose).setOnClickListener(this);
        rootView.findViewById(R.id.tv_vpn_protector).setOnClickListener(this);
        ((TextView) rootView.findViewById(R.id.toolbar_title_view)).setText(getText(R.string.tab_more));

        appWallLayout = rootView.findViewById(R.id.ll_appwall);
        moreHouseAdImage = rootView.findViewById(R.id.iv_more_house_ad);
        moreHouseAdText = rootView.findViewById(R.id.tv_more_house_ad);
        // VIP users never see the app-wall row, so no house ad is loaded for them.
        if (VpnData.isVipUser()) {
            appWallLayout.setVisibility(View.GONE);
        } else {
            appWallLayout.setVisibility(View.VISIBLE);
            houseAd = HouseAdHelper.loadAdInfo("");
            appWallLayout.setOnClickListener(this);
            // Without a house ad only the label is hidden; the row stays visible and clickable,
            // and the runnable then returns early.
            if (houseAd == null) {
                moreHouseAdText.setVisibility(View.GONE);
            } else {
                moreHouseAdText.setText(houseAd.name);
                ImageAgent.loadImage(activity, houseAd.smallIcon, new ImageLoaderListener() {
                    @Override
                    public void imageLoaded(Bitmap icon) {
                        int width = icon.getWidth();
                        // The icon is scaled by density / 3. For example, at density 2.0 the ratio
                        // is about 0.667, so a 150 px icon becomes 100 px; at density 3.0 it stays
                        // 150 px.
                        float ratio = activity.getResources().getDisplayMetrics().density / 3;
                        float newWidth = ratio * width;
                        Matrix matrix = new Matrix();
                        // Equal to ratio itself, since newWidth is ratio times width.
                        float scaleWidth = newWidth / width;
                        matrix.postScale(scaleWidth, scaleWidth);
                        // Takes a width-by-width square from the top-left corner of the icon and
                        // applies the scale with filtering.
                        Bitmap bitmap = Bitmap.createBitmap(icon, 0, 0, width, width, matrix, true);
                        moreHouseAdImage.setImageBitmap(bitmap);
                    }

                    @Override
                    public void imageLoadError(@Nullable Exception e) {

                    }
                });
            }
        }
    }

    @Override
    public void onClick(View v) {
        // This intent is used only by the share and settings rows; the diagnose and protector rows
        // build their own.
        Intent intent = new Intent();
        switch (v.getId()) {
            case R.id.tv_feedback:
                sendFeedback();
                break;
            case R.id.tv_share:
                startActivity(intent.setClass(activity, ShareActivity.class));
                break;
            case R.id.tv_rate:
                // Opens the store page for this package, logs the event and saves "rating_client"
                // as true in the app preferences.
                AppUtils.openPlayStore(activity, activity.getPackageName());
                StatAgent.onEvent(activity, "pro_1_0_0_user_rate", "from", "more");
                AppContext.getAppPrefs().edit().putBoolean("rating_client", true).apply();
                break;
            case R.id.tv_like_facebook:
                // startActivity throws ActivityNotFoundException when no app can handle the
                // Facebook intent; the catch shows a toast instead.
                try {
                    startActivity(AppUtils.buildFacebookIntent(activity, getResources().getString(R.string.facebook_page_id)));
                    StatAgent.onEvent(activity, "pro_1_0_0_user_like", "action", "like_facebook");
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(activity, "Something wrong happens!", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.tv_setting:
                startActivity(intent.setClass(activity, SettingActivity.class));
                break;
            case R.id.tv_diagnose:
                StatAgent.onEvent(activity, "stat_1_0_9_diagnose_btn_click");
                // A connected VPN is stopped before the diagnostics screen opens.
                if (VpnAgent.getInstance().isConnected()) {
                    OpenVpnService.stopVpnService();
                }
                intent = new Intent(activity, VpnDiagnoseActivity.class);
                activity.startActivity(intent);
                break;
            case R.id.ll_appwall:
                // onClick runs on the main thread, so this Handler posts the runnable there, 200
                // ms after the tap.
                new Handler().postDelayed(appWallRunnable, 200);
                break;
            case R.id.tv_vpn_protector:
                intent = new Intent(activity, ProtectorActivity.class);
                // Opened for a result with request code 100, then the entry is logged.
                startActivityForResult(intent, 100);
                StatAgent.onEvent(activity, "stat_1_5_0_enter_protector", "action", "from_more_item");
                break;
        }
    }

    private Runnable appWallRunnable = new Runnable() {
        @Override
        public void run() {
            if (houseAd == null) {
                return;
            }
            String pkg = houseAd.packageName;
            // An installed app is launched directly; otherwise the house ad is shown under the
            // placement "more_page".
            if (AppUtils.isPackageInstalled(activity, pkg)) {
                AppUtils.launchApp(activity, pkg);
            } else {
                houseAd.showAd("more_page");
            }
        }
    };


    private void sendFeedback() {
        Intent intent = new Intent();
        intent.setClass(activity, ACFeedbackActivity.class);
        // VIP users get the "email_required" extra set to true on the feedback screen.
        if (VpnData.isVipUser()) {
            intent.putExtra("email_required", true);
        }
        // Sets the shared VpnConfig.configLoaded flag before the feedback screen opens.
        VpnConfig.configLoaded = true;
        startActivity(intent);
        StatAgent.onEvent(activity, "stat_1_0_0_user_feedback", "from_setting");
    }

}
