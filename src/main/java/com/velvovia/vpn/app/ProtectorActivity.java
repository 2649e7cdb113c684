/*
 * Keeps the protector grid in step with the app list. loadApps reloads AppItem's list on
 * TaskExecutor and copies it into apps on the UI thread; it runs at start, again when the promo
 * apps arrive, and after the picker adds apps. Taps arrive at onAppClick through
 * ScaleTouchListener. The status line is refreshed on every resume and leads to the main screen,
 * and Back goes through the quit dialog instead of finishing the activity.
 */
package com.velvovia.vpn.app;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import co.mellevel.lib.VpnAgent;
import co.mellevel.lib.ad.image.ImageAgent;

import com.velvovia.vpn.activity.MainActivity;
import com.velvovia.vpn.api.RequestThread;
import com.velvovia.vpn.apps.AppItem;
import com.velvovia.vpn.apps.PromoApp;
import com.velvovia.vpn.apps.VpnConfig;
import com.velvovia.vpn.dialog.AppPickerDialog;
import com.velvovia.vpn.dialog.VpnDisconnectDialog;
import com.velvovia.vpn.fragment.AdFragmentForProtector;
import com.velvovia.vpn.listener.AppClickListener;
import com.velvovia.vpn.listener.AppListCallback;
import com.velvovia.vpn.listener.ScaleTouchListener;
import com.velvovia.vpn.serverlist.TaskExecutor;
import com.velvovia.vpn.util.AppUtils;
import com.velvovia.vpn.util.FileUtils;

import free.vpn.unblock.proxy.hinduvpn.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * The "VPN Protector" panel, opened from the More tab and from its launcher shortcut: a grid of the
 * built-in or chosen apps, promo apps and the "add" tile, over the VPN state and a native ad. A tap
 * starts an installed app, opens the store page of one that is not installed, or, on the "add"
 * tile, opens the app picker.
 */
public class ProtectorActivity extends BaseActivity implements AppClickListener {
    /**
     * Request code of the quit confirmation; only a RESULT_OK for it moves the task to the back.
     */
    private static final int REQUEST_QUIT = 1;
    /**
     * The adapter reads this list directly, so it changes only on the UI thread and always
     * together with notifyDataSetChanged.
     */
    private List<AppItem> apps = new ArrayList<>();
    private AppAdapter adapter = new AppAdapter();
    private TextView statusView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_protector);
        ((GridView) findViewById(R.id.gridViewProtectorApps)).setAdapter(adapter);
        statusView = (TextView) findViewById(R.id.textViewProtectorStatus);
        statusView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The main screen learns it comes from here, and does not connect by itself.
                Intent intent = new Intent(ProtectorActivity.this, MainActivity.class);
                intent.putExtra("from_protector", true);
                startActivity(intent);
            }
        });
        // The ad card shows only a cached ad; this requests one for the card's placement.
        AppUtils.preloadAd(this, "protector", VpnAgent.getInstance().isConnected());
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.layoutProtectorAd, new AdFragmentForProtector()).commit();

        // The first load shows the grid at once. The promo callback then stores the list in
        // VpnConfig and loads again, so the grid is built twice.
        loadApps();
        PromoApp.loadPromoApps(this, new AppListCallback() {
            @Override
            public void onAppListLoaded(List<PromoApp> list) {
                VpnConfig.promoApps = list;
                loadApps();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshed on every resume, because the connection can change while this panel is not in
        // front.
        statusView.setText(VpnAgent.getInstance().isConnected() ? R.string.protector_vpn_on : R.string.protector_vpn_off);
    }

    /**
     * Back asks the quit confirmation; its OK moves the task to the back, and the VPN keeps
     * running.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent(this, VpnDisconnectDialog.class);
        intent.putExtra("intent_is_move_task_to_back", true);
        // Back never finishes the activity by itself. Only the dialog's OK, handled in
        // onActivityResult, leaves the panel; cancelling the dialog keeps it open.
        startActivityForResult(intent, REQUEST_QUIT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_QUIT && resultCode == RESULT_OK) {
            // Passing true moves the task back even when this activity is not the task's root, so
            // the panel leaves the screen much as with Home.
            moveTaskToBack(true);
        }
    }

    /**
     * Reads the app list off the main thread (the user's choice, else the API server's list, else
     * the cached or bundled list) and shows it.
     */
    private void loadApps() {
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // The blocking load runs on the executor; only the copy into apps happens on the
                // UI thread.
                AppItem.loadApps(ProtectorActivity.this, false);
                final List<AppItem> list = AppItem.getAppList();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Clearing and then adding copies the loaded list, so apps changes only
                        // here, next to the notify call.
                        apps.clear();
                        apps.addAll(list);
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        });
    }

    @Override
    public void onAppClick(AppItem app) {
        // The "add" tile is an AppItem with this marker package name. It is checked first, so it
        // never reaches the install check.
        if ("VPN_APP_ADD".equals(app.packageName)) {
            new AppPickerDialog().showAppPicker(this, new AppPickerDialog.OnAppsAddedListener() {
                @Override
                public void onAppsAdded() {
                    // Reloads the list so that the newly chosen apps appear in the grid.
                    loadApps();
                }
            });
        } else if (AppUtils.isPackageInstalled(this, app.packageName)) {
            // An installed app is only launched; no click is recorded, because the record is kept
            // only for apps that are still to be installed.
            AppUtils.launchApp(this, app.packageName);
        } else {
            // The click is written before the store opens, so its time is on file even if the user
            // never comes back.
            recordClick(app.packageName);
            if (app instanceof PromoApp) {
                // A promo app's own click record goes to its click URL.
                new RequestThread((PromoApp) app).start();
            }
            AppUtils.openPlayStore(this, app.packageName);
        }
    }

    /**
     * Keeps the click time of an app that is not installed in clicked_app.json, which
     * AppUsageSyncThread turns into an install record once the app is there.
     */
    private void recordClick(String packageName) {
        String path = AppContext.getFilePath("clicked_app.json");
        try {
            JSONObject record;
            try {
                // A missing or unreadable file, or text that is not a JSON object, starts a fresh
                // record instead of failing the tap.
                record = new JSONObject(FileUtils.readString(path, "UTF-8"));
            } catch (Exception e) {
                record = new JSONObject();
            }
            // There is one entry per package, so a second click on the same app overwrites its
            // time; for example, {"a.b":1000} becomes {"a.b":2000}.
            record.put(packageName, System.currentTimeMillis());
            FileUtils.writeString(path, record.toString(), "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads apps directly, so an adapter position is an index into that list.
     */
    private class AppAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return apps.size();
        }

        @Override
        public Object getItem(int position) {
            return apps.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled views keep their inflated layout. The icon, name and touch listener are set
            // again for every position, so a reused tile never keeps the previous app.
            if (convertView == null) {
                convertView = LayoutInflater.from(ProtectorActivity.this).inflate(R.layout.item_protector_app, parent, false);
            }
            AppItem app = apps.get(position);
            ImageView iconView = (ImageView) convertView.findViewById(R.id.imageViewProtectorAppIcon);
            // An installed app shows its own icon; otherwise the list's icon (asset, file or URL).
            Drawable icon = null;
            try {
                // For a package that is not installed this throws, and the catch falls back to the
                // icon from the list.
                icon = getPackageManager().getApplicationIcon(app.packageName);
            } catch (Exception e) {
                if (app.iconUrl != null) {
                    icon = AppUtils.loadDrawableFromUri(ProtectorActivity.this, app.iconUrl);
                }
            }
            if (icon != null) {
                iconView.setImageDrawable(icon);
            } else {
                // When neither source gave a drawable, the URL is handed to ImageAgent, even if it
                // is null.
                ImageAgent.displayImage(ProtectorActivity.this, app.iconUrl, iconView);
            }
            ((TextView) convertView.findViewById(R.id.textViewProtectorAppName)).setText(app.appName);
            // The press animation reports the tap to onAppClick.
            convertView.setOnTouchListener(new ScaleTouchListener(app, ProtectorActivity.this));
            return convertView;
        }
    }
}
