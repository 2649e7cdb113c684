/*
 * Offers ways to share the app: a Facebook link dialog, a WhatsApp or general share intent from
 * AppUtils, or the app's own APK sent as a file to the Bluetooth package. The Facebook and
 * WhatsApp entries are made visible only when those packages are installed. Every click sends a
 * stat event, and every branch except Facebook then starts an intent.
 */
package com.velvovia.vpn.app;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import co.mellevel.lib.stat.StatAgent;

import com.facebook.FacebookSdk;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.velvovia.vpn.util.AppUtils;

import free.vpn.unblock.proxy.hinduvpn.R;

import java.io.File;

public class ShareActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Context for the share intents, the APK lookup and the Facebook dialog.
     */
    private final Activity activity = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);
        StatAgent.onEvent(this, "pro_1_0_0_user_share", "action", "show");
        // Must run before shareToFacebook creates a ShareDialog.
        FacebookSdk.sdkInitialize(getApplicationContext());
        initViews();
    }

    private void initViews() {
        TextView facebookShare = (TextView) findViewById(R.id.tv_facebook_share);
        TextView whatsappShare = (TextView) findViewById(R.id.tv_whatsapp_share);
        TextView bluetoothShare = (TextView) findViewById(R.id.tv_bluetooth_share);
        TextView moreShare = (TextView) findViewById(R.id.tv_more_share);
        facebookShare.setOnClickListener(this);
        whatsappShare.setOnClickListener(this);
        bluetoothShare.setOnClickListener(this);
        moreShare.setOnClickListener(this);
        // If the package is missing, the entry keeps the visibility given in the layout.
        if (AppUtils.isPackageInstalled(this, getResources().getString(R.string.facebook_package_name))) {
            facebookShare.setVisibility(View.VISIBLE);
        }
        if (AppUtils.isPackageInstalled(this, getResources().getString(R.string.whatsapp_package_name))) {
            whatsappShare.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        // Built on every click as the default. Facebook returns before it is used, Bluetooth
        // replaces it, and the more entry wraps it in a chooser.
        Intent intent = AppUtils.buildShareIntent(activity);
        switch (v.getId()) {
            case R.id.tv_facebook_share: {
                shareToFacebook();
                StatAgent.onEvent(this, "pro_1_0_0_user_share", "action", "click_facebook");
                return;
            }
            case R.id.tv_whatsapp_share: {
                intent.setPackage(getResources().getString(R.string.whatsapp_package_name));
                StatAgent.onEvent(this, "pro_1_0_0_user_share", "action", "click_whatsapp");
                break;
            }
            case R.id.tv_bluetooth_share: {
                // Sends the installed APK as a file URI of any type; if getApkPath fails, the file
                // path is empty.
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("*/*");
                intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(getApkPath(activity.getPackageName()))));
                intent.setPackage(getResources().getString(R.string.bluetooth_package_name));
                StatAgent.onEvent(this, "pro_1_0_0_user_share", "action", "click_bluetooth");
                break;
            }
            case R.id.tv_more_share: {
                intent = Intent.createChooser(intent, "Tell your friends");
                StatAgent.onEvent(this, "pro_1_0_0_user_share", "action", "click_more");
                break;
            }
        }
        // If no app handles the intent, startActivity throws, the error is only logged, and the
        // click has no visible effect.
        try {
            startActivity(intent);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    private void shareToFacebook() {
        ShareDialog shareDialog = new ShareDialog(activity);
        ShareLinkContent shareContent = new ShareLinkContent.Builder()
                .setContentTitle(AppUtils.getAppLabel(activity))
                .setContentUrl(Uri.parse(AppUtils.getStoreUrl(activity))).build();
        // If the dialog cannot show this content, the click does nothing.
        if (shareDialog.canShow(shareContent)) {
            shareDialog.show(shareContent);
        }
    }

    private String getApkPath(String packageName) {
        String apkPath = "";
        try {
            PackageManager pm = getPackageManager();
            ApplicationInfo appInfo = pm.getApplicationInfo(packageName, 0);
            apkPath = appInfo.sourceDir;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Returns the installed package's sourceDir, or an empty string when the package is not
        // found.
        return apkPath;
    }
}
