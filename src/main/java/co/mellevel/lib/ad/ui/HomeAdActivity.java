/*
 * Looks up the cached "full_home" ad of the placement through AdLoaderV2. It fills the layout's
 * texts, rating and two images from the ad's fields, then registers the ad layout. While the
 * screen is up, AdSdkManager.sFullAdShowing is true. The close button only finishes, so every way
 * out goes through onDestroy, which clears the flag, calls onClose and unregisters the ad.
 */
package co.mellevel.lib.ad.ui;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import co.mellevel.lib.ad.AdLoaderV2;
import co.mellevel.lib.ad.AdSdkManager;
import co.mellevel.lib.ad.R;
import co.mellevel.lib.ad.base.BaseAd;
import co.mellevel.lib.ad.image.ImageAgent;
import co.mellevel.lib.ad.native_ad.HomeNativeAd;

/**
 * Shows the full-screen house ad (HomeFullAd) of the placement named in the "ad_placement" extra.
 * Without a loaded one it closes at once.
 */
public class HomeAdActivity extends Activity {
    private HomeNativeAd mAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String placement = getIntent().getStringExtra("ad_placement");
        BaseAd ad = AdLoaderV2.getCachedPlatformAd(this, placement, "full_home");
        // instanceof is also false for null, so a missing ad or one of another type finishes with
        // mAd still null. onDestroy then skips all of its clean-up.
        if (!(ad instanceof HomeNativeAd)) {
            finish();
            return;
        }
        mAd = (HomeNativeAd) ad;
        setContentView(R.layout.activity_home_ad);
        View adLayout = findViewById(R.id.layoutAd);
        ((TextView) findViewById(R.id.native_ad_title)).setText(mAd.adTitle);
        ((TextView) findViewById(R.id.native_ad_text)).setText(mAd.adDescription);
        ((TextView) findViewById(R.id.native_ad_action_text)).setText(mAd.callAction);
        ((TextView) findViewById(R.id.home_ad_download)).setText(mAd.download);
        ((RatingBar) findViewById(R.id.ratingBar)).setRating(mAd.rating);
        bindImage((ImageView) findViewById(R.id.native_ad_icon_image), mAd.iconBitmap, mAd.iconUrl);
        bindImage((ImageView) findViewById(R.id.native_ad_main_image), mAd.imageBitmap, mAd.imageUrl);
        findViewById(R.id.home_ad_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Registering counts the impression and makes a tap on the ad open the advertised app.
        mAd.registerViewForInteraction(adLayout);
        // This is a global flag, set before onAdDisplayed so the listener already sees it. Only
        // onDestroy clears it, and only when an ad was shown.
        AdSdkManager.sFullAdShowing = true;
        if (mAd.getAdListener() != null) {
            mAd.getAdListener().onAdDisplayed();
        }
    }

    private void bindImage(ImageView view, android.graphics.Bitmap bitmap, String url) {
        // A bitmap already downloaded is drawn at once. Otherwise the URL is loaded into the view,
        // and with neither the layout's own image stays.
        if (bitmap != null) {
            view.setImageBitmap(bitmap);
        } else if (!TextUtils.isEmpty(url)) {
            ImageAgent.displayImage(this, url, view);
        }
    }

    /**
     * Closing tells the ad's listener, which for the exit placement closes the app.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mAd != null) {
            AdSdkManager.sFullAdShowing = false;
            if (mAd.getAdListener() != null) {
                mAd.getAdListener().onClose();
            }
            // Runs after onClose, so the listener is read before the ad releases the view.
            mAd.unregisterView();
        }
    }
}
