/*
 * Shows a dialog listing apps the user can tick, and saves the ticked ones when OK is pressed.
 * showAppPicker opens a progress dialog and builds a ListView over an AppListAdapter. The
 * adapter's constructor fills the list with the configured built-in apps, all pre-selected, and
 * starts an AppLoader on the shared TaskExecutor. The loader reads launcher apps off the UI thread
 * and posts the sorted rows to the main looper, where addItems appends them and signals the
 * handler to dismiss the progress dialog. Taps flip each row's selected flag, and on OK the
 * selected rows are saved in the background before the listener is called.
 */
package com.velvovia.vpn.dialog;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velvovia.vpn.apps.AppItem;
import com.velvovia.vpn.apps.VpnConfig;
import com.velvovia.vpn.serverlist.TaskExecutor;
import com.velvovia.vpn.util.AppUtils;

import free.vpn.unblock.proxy.hinduvpn.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppPickerDialog implements AdapterView.OnItemClickListener {
    /**
     * Replaced on every showAppPicker call; the handler acts on whichever instance is current when
     * a message arrives.
     */
    ProgressDialog progressDialog;
    /**
     * Bound to the looper of the thread that constructs this picker, so the show (0) and dismiss
     * (1) messages run on that thread in the order they were sent.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what ==0) {
                if (progressDialog != null) {
                    progressDialog.setMessage("Loading...");
                    progressDialog.show();
                }
            } else if (msg.what == 1) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        }
    };

    /**
     * Flips the tapped row's flag in the model and updates its visible check box directly, so no
     * list redraw is needed; getView restores the same state when the row view is recycled.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        AppListAdapter adapter = (AppListAdapter) parent.getAdapter();
        SelectableAppInfo item = (SelectableAppInfo) adapter.getItem(position);
        item.selected = !item.selected;
        CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkBoxAdded);
        checkBox.setChecked(item.selected);
    }

    public void showAppPicker(final Context context, final OnAppsAddedListener listener) {
        progressDialog = new ProgressDialog(context);
        // Paired with message 1, which addItems sends once the background load has landed.
        handler.sendEmptyMessage(0);
        final AppListAdapter adapter = new AppListAdapter(context);
        ListView list = new ListView(context);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.main_app_add);
        builder.setView(list);
        builder.setNegativeButton(R.string.main_app_add_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setPositiveButton(R.string.main_app_add_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The selection is read when OK is pressed, on the UI thread that also adds the
                // loaded rows; the task saves it and then calls the listener.
                final List<AppItem> selectedApps = adapter.getSelectedApps();
                // Both the save and onAppsAdded run on the executor's thread, so the listener is
                // called off the UI thread.
                TaskExecutor.getInstance().execute(new Runnable() {
                    @Override
                    public void run() {
                        // Save all the selected items
                        AppItem.saveApps(context, selectedApps);
                        if (listener != null) {
                            listener.onAppsAdded();
                        }
                    }
                });
                // Closes the dialog at once, without waiting for the save to finish.
                dialog.dismiss();
            }
        });
        builder.show();
    }

    public interface OnAppsAddedListener {
        public void onAppsAdded();
    }

    /**
     * Holds the four child views of one inflated row, stored as the row's tag, so recycled rows
     * skip findViewById.
     */
    private class ViewHolder {
        public ImageView iconView;
        public TextView nameView;
        public CheckBox checkBox;
        public TextView installedView;
    }

    /**
     * Backs the list with one SelectableAppInfo per row, built-ins first, with the loaded apps
     * appended once by addItems. Icons are cached by package name for the adapter's lifetime.
     */
    private class AppListAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private Context context;
        private List<SelectableAppInfo> items;
        private Map<String, Drawable> iconCache;

        public AppListAdapter(Context context) {
            this.context = context;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            items = new ArrayList<>();
            iconCache = new HashMap<>();

            // Add the built-in items first, and they should always appear at the beginning of the list
            for (AppItem appItem : VpnConfig.builtinApps) {
                SelectableAppInfo item = new SelectableAppInfo(appItem).withSelected(true);
                items.add(item);
            }

            // Load the installed launcher apps in the background
            AppLoader loader = new AppLoader(context, this);
            TaskExecutor.getInstance().execute(loader);
        }

        /**
         * Called on the main looper by AppLoader; notifyDataSetChanged redraws the list, and
         * message 1 hides the progress dialog.
         */
        public void addItems(List<SelectableAppInfo> newItems) {
            items.addAll(newItems);
            notifyDataSetChanged();

            handler.sendEmptyMessage(1);
        }

        /**
         * Returns the selected rows in list order, built-ins first. Each row already is an
         * AppItem, so it is returned as it is rather than copied.
         */
        public List<AppItem> getSelectedApps() {
            List<AppItem> selectedItems = new ArrayList<>();
            for (SelectableAppInfo appInfo: items) {
                if (appInfo.selected) {
                    selectedItems.add(appInfo);
                }
            }
            return selectedItems;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        /**
         * Every row reports id 0; onItemClick finds rows by position, not by id.
         */
        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.activity_main_add_listitem, null);
                holder = new ViewHolder();
                holder.checkBox = (CheckBox) convertView.findViewById(R.id.checkBoxAdded);
                holder.iconView = (ImageView) convertView.findViewById(R.id.imageViewAppIcon);
                holder.installedView = (TextView) convertView.findViewById(R.id.textViewInstalled);
                holder.nameView = (TextView) convertView.findViewById(co.mellevel.lib.vip.R.id.textViewAppName);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            SelectableAppInfo appObj = items.get(position);

            Drawable icon = iconCache.get(appObj.packageName);
            if (icon == null) {
                try {
                    icon = context.getPackageManager().getApplicationIcon(appObj.packageName);
                } catch (PackageManager.NameNotFoundException e) {
                    if (appObj.iconUrl.startsWith("assets://")) {
                        try {
                            icon = AppUtils.loadAssetDrawable(context, appObj.iconUrl.substring(9));
                        } catch (IOException ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            }
            // Only non-null icons are cached, so a failed lookup is tried again the next time the
            // row is drawn.
            if (icon != null && !iconCache.containsKey(appObj.packageName)) {
                iconCache.put(appObj.packageName, icon);
            }
            holder.iconView.setImageDrawable(icon);
            holder.nameView.setText(appObj.appName);
            holder.checkBox.setChecked(appObj.selected);
            // The text view shows only for rows whose installed flag is false.
            holder.installedView.setVisibility(appObj.installed ? View.GONE : View.VISIBLE);
            return convertView;
        }
    }

    /**
     * An AppItem with a selection flag. The copy constructor takes the six fields shown from a
     * built-in entry and leaves selected false until withSelected is called.
     */
    private class SelectableAppInfo extends AppItem {
        public boolean selected = false;

        public SelectableAppInfo(boolean selected) {
            this.selected = selected;
        }

        public SelectableAppInfo(AppItem appInfo) {
            this.iconUrl = appInfo.iconUrl;
            this.appName = appInfo.appName;
            this.downloadUrl = appInfo.downloadUrl;
            this.installed = appInfo.installed;
            this.packageName = appInfo.packageName;
            this.sortRank = appInfo.sortRank;
        }

        /**
         * Returns this so the call can be chained onto the constructor, as the adapter does for
         * built-ins.
         */
        public SelectableAppInfo withSelected(boolean selected) {
            this.selected = selected;
            return this;
        }
    }

    /**
     * Runs on the TaskExecutor and keeps its own Handler on the main looper, so results reach the
     * adapter on the UI thread whichever thread runs the load.
     */
    private class AppLoader implements Runnable {
        private Context context;
        private AppListAdapter adapter;
        private List<SelectableAppInfo> loadedApps;
        private Handler handler;

        public AppLoader(Context context, AppListAdapter adapter) {
            this.context = context;
            this.adapter = adapter;
            this.handler = new Handler(context.getMainLooper());
        }

        @Override
        public void run() {
            loadedApps = loadInstalledApps();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // An empty result adds nothing, but still dismisses the progress dialog.
                    if (loadedApps != null) {
                        adapter.addItems(loadedApps);
                    }
                }
            });
        }

        /**
         * Builds one unselected, installed row per enabled launcher activity, leaving out this app
         * and the built-ins. An app with several launcher activities gives one row per activity.
         */
        private List<SelectableAppInfo> loadInstalledApps() {
            List<SelectableAppInfo> items = new ArrayList<>();
            PackageManager pm = context.getPackageManager();

            Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
            mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            List<ResolveInfo> apps = pm.queryIntentActivities(mainIntent, 0);
            for (ResolveInfo info : apps) {
                ApplicationInfo appInfo = info.activityInfo.applicationInfo;
                if (appInfo.enabled && !isAlreadyAdded(appInfo)) {
                    SelectableAppInfo item = new SelectableAppInfo(false);
                    // The icon and download URLs are empty, so getView takes these icons from
                    // PackageManager. sortRank is left at its default.
                    item.iconUrl = "";
                    item.downloadUrl = "";
                    item.appName = appInfo.loadLabel(pm).toString();
                    item.packageName = appInfo.packageName;
                    item.installed = true;

                    items.add(item);
                }
            }

            // Only the loaded rows are sorted, so the built-ins already in the adapter stay ahead
            // of them.
            Collections.sort(items, new AppItem.AppRankComparator(null));
            return items;
        }

        /**
         * Matches the host app's own package exactly and the built-in packages ignoring case, so
         * none of them is listed twice.
         */
        private boolean isAlreadyAdded(ApplicationInfo appInfo) {
            if (context.getPackageName().equals(appInfo.packageName)) {
                return true;
            }
            for (AppItem item : VpnConfig.builtinApps) {
                if (item.packageName.equalsIgnoreCase(appInfo.packageName)) {
                    return true;
                }
            }
            return false;
        }
    }

}
