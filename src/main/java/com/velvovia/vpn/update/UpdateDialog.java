/*
 * Wraps a custom update prompt filled with a VersionInfo's title and description. The update
 * button tries the Play Store page for this package, falls back to the configured gpUrl, logs
 * update_click and closes the dialog. The close icon only closes it. showDialog reports whether it
 * actually displayed the dialog, and the caller uses that to count impressions.
 */
package com.velvovia.vpn.update;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import co.mellevel.lib.stat.StatAgent;

import free.vpn.unblock.proxy.hinduvpn.R;

public class UpdateDialog {

    private AlertDialog dialog;

    /**
     * info must be non-null because its title and description are read here. Touches outside the
     * dialog do not dismiss it; its two buttons close it.
     */
    public UpdateDialog(final Context context, final VersionInfo info) {

        View dialogLayout = LayoutInflater.from(context).inflate(R.layout.update_dialog_layout, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(dialogLayout);
        TextView title = dialogLayout.findViewById(R.id.update_title);
        TextView desc = dialogLayout.findViewById(R.id.update_description);
        Button updateBtn = dialogLayout.findViewById(R.id.update_btn);
        ImageView close = dialogLayout.findViewById(R.id.update_close_btn);

        title.setText(info.title);
        desc.setText(info.description);

        updateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openMarket(context, info);
                StatAgent.onEvent(context.getApplicationContext(), "update_click");
                dismissDialog();
            }
        });

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissDialog();
            }
        });

        dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
    }

    /**
     * First tries the market URI, restricted to the Play Store app. The NEW_TASK flag lets the
     * launch work from a non-activity context. If no activity handles that URI, it opens gpUrl
     * with any app, and a second failure is ignored silently. Other exceptions from the first
     * launch are only printed.
     */
    private void openMarket(Context context, VersionInfo info) {
        String url = "market://details?id=" + context.getPackageName();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.setPackage("com.android.vending");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // app market not found
            Uri uri = Uri.parse(info.gpUrl);
            if (uri != null) {
                intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    context.startActivity(intent);
                } catch (ActivityNotFoundException e1) {
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true only when this call displayed the dialog; it returns false if the dialog is
     * already showing.
     */
    public boolean showDialog() {
        if (dialog != null && !dialog.isShowing()) {
            dialog.show();
            return true;
        }
        return false;
    }

    /**
     * Does nothing when the dialog is not showing, so both buttons can call it.
     */
    public void dismissDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    public boolean isDialogShowing() {
        return dialog != null && dialog.isShowing();
    }
}
