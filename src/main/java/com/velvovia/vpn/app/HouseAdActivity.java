/*
 * Shows one house ad full screen and reports it: the showing once the views are filled, and the
 * click when the button is pressed. The ad comes from HouseAdHelper and must match the package the
 * caller asked for. The caller's scene replaces the stored one before either report. The button
 * sends the user to the download link or the store page and then closes the screen.
 */
package com.velvovia.vpn.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import co.mellevel.lib.ad.image.ImageAgent;

import com.velvovia.vpn.housead.HouseAdHelper;
import com.velvovia.vpn.util.AppUtils;

import free.vpn.unblock.proxy.hinduvpn.R;

/**
 * Full screen of the house ad HouseAdHelper holds (extras "package" and "scene"): picture, icon,
 * name, text and a button that records the click and opens the download link or the store page.
 */
public class HouseAdActivity extends BaseActivity {
    private HouseAdHelper.HouseAdInfo adInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adInfo = HouseAdHelper.loadAdInfo("");
        // Only the ad that was asked for is shown; without it there is nothing to show.
        if (adInfo == null || !TextUtils.equals(adInfo.packageName, getIntent().getStringExtra("package"))) {
            // A missing ad, or an ad for another package, ends the screen before any layout is set
            // or anything is reported.
            finish();
            return;
        }
        if (getIntent().hasExtra("scene")) {
            // The caller's scene overwrites the scene on this instance before either report is
            // made.
            adInfo.scene = getIntent().getStringExtra("scene");
        }
        setContentView(R.layout.activity_house_ad);

        ImageAgent.displayImage(this, adInfo.picUrl, (ImageView) findViewById(R.id.imageViewHouseAdPic));
        ImageAgent.displayImage(this, adInfo.icon, (ImageView) findViewById(R.id.imageViewHouseAdIcon));
        ((TextView) findViewById(R.id.textViewHouseAdName)).setText(adInfo.name);
        ((TextView) findViewById(R.id.textViewHouseAdText)).setText(adInfo.adText);
        TextView button = (TextView) findViewById(R.id.textViewHouseAdButton);
        // An empty button text keeps the label from the layout.
        if (!TextUtils.isEmpty(adInfo.btnText)) {
            button.setText(adInfo.btnText);
        }
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click is reported before the user leaves, whether or not the link then
                // opens.
                adInfo.reportClick();
                if (TextUtils.isEmpty(adInfo.downloadUrl)) {
                    AppUtils.openPlayStore(HouseAdActivity.this, adInfo.packageName);
                } else {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(adInfo.downloadUrl)));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // The screen closes after either route.
                finish();
            }
        });
        // This runs once per creation and only after the views are filled, so a screen that
        // finished early reports nothing.
        adInfo.reportShown();
    }
}
