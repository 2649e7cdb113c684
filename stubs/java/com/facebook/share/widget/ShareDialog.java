package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.FacebookSdk;
import com.facebook.share.model.ShareLinkContent;

/**
 * Stand-in for the Facebook SDK's share dialog (the Facebook service cannot be had here). A link
 * with a URL can be shown once the SDK is initialised; showing it hands the title and link to the
 * Facebook app as a plain text share.
 */
public class ShareDialog {
    private static final String FACEBOOK_PACKAGE = "com.facebook.katana";
    private final Activity activity;

    public ShareDialog(Activity activity) {
        this.activity = activity;
    }

    public boolean canShow(ShareLinkContent content) {
        return FacebookSdk.isInitialized() && content != null && content.getContentUrl() != null;
    }

    public void show(ShareLinkContent content) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        // Pinned to the Facebook app, so without it installed startActivity throws
        // ActivityNotFoundException, where the Facebook SDK's dialog falls back to a web share.
        intent.setPackage(FACEBOOK_PACKAGE);
        intent.putExtra(Intent.EXTRA_SUBJECT, content.getContentTitle());
        intent.putExtra(Intent.EXTRA_TEXT, String.valueOf(content.getContentUrl()));
        activity.startActivity(intent);
    }
}
